package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.entity.PanoptesEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Factory and helpers for the archetype family: spawning recruits, recognising them, and
 * counting or clearing them by owner.
 */
public final class Archetypes {

    /**
     * Guards register() so the event handlers are added only once.
     */
    private static boolean registered;

    private Archetypes() {
    }

    /**
     * Summons one recruit of the given {@link ArchetypeKind} at {@code pos}, claimed by {@code owner}.
     */
    @Nullable
    public static Mob spawn(ServerLevel level, ArchetypeKind kind, Vec3 pos, float yaw,
                            @Nullable Entity owner) {
        // A null from create is returned as null; nothing is added to the world.
        Mob mob = (Mob) kind.type().create(level);
        if (mob == null) {
            return null;
        }

        // If the pose box collides at the requested spot, look for a standing spot nearby;
        // with none found, keep the requested position.
        mob.refreshDimensions();
        Vec3 at = pos;
        if (!level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(at))) {
            // The search for a standing spot starts 3 blocks above the requested point.
            Vec3 floor = ArchetypeRules.standingSpot(mob, pos.x, pos.y + 3.0, pos.z, 8);
            if (floor != null) {
                at = floor;
            }
        }

        mob.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);

        // Every kind's entity type must build an Archetype, or this cast throws.
        Archetype archetype = (Archetype) mob;
        archetype.setOwner(owner);
        // Only a PanoptesEntity owner bounds the recruit's realm; with any other owner the realm
        // fields keep their defaults.
        if (owner instanceof PanoptesEntity boss) {
            archetype.archetypeCore().realm = boss.home();
            archetype.archetypeCore().realmFloor = boss.floorY();
        }

        // Start the unfold rite before the recruit is added to the world.
        archetype.archetypeCore().unfold = 16;
        prepare(mob);
        // A recruit spawned high above the ground takes flight at once.
        if (ArchetypeFlight.heightAboveGround(level, mob) > 1.5) {
            ArchetypeFlight.takeWing(level, mob, archetype.archetypeCore(), false);
        }
        // Initial synced act: unfolding, with the current flight state.
        archetype.setArchetypeAct(ArchetypeAct.encode(1,
                archetype.archetypeCore().airborne, 0));

        level.addFreshEntity(mob);
        ArchetypeRules.unfoldFx(level, mob);
        return mob;
    }

    /** Whether the entity is an archetype recruit. */
    public static boolean isArchetype(@Nullable Entity entity) {
        return entity instanceof Archetype;
    }

    /**
     * Whether the entity is a recruit that currently owns its own motion
     * ({@link ArchetypeCore#selfPropelled()}).
     */
    public static boolean selfPropelled(@Nullable Entity entity) {
        return entity instanceof Archetype archetype && archetype.archetypeCore().selfPropelled();
    }

    /**
     * Counts the live recruits of {@code owner} (or any recruit, if owner is null) inside {@code area}.
     */
    public static int countAlive(ServerLevel level, AABB area, @Nullable UUID owner) {
        // Dead mobs are not counted. A null owner counts every archetype.
        return level.getEntitiesOfClass(Mob.class, area, e -> e.isAlive() && belongs(e, owner)).size();
    }

    /**
     * Vanishes every recruit of {@code owner} (or any recruit, if owner is null) inside {@code area}.
     */
    public static void discardAll(ServerLevel level, AABB area, @Nullable UUID owner) {
        List<Mob> all = level.getEntitiesOfClass(Mob.class, area,
                e -> !e.isRemoved() && belongs(e, owner));
        for (Mob mob : all) {
            ArchetypeRules.vanish(level, mob);
        }
    }

    /** Idempotent: registers the archetype event handlers. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ArchetypeEvents.register();
    }

    /** The setup every recruit gets, however it came about: persistence, and a bow for skeletons. */
    static void prepare(Mob mob) {
        // This is also reached through finalizeSpawn, so recruits that bypass spawn() get the same
        // setup.
        mob.setPersistenceRequired();
        if (mob instanceof ArchetypeSkeleton skeleton) {
            skeleton.equipBow();
        }
    }

    private static boolean belongs(Entity entity, @Nullable UUID owner) {
        // A recruit with no owner id matches only a null query.
        return entity instanceof Archetype archetype && (owner == null || owner.equals(archetype.ownerId()));
    }
}
