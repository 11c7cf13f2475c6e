package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.entity.PanoptesGround;
import com.welnorex.divinity.registry.ModAttachments;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Flight for archetype mobs: takeoff, hovering pursuit, gliding down to ground and landing.
 */
final class ArchetypeFlight {

    private ArchetypeFlight() {}

    static final double MAX_CLIMB = 0.22; // max vertical speed in flight, blocks/tick
    static final double EASE = 0.45; // wanted speed is this fraction of the remaining distance per tick
    static final double ACCEL = 0.05; // blocks/tick^2 — hovers ease into flight, never snap
    static final double SWELL_SPEED = 0.10; // flight speed of a swelling creeper

    static final int BALLISTIC_TICKS = 15; // ticks of free ballistic motion after a push
    static final double IMPULSE = 0.30; // velocity change per tick that starts a ballistic window
    static final double THROWN = 0.45; // speed without self-motion that marks the mob as thrown

    static final double REACH_MIN = 2.0; // bounds of how high a mob reaches from its feet
    static final double REACH_MAX = 3.0;
    static final int LAND_CALM = 20; // ticks of prey staying grounded before a mob lands
    static final int STUCK_WINGS = 80; // ticks of flight granted to a mob stuck on the ground

    static final double BESIDE_GAP = 0.1;
    static final double STANDOFF = 11.0; // skeletons hover at this distance, never on top

    static final double FLOOR_DEPTH = 10.0;

    static boolean flying(Mob mob) {
        return mob instanceof Archetype aa && aa.archetypeCore().airborne;
    }

    static double maxSpeed(Mob mob) {
        if (!(mob instanceof Archetype aa)) return 0.30;
        return switch (aa.kind()) {
            case CREEPER -> 0.28;
            case ENDERMAN -> 0.34;
            case SPIDER -> 0.32;
            case ZOMBIE, SKELETON -> 0.30;
        };
    }

    /**
     * Example: a 1.95-tall mob reaches 2.35; a 0.9-tall mob gets 1.3, which is raised to 2.0.
     */
    static double footReach(Mob mob) {
        return Mth.clamp(mob.getBbHeight() + 0.4, REACH_MIN, REACH_MAX);
    }

    /** Whether prey is high enough up that the mob cannot reach it from the ground. */
    static boolean preyAloft(Mob mob, LivingEntity prey) {
        // Grounded prey never counts as aloft, however high it stands.
        if (prey.onGround()) return false;
        return heightAboveGround(mob.level(), prey) > footReach(mob);
    }

    /** Blocks between feet and the nearest solid top at or below them, searching up to 48 blocks
     *  down; infinite when nothing is found. */
    static double heightAboveGround(Level level, LivingEntity entity) {
        var pos = new BlockPos.MutableBlockPos(
                Mth.floor(entity.getX()), Mth.floor(entity.getY()), Mth.floor(entity.getZ()));
        int bottom = Math.max(level.getMinBuildHeight(), pos.getY() - 48);
        while (pos.getY() >= bottom) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                VoxelShape shape = state.getCollisionShape(level, pos);
                if (!shape.isEmpty()) {
                    double top = pos.getY() + shape.max(Direction.Axis.Y);
                    // The 0.001 tolerance lets a top exactly at the feet count, giving about 0.
                    // Shapes whose top is above the feet are skipped and the search goes lower.
                    if (top <= entity.getY() + 0.001) return entity.getY() - top;
                }
            }
            pos.move(0, -1, 0);
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Held in an Awakener's grip. */
    static boolean grabbed(Mob mob) {
        return mob.getData(ModAttachments.AWAKENING_GRABBED_BY.get()) != 0;
    }

    static void tick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || !(mob instanceof Archetype aa) || !mob.isAlive()) return;
        var core = aa.archetypeCore();

        var vel = mob.getDeltaMovement();
        // A sudden velocity change, or high speed without self-motion, starts a ballistic window.
        boolean thrown = core.selfMotion <= 0 && vel.lengthSqr() > THROWN * THROWN;
        // On the first tick lastVelocity is null, so neither a push nor a throw can be detected
        // until record has run once.
        if (core.lastVelocity != null && (thrown || vel.subtract(core.lastVelocity).lengthSqr() > IMPULSE * IMPULSE)) {
            core.ballistic = BALLISTIC_TICKS;
            core.ballisticThrow |= thrown; // latch: once thrown, stays thrown until the window ends
            core.selfMotion = 0;
        }
        // Held mobs count as thrown for as long as they are held.
        if (grabbed(mob)) {
            // While held, the window is topped up to at least 5 ticks, so ballistic motion lasts 5
            // ticks after release.
            core.ballistic = Math.max(core.ballistic, 5);
            core.ballisticThrow = true;
            core.selfMotion = 0;
        }
        if (core.ballistic > 0) {
            core.ballistic--;
            // A thrown mob falls under gravity.
            if (core.ballisticThrow && mob.isNoGravity()) mob.setNoGravity(false);
            if (core.ballistic == 0) {
                core.ballisticThrow = false;
                if (core.airborne) {
                    // Window over: land if grounded, otherwise resume hovering.
                    if (mob.onGround()) land(level, mob, core);
                    else mob.setNoGravity(true);
                }
            }
            // No steering happens during the window, so the push or throw plays out unaltered.
            return;
        }

        if (core.unfold > 0) return;
        // A special action holds the mob in place.
        if (ArchetypeSpecials.holds(mob, core)) return;

        LivingEntity prey = mob.getTarget();
        boolean hunting = ArchetypeRules.canHunt(mob, prey);

        // Takeoff is decided only while grounded; once aloft, a mob keeps flying until it lands.
        if (!core.airborne) {
            if (hunting) trackFooting(mob, prey, core);
            if (hunting && (preyAloft(mob, prey) || core.stuckWings > 0)) {
                takeWing(level, mob, core, true);
            } else if (!mob.onGround() && mob.getDeltaMovement().y < -0.3 && fallingIntoNothing(mob)) {
                // Falling from high up with no ground near: take wing.
                takeWing(level, mob, core, true);
            } else return;
        }
        if (core.stuckWings > 0) core.stuckWings--;

        if (hunting) {
            boolean aloft = preyAloft(mob, prey) || core.stuckWings > 0;
            // The counter resets whenever the prey is aloft, so landing needs LAND_CALM (20)
            // unbroken ticks of grounded prey.
            core.calm = aloft ? 0 : core.calm + 1;
            if (aloft || core.calm < LAND_CALM) {
                pursue(mob, prey, core);
            } else {
                // Prey has stayed grounded: come down beside it and land.
                var spot = bounded(mob, beside(mob, prey, prey.getY()));
                steer(mob, spot, maxSpeed(mob) * 0.8);
                face(mob, prey);
                if (mob.onGround() || nearFloor(mob)) land(level, mob, core);
            }
        } else {
            glide(level, mob, core);
        }
        if (core.airborne) trail(level, mob);
    }

    /** Remembers this tick's velocity for the next impulse check. */
    static void record(Mob mob) {
        if (mob instanceof Archetype aa) aa.archetypeCore().lastVelocity = mob.getDeltaMovement();
    }

    private static void trackFooting(Mob mob, LivingEntity prey, ArchetypeCore core) {
        // Checked once a second while grounded.
        if (!mob.onGround() || mob.tickCount % 20 != 0) return;
        double moved = Math.hypot(mob.getX() - core.footX, mob.getZ() - core.footZ);
        core.footX = mob.getX();
        core.footZ = mob.getZ();
        boolean engaged;
        if (mob instanceof ArchetypeSkeleton) {
            // Shooters are engaged while in bow range with line of sight.
            engaged = mob.distanceToSqr(prey) <= 24.0 * 24.0 && mob.getSensing().hasLineOfSight(prey);
        } else if (mob instanceof Creeper c) {
            // A lit creeper has committed to its footing.
            engaged = c.getSwellDir() > 0 || mob.distanceToSqr(prey) < 3.0 * 3.0;
        } else engaged = ArchetypeRules.inReach(mob, prey);
        Path path = mob.getNavigation().getPath();
        boolean blocked = path == null || !path.canReach();
        // Stuck means: not engaged, no path to the prey, and barely moved since the last check.
        if (engaged || !blocked || moved >= 1.0) {
            core.stuckChecks = 0;
            return;
        }
        // Two stuck readings in a row grant wings for a while.
        if (++core.stuckChecks >= 2) {
            core.stuckChecks = 0;
            // This is 80 ticks of flight. It counts down only while airborne and is cleared by
            // land.
            core.stuckWings = STUCK_WINGS;
        }
    }

    static void takeWing(ServerLevel level, Mob mob, ArchetypeCore core, boolean loud) {
        // This guard makes repeat calls do nothing, so the effects and lift happen once per
        // takeoff.
        if (core.airborne) return;
        core.airborne = true;
        core.calm = 0;
        mob.setNoGravity(true);
        mob.getNavigation().stop();
        mob.resetFallDistance();
        // Only vertical speed is replaced, by a 0.2 lift; horizontal motion carries over.
        if (mob.onGround()) mob.setDeltaMovement(mob.getDeltaMovement().multiply(1, 0, 1).add(0, 0.2, 0));
        if (loud) {
            double w = mob.getBbWidth() * 0.5;
            level.sendParticles(ArchetypeRules.GOLD_DUST,
                    mob.getX(), mob.getY() + 0.1, mob.getZ(), 14, w, 0.05, w, 0);
            level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + 0.1, mob.getZ(), 4, w, 0.05, w, 0.02);
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME,
                    mob.getSoundSource(), 1.0f, 0.6f + mob.getRandom().nextFloat() * 0.2f);
        }
    }

    static void land(ServerLevel level, Mob mob, ArchetypeCore core) {
        core.airborne = false;
        core.calm = 0;
        core.stuckWings = 0; // landing ends any stuck episode
        core.landing = null;
        mob.setNoGravity(false);
        mob.resetFallDistance();
        double w = mob.getBbWidth() * 0.5;
        level.sendParticles(ArchetypeRules.GOLD_DUST,
                mob.getX(), mob.getY() + 0.05, mob.getZ(), 8, w, 0.02, w, 0);
    }

    // ---------------------------------------------------------------- movement

    private static void pursue(Mob mob, LivingEntity prey, ArchetypeCore core) {
        // This lines up the mob's vertical middle with the prey's.
        double feet = prey.getY() + prey.getBbHeight() * 0.5 - mob.getBbHeight() * 0.5;
        // Skeletons instead aim 1.5 above the prey's feet, at STANDOFF range.
        if (mob instanceof ArchetypeSkeleton) feet = prey.getY() + 1.5;
        var to = bounded(mob, beside(mob, prey, feet));
        double speed = maxSpeed(mob);
        if (mob instanceof Creeper c && c.getSwellDir() > 0) speed = SWELL_SPEED;
        steer(mob, to, speed);
        face(mob, prey);
        // Flying mobs move by delta, not by pathfinder.
        mob.getNavigation().stop();
        core.landing = null;
    }

    private static void glide(ServerLevel level, Mob mob, ArchetypeCore core) {
        if (mob.onGround()) {
            land(level, mob, core);
            return;
        }
        // Without prey, head for the nearest ground, re-picked once a second.
        if (core.landing == null || mob.tickCount % 20 == 0) core.landing = nearestGround(level, mob);
        if (core.landing == null) {
            // Landing turns gravity back on, so the mob simply falls.
            land(level, mob, core); // no ground found: drop
            return;
        }
        var target = core.landing;
        steer(mob, target, maxSpeed(mob) * 0.75);
        var flat = target.subtract(mob.position()).multiply(1, 0, 1);
        if (flat.lengthSqr() > 1.0E-4) {
            float rot = (float) (Mth.atan2(flat.z, flat.x) * Mth.RAD_TO_DEG) - 90.0f;
            mob.setYRot(rot);
            mob.setYBodyRot(rot);
        }
        if (nearFloor(mob)) land(level, mob, core);
    }

    /**
     * All flight motion converges on the goal by the same rule: velocity eases toward a speed
     * that shrinks as the goal nears, and its change per tick is bounded, so motion never jumps.
     */
    static void steer(Mob mob, Vec3 goal, double maxSpeed) {
        var vel = bound(mob, steerVelocity(mob.getDeltaMovement(), goal.subtract(mob.position()), maxSpeed));
        mob.setDeltaMovement(vel);
        mob.resetFallDistance();
        // Wanting the current spot at speed 0, with zero strafe and forward input, keeps the move
        // control from adding walking on top of the delta.
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
        mob.setZza(0);
        mob.setXxa(0);
    }

    /** Pure motion law. {@code toGoal} = target minus current position. */
    static Vec3 steerVelocity(Vec3 current, Vec3 toGoal, double maxSpeed) {
        double dist = toGoal.length();
        double want = Math.min(maxSpeed, dist * EASE);
        // This guards the division when the mob is already on the goal; the wanted velocity is
        // then zero and the mob eases to a stop.
        var wantVel = dist < 1.0E-4 ? Vec3.ZERO : toGoal.scale(want / dist);
        // Vertical speed is capped on its own.
        wantVel = new Vec3(wantVel.x, Mth.clamp(wantVel.y, -MAX_CLIMB, MAX_CLIMB), wantVel.z);
        var accel = wantVel.subtract(current);
        double al = accel.length();
        // The cap applies to the length of the whole change vector, not to each axis. This 0.05
        // stays well under IMPULSE (0.30), so steering alone never starts a ballistic window.
        if (al > ACCEL) accel = accel.scale(ACCEL / al);
        return current.add(accel);
    }

    private static void face(Mob mob, LivingEntity prey) {
        double dx = prey.getX() - mob.getX();
        double dz = prey.getZ() - mob.getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        float rot = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        mob.setYRot(rot);
        mob.setYBodyRot(rot);
        // Keep the head on the prey while flying.
        mob.getLookControl().setLookAt(prey, 30.0f, 30.0f);
    }

    /** Flank at body-contact distance (skeletons at standoff) on the mob's current side. */
    private static Vec3 beside(Mob mob, LivingEntity prey, double feetY) {
        var from = new Vec3(mob.getX() - prey.getX(), 0, mob.getZ() - prey.getZ());
        // When the mob is right above the prey, the prey's facing picks the side.
        if (from.lengthSqr() < 1.0E-4) from = Vec3.directionFromRotation(0, prey.getYHeadRot()).multiply(1, 0, 1);
        double gap = mob instanceof ArchetypeSkeleton ? STANDOFF
                : (mob.getBbWidth() + prey.getBbWidth()) * 0.5 + BESIDE_GAP;
        var dir = from.normalize();
        return new Vec3(prey.getX() + dir.x * gap, feetY, prey.getZ() + dir.z * gap);
    }

    private static ArchetypeCore core(Mob mob) {
        return ((Archetype) mob).archetypeCore();
    }

    private static Vec3 bounded(Mob mob, Vec3 goal) {
        var core = core(mob);
        // Unbounded goals are capped only in height. In a realm they stay within 82 blocks of its
        // centre on x and z, and between FLOOR_DEPTH below the floor and the ceiling.
        if (!core.bounded()) return new Vec3(goal.x, Math.min(goal.y, ceiling(mob)), goal.z);
        double lim = 82.0;
        return new Vec3(
                core.realm.x + Mth.clamp(goal.x - core.realm.x, -lim, lim),
                Mth.clamp(goal.y, core.realmFloor - FLOOR_DEPTH, ceiling(mob)),
                core.realm.z + Mth.clamp(goal.z - core.realm.z, -lim, lim));
    }

    private static Vec3 bound(Mob mob, Vec3 v) {
        double vx = v.x, vy = v.y, vz = v.z;
        double ceiling = ceiling(mob);
        // Example: a mob 1 block above the ceiling with vy 0.1 gets min(0.1, -1) = -1, which is
        // then raised to -0.22. It sinks back at no more than MAX_CLIMB per tick instead of
        // snapping down.
        if (mob.getY() + vy > ceiling) vy = Math.max(-MAX_CLIMB, Math.min(vy, ceiling - mob.getY()));
        var core = core(mob);
        if (core.bounded()) {
            double lim = 82.0;
            double x = mob.getX() - core.realm.x, z = mob.getZ() - core.realm.z;
            // The max(0, ...) means a mob already beyond the limit gets no outward motion, but it
            // may still move inward. It is never shoved back.
            if (x + vx > lim) vx = Math.min(vx, Math.max(0, lim - x));
            else if (x + vx < -lim) vx = Math.max(vx, Math.min(0, -lim - x));
            if (z + vz > lim) vz = Math.min(vz, Math.max(0, lim - z));
            else if (z + vz < -lim) vz = Math.max(vz, Math.min(0, -lim - z));
        }
        return new Vec3(vx, vy, vz);
    }

    /** Highest feet Y allowed: the realm's top when bounded, else just under the build height. */
    static double ceiling(Mob mob) {
        var core = core(mob);
        return core.bounded()
                ? core.realmFloor + 88 - mob.getBbHeight()
                : mob.level().getMaxBuildHeight() - mob.getBbHeight() - 1;
    }

    /** Whether the mob may hover at the spot: inside its bounds and free of blocks and liquid. */
    static boolean mayHover(Mob mob, Vec3 at) {
        // The first check holds only when bounding leaves the spot unchanged, meaning it already
        // lies inside the bounds.
        return bounded(mob, at).distanceToSqr(at) <= 1.0E-6
                && mob.level().noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(at))
                && !mob.level().containsAnyLiquid(mob.getDimensions(mob.getPose()).makeBoundingBox(at));
    }

    private static boolean nearFloor(Mob mob) {
        // This is true when the box moved 0.6 down would touch a block.
        return !mob.level().noCollision(mob, mob.getBoundingBox().move(0, -0.6, 0));
    }

    /** Whether there are more than 32 blocks of air below the feet. */
    private static boolean fallingIntoNothing(Mob mob) {
        return heightAboveGround(mob.level(), mob) > 32.0;
    }

    /** Nearest spot the mob can stand on, or null when none is found. */
    @Nullable
    static Vec3 nearestGround(ServerLevel level, Mob mob) {
        var core = core(mob);
        if (!core.bounded()) return ArchetypeRules.standingSpot(
                mob, mob.getX(), mob.getY(), mob.getZ(), 48);
        // Inside a realm: search rings around the position clamped into the realm.
        double half = 79.0;
        double x0 = core.realm.x + Mth.clamp(mob.getX() - core.realm.x, -half, half);
        double z0 = core.realm.z + Mth.clamp(mob.getZ() - core.realm.z, -half, half);
        double from = Math.max(mob.getY(), core.realmFloor) + 4; // scan from a little above
        // There are 13 rings, radius 0 to 24 in steps of 2, with 12 samples each except the
        // centre. That is at most 145 probes.
        for (int r = 0; r <= 24; r += 2) {
            int steps = r == 0 ? 1 : 12;
            for (int i = 0; i < steps; i++) {
                double a = i * (Math.PI * 2 / steps);
                Vec3 spot = groundAt(level, mob, x0 + Math.cos(a) * r, from, z0 + Math.sin(a) * r);
                if (spot != null) return spot; // nearest ring first
            }
        }
        return null;
    }

    @Nullable
    private static Vec3 groundAt(ServerLevel level, Mob mob, double x, double from, double z) {
        int top = PanoptesGround.top(level, x, from, z, 56);
        // Integer.MIN_VALUE is what marks no top found.
        if (top == Integer.MIN_VALUE) return null;
        var spot = ArchetypeRules.standingSpot(mob, x, top + 1, z, 2);
        return spot != null && ArchetypeRules.mayStand(mob, spot) ? spot : null;
    }

    private static void trail(ServerLevel level, Mob mob) {
        // Every other tick only.
        if (mob.tickCount % 2 != 0) return;
        double w = mob.getBbWidth() * 0.3;
        // Low and thin dust under the mob.
        level.sendParticles(ArchetypeRules.GOLD_DUST,
                mob.getX(), mob.getY() + 0.05, mob.getZ(), 2, w, 0.05, w, 0);
        // This runs only on even ticks, so it fires every 6th tick. The check below fires every
        // 10th.
        if (mob.tickCount % 6 == 0)
            level.sendParticles(ArchetypeRules.WHITE_GOLD,
                    mob.getX(), mob.getY(), mob.getZ(), 1, w, 0.05, w, 0);
        if (mob.tickCount % 10 == 0)
            level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() - 0.1, mob.getZ(), 0, 0, -1, 0, 0.03);
    }
}
