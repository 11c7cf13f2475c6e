package com.welnorex.divinity.annihilator;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Aim geometry for the Annihilator cannon's pod: the pivot and per-form model
 * measurements, and conversions between the pod's yaw and pitch, model space and
 * the block's facing.
 */
public final class CannonAim {
    private CannonAim() {}

    /** Pivot, in 0..16 model space. */
    public static final double PIVOT_X = 8.0;
    public static final double PIVOT_Y = 10.5;
    public static final double PIVOT_Z = 8.0;

    /** Number of forms the tables below hold. */
    public static final int FORMS = 5;

    /** Muzzle tip, model Z, by form. */
    private static final double[] MUZZLE_Z = { -9.1, -10.6, -11.7, -12.5, -13.1 };

    /** Emitter, model Z, by form. */
    private static final double[] EMITTER_Z = { -7.2, -8.7, -9.8, -10.6, -11.2 };

    private static final double[] HEAD = { 2.5, 2.7, 2.9, 3.1, 3.3 };

    /** Z planes of the three rings, by form. */
    private static final float[][] RING_Z = {
            { -0.4f, -2.4f, -4.4f }, { -0.8f, -3.0f, -5.2f }, { -1.6f, -4.0f, -6.4f },
            { -1.8f, -4.4f, -7.0f }, { -1.9f, -4.7f, -7.5f },
    };

    private static int index(int form) {
        // Forms 1..FORMS map to indices 0..FORMS-1; every per-form table must hold FORMS entries.
        return Mth.clamp(form, 1, FORMS) - 1;
    }

    public static double muzzleZ(int form) {
        return MUZZLE_Z[index(form)];
    }

    public static double emitterZ(int form) {
        return EMITTER_Z[index(form)];
    }

    public static double head(int form) {
        return HEAD[index(form)];
    }

    public static float[] ringZ(int form) {
        // Returns the table's own row, so callers must not write into it.
        return RING_Z[index(form)];
    }

    /** Pitch limits in degrees. */
    public static final float PITCH_MIN = -25.0f;
    public static final float PITCH_MAX = 80.0f;

    /** Degrees per tick the pod turns. */
    public static final float YAW_SPEED = 10.0f;
    public static final float PITCH_SPEED = 7.0f;

    public static final float REDSTONE_YAW = 0.4f;
    public static final float REDSTONE_PITCH = 0.2f;

    public static final float RETURN_PITCH = 3.0f;

    /** Unit direction for a yaw and pitch in degrees; yaw 0 and pitch 0 point toward -Z. */
    public static Vec3 localDir(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        // Yaw 90 gives (-1, 0, 0), pointing toward -X. Pitch 90 gives (0, 1, 0), pointing straight
        // up.
        return new Vec3(-Math.sin(y) * Math.cos(p), Math.sin(p), -Math.cos(y) * Math.cos(p));
    }

    /** Turns a model-space point (0..16) about the pivot and returns it block-relative (0..1). */
    public static Vec3 localPoint(float yaw, float pitch, double mx, double my, double mz) {
        // Pitch about X first, then yaw about Y
        double x = mx - PIVOT_X, y = my - PIVOT_Y, z = mz - PIVOT_Z;
        double p = Math.toRadians(pitch);
        double cp = Math.cos(p), sp = Math.sin(p);
        // Positive pitch lifts points ahead of the pivot: z = -1 at pitch 90 becomes y2 = 1. This
        // matches localDir, so the barrel follows the aim direction.
        double y2 = y * cp - z * sp, z2 = y * sp + z * cp;
        double w = Math.toRadians(yaw);
        double cw = Math.cos(w), sw = Math.sin(w);
        // Same sense as localDir: x = 0, z = -1 at yaw 90 becomes x2 = -1.
        double x2 = x * cw + z2 * sw, z3 = -x * sw + z2 * cw;
        // Moves back from the pivot and divides by 16 to get block-relative coordinates.
        return new Vec3((x2 + PIVOT_X) / 16.0, (y2 + PIVOT_Y) / 16.0, (z3 + PIVOT_Z) / 16.0);
    }

    /** Block-relative muzzle tip of {@code form} at the given aim. */
    public static Vec3 localMuzzle(int form, float yaw, float pitch) {
        // The muzzle sits on the pivot's own X and Y, so it lies on the line localDir draws
        // through the pivot.
        return localPoint(yaw, pitch, PIVOT_X, PIVOT_Y, muzzleZ(form));
    }

    // ------------------------------------------------------------------ geometry
    // A block-relative point is turned by the facing's rotation about the block centre.

    public static Vec3 toBlock(Direction face, Vec3 local) {
        // Recentred on the block centre so the facing's rotation keeps the block in place. Float
        // precision follows from the JOML vector.
        Vector3f v = new Vector3f((float) (local.x - 0.5), (float) (local.y - 0.5), (float) (local.z - 0.5));
        face.getRotation().transform(v);
        return new Vec3(v.x() + 0.5, v.y() + 0.5, v.z() + 0.5);
    }

    /** A local direction turned by the facing's rotation (no translation). */
    public static Vec3 dirToBlock(Direction face, Vec3 dir) {
        Vector3f v = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        face.getRotation().transform(v);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** The inverse of {@link #dirToBlock}. */
    public static Vec3 dirToLocal(Direction face, Vec3 dir) {
        // JOML's conjugate() works in place, so it runs on a copy. For a unit rotation, the
        // conjugate is its inverse.
        Quaternionf inverse = new Quaternionf(face.getRotation()).conjugate();
        Vector3f v = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        inverse.transform(v);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Yaw that points the pod toward {@code controlSide}. */
    public static float restYaw(Direction face, Direction controlSide) {
        Vec3 local = dirToLocal(face, Vec3.atLowerCornerOf(controlSide.getNormal()));
        return yawOf(local);
    }

    /** Yaw whose forward is the local direction - the inverse of {@link #localDir}. */
    public static float yawOf(Vec3 local) {
        // Y is ignored: (-1, 0, 0) gives atan2(1, 0) = 90, matching localDir. A straight up or
        // down direction has no meaningful yaw.
        return (float) Math.toDegrees(Math.atan2(-local.x, -local.z));
    }

    /** A yaw walked toward the target by at most {@code step} degrees, the short way round. */
    public static float approachYaw(float yaw, float target, float step) {
        // The difference is wrapped first: yaw 170 toward -170 gives d = 20, so the pod turns
        // through 180 rather than 340 degrees back.
        float d = Mth.wrapDegrees(target - yaw);
        return Mth.wrapDegrees(yaw + Mth.clamp(d, -step, step));
    }

    public static float approach(float value, float target, float step) {
        // No wrapping, so this suits pitch, not yaw. It never overshoots the target.
        return value + Mth.clamp(target - value, -step, step);
    }
}
