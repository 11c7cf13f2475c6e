/*
 * Lets arrows carry an extra damage bonus, and lets pickaxes harvest and mine the ancient bone and
 * ancient steel blocks. The damage hook reads a float stored under one persistent-data key on the
 * arrow and adds it to arrow hits. The impact hook deletes that key once the arrow strikes a
 * block. The harvest and break-speed hooks act only on the two mod blocks, and only while those
 * blocks lack the pickaxe-mineable tag, so the tag-driven tool rules take over if that tag is
 * applied.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Arrow damage bonus and pickaxe harvesting for ancient bone and ancient steel blocks. */
@EventBusSubscriber(modid = "divinity")
public final class AncientSteelEvents {
    private AncientSteelEvents() {
    }

    // Arrows carry an extra damage bonus in their persistent data; add it to the incoming hit.
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Any damage that is not of the arrow type keeps its amount unchanged.
        if (!event.getSource().is(DamageTypes.ARROW)) {
            return;
        }
        // The bonus is read from the direct entity, so the arrow itself must be an AbstractArrow
        // holding the key; the shooter's data is never consulted.
        if (event.getSource().getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPersistentData().contains("divinity_ancient_steel_bonus")) {
            float bonus = arrow.getPersistentData().getFloat("divinity_ancient_steel_bonus");
            // Both values must be positive, so a hit already reduced to 0 stays 0 and a zero or
            // negative bonus never lowers damage. For example, 6 incoming plus a bonus of 4 gives
            // 10.
            if (bonus > 0 && event.getAmount() > 0) {
                event.setAmount(event.getAmount() + bonus);
            }
        }
    }

    // An arrow that hits a block loses its bonus.
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        if (event.getRayTraceResult().getType() == HitResult.Type.BLOCK
                && event.getProjectile() instanceof AbstractArrow arrow) {
            // With the key removed, the same arrow gets no bonus on any entity it hits after
            // touching a block.
            arrow.getPersistentData().remove("divinity_ancient_steel_bonus");
        }
    }

    /**
     * True only for the ancient bone and ancient steel blocks.
     */
    private static boolean ours(BlockState state) {
        return state.is(ModBlocks.ANCIENT_BONE_BLOCK.get()) || state.is(ModBlocks.ANCIENT_STEEL_BLOCK.get());
    }

    // Any pickaxe harvests ancient bone; ancient steel needs a pickaxe whose tier can harvest gold.
    private static boolean pickaxeFor(ItemStack tool, BlockState state) {
        if (!tool.canPerformAction(ItemAbilities.PICKAXE_DIG)) {
            return false;
        }
        if (state.is(ModBlocks.ANCIENT_BONE_BLOCK.get())) {
            return true;
        }
        // A pickaxe-capable tool with no tier passes. A tiered one passes only when its tier's
        // incorrect-for-drops tag does not contain the gold block, so its tier must be good enough
        // for gold.
        return !(tool.getItem() instanceof TieredItem tiered)
                || !Blocks.GOLD_BLOCK.defaultBlockState().is(tiered.getTier().getIncorrectBlocksForDrops());
    }

    @SubscribeEvent
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        BlockState state = event.getTargetBlock();
        // This only upgrades a denied harvest and never revokes one; blocks tagged as
        // pickaxe-mineable are left to the normal tool check.
        if (!event.canHarvest() && ours(state) && !state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            // The check always uses the main-hand item.
            if (pickaxeFor(event.getEntity().getMainHandItem(), state)) {
                event.setCanHarvest(true);
            }
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        BlockState state = event.getState();
        if (!ours(state) || state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            return;
        }
        // Pickaxes mine these blocks at the speed they would mine stone.
        ItemStack tool = event.getEntity().getMainHandItem();
        if (!tool.canPerformAction(ItemAbilities.PICKAXE_DIG)) {
            return;
        }
        // Math.max keeps the multiplier at 1 or more, so this never slows mining. A tool whose
        // stone speed is 6 multiplies the current speed by 6, while one reporting 0.5 leaves it
        // unchanged.
        event.setNewSpeed(event.getNewSpeed() * Math.max(1F, tool.getDestroySpeed(Blocks.STONE.defaultBlockState())));
    }
}
