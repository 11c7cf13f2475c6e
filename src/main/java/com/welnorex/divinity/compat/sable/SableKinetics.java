package com.welnorex.divinity.compat.sable;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves Sable sub-levels: single impulses, pull/push fields, bursts, blasts and fronts that can also strip
 * blocks out of the bodies they reach.
 */
final class SableKinetics {

    /** Server ticks in a second; per-tick speeds are scaled by this. */
    private static final double TICKS = 20.0;

    /** Largest plot volume that is scanned block by block. */
    private static final long MOST_BLOCKS = 4_000_000L;

    private SableKinetics() {}

    /** Strike a body with an impulse applied at a point on its plot; the body turns as well as drives. */
    static void push(final Level level, final Vec3 world, final Vec3 plot, final Vec3 kick) {
        // Only server-side sub-levels take impulses. A point outside every sub-level, or on the
        // client, does nothing.
        final SubLevelAccess hit = SableCompanion.INSTANCE.getContaining(level, world);
        if (!(hit instanceof final ServerSubLevel ship)) {
            return;
        }
        final Pose3dc pose = ship.logicalPose();
        // The plot point is used as given. The world-space kick is only rotated into the plot
        // frame, not translated.
        RigidBodyHandle.of(ship).applyImpulseAtPoint(plot, pose.transformNormalInverse(kick));
    }

    /**
     * Pull bodies toward the centre (or push them away from it), harder the closer they are, up to a top speed
     * along that line. A body whose box already contains the centre is left alone.
     */
    static void field(final Level level, final Vec3 centre, final double radius, final double floor,
            final double rise, final double ceiling, final boolean carry) {
        // A cube around the centre is a coarse first filter. The true sphere test against the
        // nearest box point follows.
        final BoundingBox3d box = new BoundingBox3d(new AABB(centre, centre).inflate(radius));
        for (final SubLevelAccess access : SableCompanion.INSTANCE.getAllIntersecting(level, box)) {
            if (!(access instanceof final ServerSubLevel ship)) {
                continue;
            }
            final BoundingBox3dc bb = access.boundingBox();
            final boolean inside = centre.x >= bb.minX() && centre.x <= bb.maxX()
                    && centre.y >= bb.minY() && centre.y <= bb.maxY()
                    && centre.z >= bb.minZ() && centre.z <= bb.maxZ();
            if (inside) {
                continue;
            }
            final Vec3 near = new Vec3(
                    Mth.clamp(centre.x, bb.minX(), bb.maxX()),
                    Mth.clamp(centre.y, bb.minY(), bb.maxY()),
                    Mth.clamp(centre.z, bb.minZ(), bb.maxZ()));
            final double range = near.distanceTo(centre);
            if (range > radius) {
                continue;
            }
            final Vec3 body = new Vec3((bb.minX() + bb.maxX()) * 0.5, (bb.minY() + bb.maxY()) * 0.5,
                    (bb.minZ() + bb.maxZ()) * 0.5);
            Vec3 pull = carry ? centre.subtract(body) : body.subtract(centre);
            if (pull.lengthSqr() < 1.0E-6) {
                continue;
            }
            pull = pull.normalize();
            // Closeness runs from 0 at the radius to 1 at contact. With radius 10 and range 5 it
            // is 0.5, so brake = (floor + rise × 0.25) × 20.
            final double closeness = 1.0 - range / radius;
            final double brake = (floor + rise * closeness * closeness) * TICKS;
            // Drive the ship through at, never past, the field's limit along the carry line.
            final double carrying = ship.latestLinearVelocity.x * pull.x
                    + ship.latestLinearVelocity.y * pull.y + ship.latestLinearVelocity.z * pull.z;
            // Ceiling is a per-tick speed, scaled here to compare with the ship's velocity along
            // the pull line. A body already at or past it gets nothing.
            final double room = ceiling * TICKS - carrying;
            if (room <= 0.0) {
                continue;
            }
            // Only speed along the pull line is capped; sideways motion is left as it is.
            give(ship, body, pull.scale(Math.min(brake, room)));
        }
    }

    /**
     * Throw every body within {@code radius} away from the centre, slightly upward, at a speed running from
     * {@code nearSpeed} at the centre to {@code farSpeed} at the edge.
     */
    static void burst(final Level level, final Vec3 heart, final double radius,
            final double nearSpeed, final double farSpeed) {
        final BoundingBox3d box = new BoundingBox3d(new AABB(heart, heart).inflate(radius));
        for (final SubLevelAccess access : SableCompanion.INSTANCE.getAllIntersecting(level, box)) {
            if (!(access instanceof final ServerSubLevel ship)) {
                continue;
            }
            final BoundingBox3dc bb = access.boundingBox();
            final Vec3 near = new Vec3(
                    Mth.clamp(heart.x, bb.minX(), bb.maxX()),
                    Mth.clamp(heart.y, bb.minY(), bb.maxY()),
                    Mth.clamp(heart.z, bb.minZ(), bb.maxZ()));
            final double range = near.distanceTo(heart);
            if (range > radius) {
                continue;
            }
            final Vec3 body = new Vec3((bb.minX() + bb.maxX()) * 0.5, (bb.minY() + bb.maxY()) * 0.5,
                    (bb.minZ() + bb.maxZ()) * 0.5);
            Vec3 away = body.subtract(heart);
            if (away.lengthSqr() < 1.0E-6) {
                // Dead on the heart: no direction to take, so go straight up.
                away = new Vec3(0.0, 1.0, 0.0);
            }
            away = away.normalize();
            // This tilts the throw upward. A flat (1, 0, 0) becomes about (0.958, 0.287, 0),
            // roughly 17 degrees up.
            away = away.add(0.0, 0.3, 0.0).normalize();

            // Range over radius runs from 0 to 1. With nearSpeed 2, farSpeed 0.5 and half the
            // radius away, the speed is 1.25 per tick, or 25 per second.
            final double speed = Mth.lerp(range / radius, nearSpeed, farSpeed) * TICKS;
            give(ship, body, away.scale(speed));
        }
    }

    /**
     * A front sweeping over the bodies within {@code reach}.
     *
     * <p>On first contact with a body, the blocks that {@code reachesBlock} accepts are handed to
     * {@code stripBlocks}; a body that lost blocks this way is not pushed on that pass. Otherwise each body is
     * pushed once, with the velocity {@code gripping} gives for its direction and distance.</p>
     */
    static void front(final Level level, final Vec3 heart, final double reach,
            final Set<UUID> spared, final Set<UUID> carried,
            @Nullable final java.util.function.Predicate<Vec3> reachesBlock,
            @Nullable final java.util.function.Consumer<List<net.minecraft.core.BlockPos>> stripBlocks,
            final java.util.function.BiFunction<Vec3, Double, Vec3> gripping) {
        final BoundingBox3d box = new BoundingBox3d(new AABB(heart, heart).inflate(reach));

        // Collect first, so stripping blocks doesn't disturb the iteration over intersecting bodies.
        final java.util.List<ServerSubLevel> within = new java.util.ArrayList<>();
        for (final SubLevelAccess access : SableCompanion.INSTANCE.getAllIntersecting(level, box)) {
            if (access instanceof final ServerSubLevel ship && !ship.isRemoved()) {
                within.add(ship);
            }
        }

        for (final ServerSubLevel ship : within) {
            // A strip earlier in this pass can remove a body collected above.
            if (ship.isRemoved()) {
                continue;
            }
            final BoundingBox3dc bb = ship.boundingBox();
            final Vec3 near = new Vec3(
                    Mth.clamp(heart.x, bb.minX(), bb.maxX()),
                    Mth.clamp(heart.y, bb.minY(), bb.maxY()),
                    Mth.clamp(heart.z, bb.minZ(), bb.maxZ()));
            final double range = near.distanceTo(heart);
            if (range > reach) {
                continue;
            }
            final UUID isVessel = ship.getUniqueId();

            // First contact strips the reached blocks; a body that lost blocks gets no push this pass.
            if (reachesBlock != null && stripBlocks != null && spared.add(isVessel)) {
                final List<net.minecraft.core.BlockPos> struck = struck(level, ship, reachesBlock);
                if (!struck.isEmpty()) {
                    stripBlocks.accept(struck);
                    continue;
                }
            }

            // A stripped body was never added here, so a later pass can still push it.
            if (!carried.add(isVessel)) {
                continue;
            }
            final Vec3 body = new Vec3((bb.minX() + bb.maxX()) * 0.5, (bb.minY() + bb.maxY()) * 0.5,
                    (bb.minZ() + bb.maxZ()) * 0.5);
            Vec3 away = body.subtract(heart);
            if (away.lengthSqr() < 1.0E-6) {
                away = new Vec3(0.0, 1.0, 0.0);
            }
            away = away.normalize();
            // Gripping gets the unit direction and the nearest-point distance and returns a
            // per-tick velocity. A zero vector means no push.
            final Vec3 thrust = gripping.apply(away, range);
            if (thrust.lengthSqr() > 0.0) {
                give(ship, body, thrust.scale(TICKS));
            }
        }
    }

    /** Every non-air plot block whose world-space centre passes the {@code reaches} test. */
    private static List<net.minecraft.core.BlockPos> struck(final Level level, final ServerSubLevel ship,
            final java.util.function.Predicate<Vec3> reaches) {
        final BoundingBox3ic plot = ship.getPlot().getBoundingBox();
        // Casting the first factor makes the whole product long, so a large plot cannot overflow
        // int.
        final long size = (long) (plot.maxX() - plot.minX() + 1)
                * (plot.maxY() - plot.minY() + 1) * (plot.maxZ() - plot.minZ() + 1);
        final List<net.minecraft.core.BlockPos> found = new java.util.ArrayList<>();
        // An empty or too-large plot yields no blocks, so front pushes that body instead of
        // stripping it.
        if (size <= 0 || size > MOST_BLOCKS) {
            return found;
        }
        final Pose3dc pose = ship.logicalPose();
        final net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int lx = plot.minX(); lx <= plot.maxX(); lx++) {
            for (int ly = plot.minY(); ly <= plot.maxY(); ly++) {
                for (int lz = plot.minZ(); lz <= plot.maxZ(); lz++) {
                    cursor.set(lx, ly, lz);
                    // Plot blocks sit in the level at plot coordinates, so the cursor is read
                    // directly.
                    if (level.getBlockState(cursor).isAir()) {
                        continue;
                    }
                    if (reaches.test(pose.transformPosition(Vec3.atCenterOf(cursor)))) {
                        // The cursor is reused, so each kept position must be copied.
                        found.add(cursor.immutable());
                    }
                }
            }
        }
        return found;
    }

    /** Apply a mass-scaled velocity change to a body at a world point; massless or infinite bodies are skipped. */
    private static void give(final ServerSubLevel ship, final Vec3 body, final Vec3 change) {
        final double mass = ship.getMassTracker().getMass();
        // The check is written as a negation so that NaN also fails. Zero, negative and infinite
        // masses return without a push.
        if (!(mass > 0.0 && !Double.isInfinite(mass))) {
            return;
        }
        final Pose3dc pose = ship.logicalPose();
        // Mass times the velocity change gives the impulse. The world point and direction are both
        // taken into the plot frame.
        RigidBodyHandle.of(ship).applyImpulseAtPoint(
                pose.transformPositionInverse(body),
                pose.transformNormalInverse(change.scale(mass)));
    }

    /**
     * Shove every body within reach of an event, harder the closer it is. The sub-level tracking or carrying
     * {@code severed} and the one containing {@code charge} are spared.
     */
    static void blast(final Level level, final Vec3 world, final double reach, final double impulse,
            @Nullable final Entity severed, @Nullable final Vec3 charge) {
        // Sub-levels are compared by identity. A null here matches nothing, because access has
        // already passed the instanceof test.
        final SubLevelAccess held = severed == null ? null
                : SableCompanion.INSTANCE.getTrackingOrVehicleSubLevel(severed);
        final SubLevelAccess crater = charge == null ? null : SableCompanion.INSTANCE.getContaining(level, charge);
        final BoundingBox3d box = new BoundingBox3d(new AABB(world, world).inflate(reach));

        for (final SubLevelAccess access : SableCompanion.INSTANCE.getAllIntersecting(level, box)) {
            if (!(access instanceof final ServerSubLevel ship)) {
                continue;
            }
            if (access == held || access == crater) {
                continue;
            }

            final BoundingBox3dc bb = access.boundingBox();
            final Vec3 near = new Vec3(
                    Mth.clamp(world.x, bb.minX(), bb.maxX()),
                    Mth.clamp(world.y, bb.minY(), bb.maxY()),
                    Mth.clamp(world.z, bb.minZ(), bb.maxZ()));
            final double range = near.distanceTo(world);
            if (range > reach) {
                continue;
            }

            // The push points from the event to the nearest box point. When the event sits on or
            // inside the box, that is near zero, so the box centre is tried, then straight up.
            Vec3 away = near.subtract(world);
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(
                        (bb.minX() + bb.maxX()) * 0.5 - world.x,
                        (bb.minY() + bb.maxY()) * 0.5 - world.y,
                        (bb.minZ() + bb.maxZ()) * 0.5 - world.z);
            }
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(0.0, 1.0, 0.0);
            }
            // Falloff is linear: impulse 100, reach 8 and range 2 give 75. Unlike give, this is
            // not scaled by mass, so heavier bodies move less.
            final double kick = impulse * (1.0 - range / reach);

            final Pose3dc pose = ship.logicalPose();
            // The impulse lands at the nearest point rather than the centre, so off-centre hits
            // also spin the body.
            RigidBodyHandle.of(ship).applyImpulseAtPoint(
                    /* plot point */ pose.transformPositionInverse(near),
                    /* plot normal */ pose.transformNormalInverse(away.normalize().scale(kick)));
        }
    }
}
