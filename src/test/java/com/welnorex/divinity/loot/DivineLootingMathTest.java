/*
 * Checks three helpers of DivineLootingMath on fixed numbers: the effective looting level, the
 * divine strength and experience multiplier worked out from a level, and which weapon a damage
 * source counts as the killer's. The effective level equals the enchantment level up to 3, grows
 * more slowly above it and never drops below zero. The weapon lookup gives the killer's own stack
 * for an ordinary player attack and an empty stack when the damage type is the Divinium
 * annihilator.
 */
package com.welnorex.divinity.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.registry.ModDamageTypes;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Divine looting counts in full to III, then grows by a square root. */
class DivineLootingMathTest {

    @Test
    void strengthJoinsTheCurveAtThree() {
        assertEquals(3.0, DivineLootingMath.effectiveLevel(3));
        // Level 8 counts as 5, so the five levels past III add only two.
        assertEquals(5.0, DivineLootingMath.effectiveLevel(8), 1e-9);
        assertEquals(0.0, DivineLootingMath.effectiveLevel(-2));
        assertEquals(35, DivineLootingMath.divineStrength(4));
        assertEquals(0, DivineLootingMath.divineStrength(0));
    }

    @Test
    void experienceDoublesThenGrowsLinearly() {
        // The multiplier is 1 at level 0 and 8 at III, a doubling per level, while IV adds only 2
        // more.
        assertEquals(1L, DivineLootingMath.xpMultiplier(0));
        assertEquals(8L, DivineLootingMath.xpMultiplier(3));
        assertEquals(10L, DivineLootingMath.xpMultiplier(4));
    }

    @Test
    void anAnnihilatorKillCarriesNoWeapon() {
        ItemStack sword = new ItemStack(new Item(new Item.Properties()));
        // An anonymous Entity whose only real behaviour is handing back sword as its weapon; the
        // three other overrides are empty because Entity declares them abstract.
        Entity killer = new Entity(null, null) {
            @Override
            public ItemStack getWeaponItem() {
                return sword;
            }

            @Override
            protected void defineSynchedData(SynchedEntityData.Builder builder) {
            }

            @Override
            protected void readAdditionalSaveData(CompoundTag tag) {
            }

            @Override
            protected void addAdditionalSaveData(CompoundTag tag) {
            }
        };
        DamageType type = new DamageType();
        assertSame(sword, DivineLootingMath.killingWeapon(
                new DamageSource(new Holder.Reference<>(DamageTypes.PLAYER_ATTACK, type), killer)));
        // The killer and its weapon are the same as above and only the damage type key changes, so
        // the empty result comes from the type alone.
        assertTrue(DivineLootingMath.killingWeapon(
                new DamageSource(new Holder.Reference<>(ModDamageTypes.DIVINIUM_ANNIHILATOR, type), killer)).isEmpty());
    }
}
