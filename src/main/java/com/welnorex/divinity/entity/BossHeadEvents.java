/*
 * Listens for drop events and adds a boss head to a dead boss's drops. The checks run in order,
 * and any failure ends the handler with the drops unchanged: the entity must map to a head, the
 * world must be a server world with mob loot turned on, a colossus must still leave loot, and the
 * kill must earn the head.
 */
package com.welnorex.divinity.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Adds a boss's head to its drops when the kill earned it.
 */
@EventBusSubscriber(modid = "divinity")
public final class BossHeadEvents {
    private BossHeadEvents() {
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        BossHead head = BossHead.of(dead);
        if (head == null) {
            return;
        }
        if (!(dead.level() instanceof ServerLevel level) || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            return;
        }
        if (dead instanceof ColossusEntity colossus && !colossus.leavesLoot()) {
            return;
        }
        // Charged creeper bosses must die charged themselves; every other boss must die to a
        // charged explosion.
        if (!head.earned(dead, event.getSource())) {
            return;
        }
        if (head == BossHead.ANCIENT_GIANT_ZOMBIE) {
            // The boss head replaces the vanilla zombie head.
            event.getDrops().removeIf(drop -> drop.getItem().is(Items.ZOMBIE_HEAD));
        }
        // The head appears one block above the body's position and is added to the normal drops.
        ItemEntity item = new ItemEntity(level, dead.getX(), dead.getY() + 1.0, dead.getZ(), new ItemStack(head.item()));
        item.setDefaultPickUpDelay();
        event.getDrops().add(item);
    }
}
