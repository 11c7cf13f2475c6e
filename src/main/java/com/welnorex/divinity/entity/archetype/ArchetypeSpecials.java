package com.welnorex.divinity.entity.archetype;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared phase machine for the archetypes' special attacks: phase clock, cooldowns,
 * interruption and the small movement helpers the moves use.
 */
final class ArchetypeSpecials {

    /** Cooldown left after a special is interrupted. */
    static final int INTERRUPTED_COOLDOWN = 100;

    /**
     * Static helpers only; never instantiated.
     */
    private ArchetypeSpecials() { }

    /** Whether the current phase holds this kind of mob in place. */
    static boolean holds(Mob mob, ArchetypeCore c) {
        // Only zombies (phases 2-4) and spiders (phases 2-3) are pinned. Every other kind is never
        // held.
        if (mob instanceof ArchetypeZombie)  return c.phase == ArchetypeAct.TELEGRAPH || c.phase == ArchetypeAct.STRIKE || c.phase == ArchetypeAct.RECOVER;
        if (mob instanceof ArchetypeSpider)  return c.phase == ArchetypeAct.TELEGRAPH || c.phase == ArchetypeAct.STRIKE;
        return false;
    }

    /** Whether {@code mob} is an archetype currently held by its special. */
    static boolean busy(Mob mob) {
        return mob instanceof Archetype archetype && holds(mob, archetype.archetypeCore());
    }

    /**
     * Run by every machine's {@code customServerAiStep}, <i>after</i> {@link ArchetypeFlight}.
     */
    static void tick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel sl)) return;
        // Dead mobs and non-archetypes are left alone.
        if (!(mob instanceof Archetype archetype) || !mob.isAlive()) return;
        ArchetypeCore c = archetype.archetypeCore();

        // The cooldown keeps counting down in every phase. The phase clock also runs while idle,
        // and enter() resets it.
        if (c.specialCooldown > 0) c.specialCooldown--;
        c.phaseTicks++;
        // A zombie in phase 3 keeps its self-motion frozen. A grounded spider drops any remainder
        // below 12 straight to 0.
        if (c.selfMotion > 0 && !(mob instanceof ArchetypeZombie && c.phase == ArchetypeAct.STRIKE)) {
            c.selfMotion--;
            if (mob instanceof ArchetypeSpider && mob.onGround() && c.selfMotion < 12) {
                c.selfMotion = 0;
            }
        }

        // Being knocked about breaks any running special, except the enderman's.
        if (c.ballistic > 0 && c.phase != ArchetypeAct.IDLE && c.phase != ArchetypeAct.TETHER
                && !(mob instanceof ArchetypeEnderman)) {
            interrupt(mob, c);
            return;
        }

        switch (mob) {
            case ArchetypeZombie z  -> z.rushTick(sl, c);
            case ArchetypeSkeleton s -> s.volleyTick(sl, c);
            case ArchetypeSpider p  -> p.threadTick(sl, c);
            case ArchetypeEnderman e -> e.sidestepTick(c);
            default -> { }
        }
    }

    /** Grows {@code vertex} so it also covers the mark, with half a block of margin. */
    static AABB cullingWith(AABB vertex, Vector3f mark) {
        // For a mark at (3, 64, -2), the box 2.5..3.5, 63.5..64.5, -2.5..-1.5 is joined to vertex.
        return vertex.minmax(new AABB(
                mark.x, mark.y, mark.z, mark.x, mark.y, mark.z).inflate(0.5));
    }

    /** Enter a phase fresh: zeroed clock, <i>fresh</i> serial. */
    static void enter(ArchetypeCore c, int phase) {
        c.phase = phase;
        c.phaseTicks = 0;
        // Wraps within 0..255, so 255 becomes 0. Re-entering the same phase still changes the
        // serial.
        c.serial = (c.serial + 1) & 0xFF;
    }

    static void finish(ArchetypeCore c, int cooldown) {
        enter(c, ArchetypeAct.IDLE);
        // A longer cooldown already running is never shortened.
        c.specialCooldown = Math.max(c.specialCooldown, cooldown);
        c.aim = null;
        c.heading = null;
        c.origin = null;
        c.dashTicks = 0;
    }

    /** Breaks off the running special and applies the interrupted cooldown. */
    static void interrupt(Mob mob, ArchetypeCore c) {
        // Kind-specific cleanup runs before the core is reset. An enderman has none.
        if (mob instanceof ArchetypeZombie z)        z.rushBroken(c);
        else if (mob instanceof ArchetypeSkeleton s) s.volleyBroken();
        else if (mob instanceof ArchetypeSpider p)   p.threadBroken();
        finish(c, INTERRUPTED_COOLDOWN);
    }

    // --- The gesture a move is told in -----------------------------------------------------

    /** Stops the mob in place: an airborne one hovers where it is, a grounded one stops
     *  walking and has its horizontal motion damped. */
    static void hold(Mob mob, ArchetypeCore c) {
        mob.getNavigation().stop();
        if (c.airborne) {
            // An airborne mob is steered to its own position and skips the ground damping below.
            ArchetypeFlight.steer(mob, mob.position(), 0.0);
            return;
        }
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
        mob.setZza(0);
        mob.setXxa(0);
        Vec3 spend = mob.getDeltaMovement();
        // Halves horizontal speed on every call. Vertical speed is kept, so falling and jumps are
        // unaffected.
        mob.setDeltaMovement(spend.multiply(0.5, 1.0, 0.5));
    }

    /** Turns body and head toward {@code at} at once and looks at it. */
    static void face(Mob mob, Vec3 at) {
        double dx = at.x - mob.getX();
        double dz = at.z - mob.getZ();
        // Yaw is left alone when the point is within 0.01 blocks horizontally, where atan2 gives
        // no useful direction.
        if (dx * dx + dz * dz > 1.0E-4) {
            // Subtracting 90 turns the atan2 angle into Minecraft yaw, where 0 faces +Z.
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
            mob.setYHeadRot(yaw);
        }
        mob.getLookControl().setLookAt(at.x, at.y, at.z, 30.0f, 30.0f);
    }

    /** A point at roughly chest height on the target. */
    static Vec3 chest(LivingEntity target) {
        // For a 1.8-block-tall target this is 0.99 above its feet.
        return target.position().add(0, target.getBbHeight() * 0.55, 0);
    }

    /**
     * Shared start gate: idle, off cooldown, not knocked about, unfolded, able to hunt
     * {@code prey}, within {@code min..max} of it and with line of sight.
     */
    static boolean ready(Mob mob, ArchetypeCore c, @Nullable LivingEntity prey, double min, double max) {
        if (c.phase != ArchetypeAct.IDLE || c.specialCooldown > 0 || c.ballistic > 0 || c.unfold > 0) return false;
        // distanceTo needs a prey, so canHunt must stay ahead of it.
        if (!ArchetypeRules.canHunt(mob, prey)) return false;
        double range = mob.distanceTo(prey);
        // Both ends of the range are inclusive.
        return range >= min && range <= max && mob.getSensing().hasLineOfSight(prey);
    }

    /**
     * How far along {@code direction} from {@code at} a move may go while staying inside the
     * realm bounds, sampled every quarter block; unbounded realms allow the full length.
     */
    static double withinRealm(Mob mob, ArchetypeCore c, Vec3 at, Vec3 direction,
                                double bypass) {
        if (!c.bounded()) return bypass;
        double held = bypass;
        // For a length of 2 whose first failing sample is at 1.5, the result is 1.25. If the
        // starting point already fails, the result is 0.
        for (double s = 0.0; s <= bypass; s += 0.25) {
            Vec3 point = at.add(direction.scale(s));
            if (!c.inRealm(point.x, point.y, point.z)
                    || point.y < c.realmFloor - 10.0
                    || point.y > ArchetypeFlight.ceiling(mob) + mob.getBbHeight()) {
                held = Math.max(0.0, s - 0.25);
                break;
            }
        }
        return held;
    }
}
