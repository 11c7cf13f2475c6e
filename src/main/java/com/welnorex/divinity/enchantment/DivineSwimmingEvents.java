/*
 * Each pre-tick, a player in lava who is not riding anything gets extra acceleration along their
 * current movement input when their boots carry Divine Swimming. The push is 0.02 times the level,
 * added through moveRelative on top of normal lava movement. getBootLevel reads the boots' level
 * from the level's enchantment registry, and the tick handler skips all work below level 1.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Divine Swimming speeds up movement in lava: each level adds {@link #LAVA_BONUS_PER_LEVEL}
 * times the base fluid acceleration on top of normal lava movement.
 */
public final class DivineSwimmingEvents {
    /**
     * Base fluid acceleration that the per-level bonus multiplies.
     */
    private static final float VANILLA_FLUID_ACCELERATION = 0.02F;
    private static final float LAVA_BONUS_PER_LEVEL = 1.0F;

    private DivineSwimmingEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineSwimmingEvents::onPlayerTickPre);
    }

    private static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (!player.isInLava() || player.isPassenger()) return;

        int level = getBootLevel(player);
        if (level <= 0) return;

        Vec3 movementInput = new Vec3(player.xxa, player.yya, player.zza);
        // With no movement input there is no direction to push, so nothing is added.
        if (movementInput.lengthSqr() <= 1.0E-7) return;
        // The product is capped at Float.MAX_VALUE before the float conversion. For level 3 the
        // extra acceleration is 0.02 * 3 = 0.06.
        double rawBonus = (double) LAVA_BONUS_PER_LEVEL * level;
        float bonusMultiplier = (float) (rawBonus >= Float.MAX_VALUE ? Float.MAX_VALUE : rawBonus);
        float extraAcceleration = VANILLA_FLUID_ACCELERATION * bonusMultiplier;

        // moveRelative adds this acceleration to the velocity along the input, turned by the
        // player's facing.
        player.moveRelative(extraAcceleration, movementInput);
    }

    public static int getBootLevel(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (boots.isEmpty()) return 0;

        Registry<Enchantment> enchantments = player.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divineSwimming = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_SWIMMING);
        return boots.getEnchantmentLevel(divineSwimming);
    }
}
