package com.welnorex.divinity.compat.sable;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Reaches Sable's companion API by reflection so positions can follow its ships. Without
 * Sable, or once its API stops answering, every conversion returns its input unchanged.
 */
public final class SableCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Sable classes looked up by name.
    private static final String COMPANION = "dev.ryanhcode.sable.companion.SableCompanion";
    private static final String ACCESS = "dev.ryanhcode.sable.companion.SubLevelAccess";
    private static final String CLIENT_ACCESS = "dev.ryanhcode.sable.companion.ClientSubLevelAccess";
    private static final String POSE = "dev.ryanhcode.sable.companion.math.Pose3dc";

    /**
     * looked is set in finally, so a failed lookup is never retried. available can later drop to
     * false through broken().
     */
    private static volatile boolean looked;
    private static volatile boolean available;

    private static Object companion;
    private static MethodHandle containing;
    private static MethodHandle containingClient;
    private static MethodHandle logicalPose;
    private static MethodHandle renderPose;
    private static MethodHandle toWorld;
    private static MethodHandle toPlot;
    /** Whether ships can be pushed; tracked separately from the pose lookups. */
    private static Boolean kinetics;

    private SableCompat() {
    }

    /** Whether Sable's API was found and still answers. */
    public static boolean present() {
        // Reads without the lock; look() checks looked again under it.
        if (!looked) {
            look();
        }
        return available;
    }

    private static synchronized void look() {
        if (looked) {
            return;
        }
        try {
            // Reflection runs only when "sable" or "sablecompanion" is loaded. Either id is enough
            // for the pose lookups.
            if (ModList.get() == null
                    || (!ModList.get().isLoaded("sable") && !ModList.get().isLoaded("sablecompanion"))) {
                return;
            }
            ClassLoader loader = SableCompat.class.getClassLoader();
            Class<?> companionType = Class.forName(COMPANION, true, loader);
            Class<?> access = Class.forName(ACCESS, true, loader);
            Class<?> clientAccess = Class.forName(CLIENT_ACCESS, true, loader);
            Class<?> pose = Class.forName(POSE, true, loader);
            // publicLookup finds only public members. A renamed or re-typed method throws here and
            // is caught below.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            companion = companionType.getField("INSTANCE").get(null);
            containing = lookup.findVirtual(companionType, "getContaining",
                    MethodType.methodType(access, Level.class, Position.class));
            containingClient = lookup.findVirtual(companionType, "getContainingClient",
                    MethodType.methodType(clientAccess, Position.class));
            logicalPose = lookup.findVirtual(access, "logicalPose", MethodType.methodType(pose));
            renderPose = lookup.findVirtual(clientAccess, "renderPose", MethodType.methodType(pose, float.class));
            toWorld = lookup.findVirtual(pose, "transformPosition", MethodType.methodType(Vec3.class, Vec3.class));
            toPlot = lookup.findVirtual(pose, "transformPositionInverse", MethodType.methodType(Vec3.class, Vec3.class));
            available = companion != null;
            if (available) {
                LOGGER.info("Divinity: Sable found, the mod's blocks follow its ships");
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            available = false;
            LOGGER.warn("Divinity: Sable is there but its library could not be reached; its ships are not followed", e);
        } finally {
            looked = true;
        }
    }

    /** Sable's API failed at call time: stop using it, warning once. */
    private static void broken(Throwable e) {
        // Only the first failure is logged. After it, present() is false and every conversion
        // returns its input.
        if (available) {
            available = false;
            LOGGER.warn("Divinity: Sable's library changed; its ships are no longer followed", e);
        }
    }

    /** The logical pose of the ship containing a position, or null off any ship. */
    private static Object pose(Level level, Position at) throws Throwable {
        // The handle is called with invoke, not invokeExact, so arguments are adapted to the
        // declared types. The Throwable goes to the public callers, which pass it to broken().
        Object sub = containing.invoke(companion, level, at);
        return sub == null ? null : logicalPose.invoke(sub);
    }

    /** The pose the ship is at on {@code level}'s side: logical on the server, rendered on the client. */
    private static Object drawnPose(Level level, Position at, float partialTick) throws Throwable {
        // The server only has the logical pose. The client uses the rendered pose interpolated at
        // partialTick.
        if (!level.isClientSide()) return pose(level, at);
        Object sub = containingClient.invoke(companion, at);
        return sub == null ? null : renderPose.invoke(sub, partialTick);
    }

    /** Whether the block position lies inside a ship. */
    public static boolean onShip(Level level, BlockPos pos) {
        if (level == null || !present()) return false;
        try {
            // The position tested is the centre of the block.
            return containing.invoke(companion, level, (Position) Vec3.atCenterOf(pos)) != null;
        } catch (Throwable t) {
            broken(t);
            return false;
        }
    }

    /** Carries a point on a ship to its world position; returns it untouched off any ship. */
    public static Vec3 toWorld(Level level, Vec3 at) {
        if (level == null || !present()) return at;
        try {
            Object pose = pose(level, at);
            return pose == null ? at : (Vec3) toWorld.invoke(pose, at);
        } catch (Throwable t) {
            broken(t);
            return at;
        }
    }

    /** Carries {@code point} by the pose of the ship containing {@code anchor}. */
    public static Vec3 toWorld(Level level, Vec3 anchor, Vec3 point) {
        // The ship is found from anchor, not from point, so a point outside the ship's blocks is
        // still carried by that ship's pose.
        if (level == null || !present()) return point;
        try {
            Object pose = pose(level, anchor);
            return pose == null ? point : (Vec3) toWorld.invoke(pose, point);
        } catch (Throwable t) {
            broken(t);
            return point;
        }
    }

    /** As {@link #toWorld(Level,Vec3,Vec3)}, using the rendered pose on the client. */
    public static Vec3 toWorldDrawn(Level level, Vec3 anchor, Vec3 point, float partialTick) {
        if (level == null || !present()) return point;
        try {
            Object pose = drawnPose(level, anchor, partialTick);
            return pose == null ? point : (Vec3) toWorld.invoke(pose, point);
        } catch (Throwable t) {
            broken(t);
            return point;
        }
    }

    /** As {@link #toWorld(Level,Vec3)}, using the rendered pose on the client. */
    public static Vec3 toWorldDrawn(Level level, Vec3 at, float partialTick) {
        if (level == null || !present()) return at;
        try {
            Object pose = drawnPose(level, at, partialTick);
            return pose == null ? at : (Vec3) toWorld.invoke(pose, at);
        } catch (Throwable t) {
            broken(t);
            return at;
        }
    }

    /** The inverse: carries a world point into the ship containing {@code anchor}. */
    public static Vec3 toPlot(Level level, Vec3 anchor, Vec3 point) {
        if (level == null || !present()) return point;
        try {
            Object pose = pose(level, anchor);
            return pose == null ? point : (Vec3) toPlot.invoke(pose, point);
        } catch (Throwable t) {
            broken(t);
            return point;
        }
    }

    /** As {@link #toPlot(Level,Vec3,Vec3)}, using the rendered pose on the client. */
    public static Vec3 toPlotDrawn(Level level, Vec3 anchor, Vec3 point, float partialTick) {
        if (level == null || !present()) return point;
        try {
            Object pose = drawnPose(level, anchor, partialTick);
            return pose == null ? point : (Vec3) toPlot.invoke(pose, point);
        } catch (Throwable t) {
            broken(t);
            return point;
        }
    }

    /**
     * {@code level.clip}, with a hit on a ship moved to its world position.
     * Off any ship this is {@code level.clip} exactly.
     */
    public static BlockHitResult clip(Level level, ClipContext context) {
        BlockHitResult hit = level.clip(context);
        // A miss, or a level without Sable, comes back as it is.
        if (hit.getType() == HitResult.Type.MISS || !present()) return hit;
        Vec3 at = toWorld(level, hit.getLocation());
        // A reference comparison: toWorld returns the very same object when off a ship, so an
        // unchanged hit is returned as is. Only the location moves; block position, face and
        // inside flag stay those of the ship-side hit.
        return at == hit.getLocation() ? hit
                : new BlockHitResult(at, hit.getDirection(), hit.getBlockPos(), hit.isInside());
    }

    /** Whether ships can be pushed: Sable itself is loaded and has not failed. */
    private static boolean kinetics() {
        // Decided once and cached, including a false result when ModList is not yet available. It
        // needs "sable" itself; "sablecompanion" alone is not enough.
        if (kinetics == null) {
            kinetics = ModList.get() != null && ModList.get().isLoaded("sable");
        }
        return kinetics;
    }

    private static void kineticsBroken(Throwable e) {
        // Logs only the first failure; a still-undecided null is left alone.
        if (Boolean.TRUE.equals(kinetics)) {
            kinetics = false;
            LOGGER.warn("Divinity: Sable's ships can no longer be pushed (its API changed?)", e);
        }
    }

    /** Pushes the ship containing {@code anchor} with an impulse at a point. Server side only. */
    public static void pushShip(Level level, Vec3 anchor, Vec3 plotPoint, Vec3 impulse) {
        if (level == null || level.isClientSide()) return;
        // SableKinetics is reached only past this check, so without Sable it is never touched.
        if (kinetics()) {
            try {
                SableKinetics.push(level, anchor, plotPoint, impulse);
            } catch (LinkageError | RuntimeException e) {
                kineticsBroken(e);
            }
        }
    }

    /** Blasts the ships within a radius of a point. Server side only. */
    public static void blastShips(Level level, Vec3 centre, double radius, double impulse,
                                  @Nullable Entity source,
                                  @Nullable Vec3 home) {
        // A radius or impulse of zero or less does nothing.
        if (level == null || level.isClientSide() || radius <= 0 || impulse <= 0) return;
        if (kinetics()) {
            try {
                SableKinetics.blast(level, centre, radius, impulse, source, home);
            } catch (LinkageError | RuntimeException e) {
                kineticsBroken(e);
            }
        }
    }

    /** Applies a force field to the ships within a radius. Server side only. */
    public static void fieldShips(Level level, Vec3 centre, double radius,
                                  double edge, double heart, double most,
                                  boolean inward) {
        // A radius of zero or less does nothing.
        if (level == null || level.isClientSide() || radius <= 0) return;
        if (kinetics()) {
            try {
                SableKinetics.field(level, centre, radius, edge, heart, most, inward);
            } catch (LinkageError | RuntimeException e) {
                kineticsBroken(e);
            }
        }
    }

    /** Applies an advancing front to the ships it reaches. Server side only. */
    public static void frontOnShips(Level level, Vec3 heart, double front, Set<UUID> carved, Set<UUID> thrown,
                                    @Nullable Predicate<Vec3> crater,
                                    @Nullable Consumer<List<BlockPos>> blow,
                                    BiFunction<Vec3, Double, Vec3> thrust) {
        // A front of zero or less does nothing.
        if (level == null || level.isClientSide() || front <= 0) return;
        if (kinetics()) {
            try {
                SableKinetics.front(level, heart, front, carved, thrown, crater, blow, thrust);
            } catch (LinkageError | RuntimeException e) {
                kineticsBroken(e);
            }
        }
    }

    /** Bursts the ships within a radius of a point. Server side only. */
    public static void burstShips(Level level, Vec3 centre, double radius, double near, double far) {
        // A radius of zero or less does nothing.
        if (level == null || level.isClientSide() || radius <= 0) return;
        if (kinetics()) {
            try {
                SableKinetics.burst(level, centre, radius, near, far);
            } catch (LinkageError | RuntimeException e) {
                kineticsBroken(e);
            }
        }
    }
}
