/*
 * Runs one shared check on four giant types. Each giant is built in a test level that records
 * every class passed to its entity query and returns nothing. One AI step of a living giant must
 * query for Player exactly once. After its health is set to 0, a further step must query nothing.
 */
package com.welnorex.divinity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The ancient giants look out for players while they fight, and stop once they are dying. */
class AncientGiantsTest {

    @Test
    void theZombieStopsLookingForPlayersOnceDying() {
        // The zombie is checked with the shared helper.
        assertLooksOutOnlyWhileAlive(EntityType.Builder.of(AncientGiantZombieEntity::new, MobCategory.MONSTER));
    }

    @Test
    void theSkeletonStopsLookingForPlayersOnceDying() {
        assertLooksOutOnlyWhileAlive(EntityType.Builder.of(AncientGiantSkeletonEntity::new, MobCategory.MONSTER));
    }

    @Test
    void theCreeperStopsLookingForPlayersOnceDying() {
        assertLooksOutOnlyWhileAlive(EntityType.Builder.of(AncientGiantCreeperEntity::new, MobCategory.MONSTER));
    }

    @Test
    void theSpiderStopsLookingForPlayersOnceDying() {
        assertLooksOutOnlyWhileAlive(EntityType.Builder.of(AncientGiantSpiderEntity::new, MobCategory.MONSTER));
    }

    private static void assertLooksOutOnlyWhileAlive(EntityType.Builder<? extends Mob> giantType) {
        // Each class the giant queries for, in call order, across both steps.
        List<Class<?>> asked = new ArrayList<>();
        ServerLevel level = new ServerLevel() {
            @Override
            public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
                asked.add(type);
                // Returns no entities, so the test observes only which types were asked for.
                return List.of();
            }
        };
        // Builds and creates the giant directly in the recording level, sized 3 by 10.
        Mob giant = giantType.sized(3.0F, 10.0F).build("giant").create(level);

        giant.aiStep();
        // Exactly one query, for Player. A query for any other type in the same step fails the
        // equality.
        assertEquals(List.of(Player.class), asked, "a living giant looks for players around it");

        // Health 0 puts the giant in the dying state while it can still be stepped.
        giant.setHealth(0.0F);
        giant.aiStep();
        // The list is still a single Player query, so the dying giant's step queried nothing.
        assertEquals(List.of(Player.class), asked, "a dying giant looks for nobody");
    }
}
