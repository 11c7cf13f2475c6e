/*
 * Builds the ancient enderman in a test level whose entity query returns one armour stand whenever
 * the queried type and filter accept it, whatever the box. One AI step with the boss at full
 * health must hurt the stand once for 8. After the boss's health is set to 0, another step must
 * add no blow.
 */
package com.welnorex.divinity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The ancient enderman's aura hurts what stands near it, until the boss is dying. */
class AncientGiantEndermanEntityTest {

    @Test
    void theAuraHurtsANeighbourButNotOnceTheBossIsDying() {
        // Each amount the neighbour is hurt for, in order.
        List<Float> blows = new ArrayList<>();
        ArmorStand neighbour = new ArmorStand(null, null) {
            @Override
            public boolean hurt(DamageSource source, float amount) {
                return blows.add(amount);
            }
        };
        // The level hands out this one DamageSources object for the aura's damage.
        DamageSources sources = new DamageSources();
        ServerLevel level = new ServerLevel() {
            @Override
            public DamageSources damageSources() {
                return sources;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
                // The box is ignored. The neighbour comes back for any class it is an instance of,
                // provided the filter accepts it.
                return type.isInstance(neighbour) && filter.test((T) neighbour) ? List.of((T) neighbour) : List.of();
            }
        };
        // The entity is built through a builder sized 6 by 20 and created directly in the test
        // level.
        AncientGiantEndermanEntity boss = EntityType.Builder.of(AncientGiantEndermanEntity::new, MobCategory.MONSTER)
                .sized(6.0F, 20.0F).build("ancient_giant_enderman").create(level);

        boss.aiStep();
        // Exactly one blow of 8.0 after a single step.
        assertEquals(List.of(8.0F), blows, "a calm boss's aura hurts within 24 blocks");

        // Health 0 makes the boss dying without removing it, so aiStep can still run.
        boss.setHealth(0.0F);
        boss.aiStep();
        // The list is unchanged, so the dying boss's step hurt nothing.
        assertEquals(List.of(8.0F), blows, "a dying boss hurts nothing");
    }
}
