package com.welnorex.divinity.entity.colossus;

/**
 * Inverse-kinematics helpers: turns directions and target points into {@link ColossusRig} angles,
 * plus the easing and keyframe helpers used to animate them.
 */
public final class ColossusPoser {
    private ColossusPoser() {}

    /**
     * Eases {@code part}'s long (Y) axis towards the model-space direction {@code (dx, dy, dz)} by
     * {@code smooth} in [0,1], while its roll decays towards zero.
     */
    public static void aim(ColossusRig rig, int part, float dx, float dy, float dz, float smooth) {
        int parent = rig.shape.parts().get(part).parent;
        // For a root part the direction is used as given, so callers should pass a unit vector,
        // because acos below reads ty as a cosine.
        float tx = dx, ty = dy, tz = dz;
        if (parent >= 0) {
            // The part's angles are relative to its parent. Multiplying by the transpose of the
            // parent's 3x3 undoes its rotation, and normalising afterwards removes any scale it
            // carries.
            float[] pm = rig.matrix(parent);
            float wx = pm[0] * dx + pm[4] * dy + pm[8] * dz;
            float wy = pm[1] * dx + pm[5] * dy + pm[9] * dz;
            float wz = pm[2] * dx + pm[6] * dy + pm[10] * dz;
            tx = wx; ty = wy; tz = wz;
            float len = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
            if (len > 1.0e-6f) { tx = wx / len; ty = wy / len; tz = wz / len; }
        }
        // The pitch brings the long axis around to the goal; the length of the part runs along Y.
        float wantX = -(float) Math.acos(clamp(ty, -1f, 1f));
        // Yaw towards the horizontal heading of the goal.
        float wantY = (float) Math.atan2(-tx, -tz);
        // Nearly straight along the axis the yaw is undefined, so keep the current one.
        if (Math.abs(wantX) < 1.0e-3f) wantY = rig.yRot[part];
        rig.xRot[part] = lerpAngle(rig.xRot[part], wantX, smooth);
        rig.yRot[part] = lerpAngle(rig.yRot[part], wantY, smooth);
        // Roll fades geometrically: with smooth 0.25 each call keeps 75% of it.
        rig.zRot[part] = rig.zRot[part] * (1.0f - smooth);
    }

    /**
     * Rotates {@code part}'s Y axis the shortest way onto the model-space direction
     * {@code (tx, ty, tz)}, taken in the parent's frame, scaled by {@code smooth} and capped at
     * 3 radians. A degenerate axis or angle resets the part's rotation to zero.
     */
    public static void hang(ColossusRig rig, int part, float tx, float ty, float tz, float smooth) {
        int parent = rig.shape.parts().get(part).parent;
        float nx = tx, ny = ty, nz = tz;
        if (parent >= 0) {
            float[] pm = rig.matrix(parent);
            float wx = pm[0] * tx + pm[4] * ty + pm[8] * tz;
            float wy = pm[1] * tx + pm[5] * ty + pm[9] * tz;
            float wz = pm[2] * tx + pm[6] * ty + pm[10] * tz;
            nx = wx; ny = wy; nz = wz;
        }
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length target leaves the pose untouched, unlike the degenerate cases below, which
        // reset it.
        if (len < 1.0e-6f) return;
        nx /= len; ny /= len; nz /= len;
        // Angle between the part's Y axis and the target; the rotation axis is their cross product.
        float angle = (float) Math.acos(clamp(ny, -1f, 1f));
        // Even a nearly opposite target turns the part at most 3 radians, just short of pi; smooth
        // 0.5 then halves that.
        angle = Math.min(angle, 3.0f) * clamp(smooth, 0f, 1f);
        // Y x n = (nz, 0, -nx), so the rotation axis always lies in the XZ plane.
        float rx = nz, rz = -nx;
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        // A target straight along +Y or -Y has no defined axis; it ends in the zero rotation, as
        // does a vanishing angle.
        if (rl < 1.0e-6f || angle < 1.0e-6f) {
            rig.xRot[part] = 0f; rig.yRot[part] = 0f; rig.zRot[part] = 0f;
            return;
        }
        rx /= rl; rz /= rl;
        euler(rx, 0f, rz, angle, rig, part);
    }

    /**
     * Writes {@code part}'s rotation as Euler angles from a unit axis and an angle, decomposed to
     * match the rig's {@code Rz · Ry · Rx} order.
     */
    public static void euler(float ax, float ay, float az, float angle, ColossusRig rig, int part) {
        // Rodrigues' formula; only the five entries the decomposition reads are built.
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1f - c;
        float r00 = c + ax * ax * t, r10 = ay * ax * t + az * s, r20 = az * ax * t - ay * s;
        float r21 = az * ay * t + ax * s, r22 = c + az * az * t;
        // For Rz·Ry·Rx, r20 = -sin(yRot), r21/r22 give xRot and r10/r00 give zRot. At yRot of
        // ±pi/2 both pairs shrink towards zero and xRot and zRot become ill-defined.
        float yr = (float) Math.asin(clamp(-r20, -1f, 1f));
        rig.xRot[part] = (float) Math.atan2(r21, r22);
        rig.yRot[part] = yr;
        rig.zRot[part] = (float) Math.atan2(r10, r00);
    }

    /**
     * Two-bone IK: aims {@code upper} and {@code lower} (lengths {@code a}/{@code b}) so the chain
     * ends at the model-space point {@code target}, bending the joint towards the pole direction
     * {@code (ox, oy, oz)}. {@code into} is scratch space; the rig is solved after each bone.
     */
    public static void reach(ColossusRig rig, int upper, int lower, float a, float b, float[] target,
            float ox, float oy, float oz, float smooth, float[] into) {
        // into must be a different array from target, because it is overwritten before target is
        // read.
        rig.point(upper, 0f, 0f, 0f, into);
        float ux = target[0] - into[0], uy = target[1] - into[1], uz = target[2] - into[2];
        float d = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // A target at the joint itself gives no direction, so the chain is left alone.
        if (d < 1.0e-3f) return;
        ux /= d; uy /= d; uz /= d;
        // At or beyond full reach, less 0.05, the upper bone points straight at the target and the
        // chain stays unbent.
        if (d < a + b - 0.05f) {
            // Law of cosines for the upper bone's angle off the target line, tilted towards the pole.
            float cosA = clamp((a * a + d * d - b * b) / (2f * a * d), -1f, 1f);
            // Example: a = b = 10 and d = 10 give cosA 0.5, so the upper bone sits 60 degrees off
            // the target line.
            float sinA = (float) Math.sqrt(1f - cosA * cosA);
            float ax = ox, ay = oy, az = oz;
            // Dropping the pole's component along the target line keeps the bend in the plane of
            // the target and the pole.
            float along = ax * ux + ay * uy + az * uz;
            ax -= along * ux; ay -= along * uy; az -= along * uz;
            float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            if (al < 1.0e-3f) { ax = 1f; ay = 0f; az = 0f; al = 1f; }
            // u and the pole remainder are orthonormal, so the result stays unit length.
            ux = cosA * ux + sinA * ax / al;
            uy = cosA * uy + sinA * ay / al;
            uz = cosA * uz + sinA * az / al;
        }
        aim(rig, upper, ux, uy, uz, smooth);
        // The lower bone's joint moves with the upper bone, so the rig is solved before the lower
        // bone is aimed at the target.
        rig.solve();
        rig.point(lower, 0f, 0f, 0f, into);
        ux = target[0] - into[0]; uy = target[1] - into[1]; uz = target[2] - into[2];
        d = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // With smooth below 1 both bones only ease towards the solution, so reaching the target
        // takes several calls.
        if (d > 1.0e-3f) aim(rig, lower, ux / d, uy / d, uz / d, smooth);
        rig.solve();
    }

    /**
     * Samples a keyframe curve given as alternating time/value pairs, easing between keys with
     * smoothstep.
     */
    public static float key(float t, float... kv) {
        // kv must hold an even number of values with ascending times. Before the first key the
        // first value holds; after the last key the last value holds.
        if (t <= kv[0]) return kv[1];
        for (int i = 2; i < kv.length; i += 2) {
            if (t <= kv[i]) {
                float t0 = kv[i - 2], t1 = kv[i];
                // Two keys at the same time jump to the later value instead of dividing by zero.
                // Example: key(0.25f, 0,0, 1,10) eases f from 0.25 to 0.15625 and returns 1.5625.
                float f = t1 <= t0 ? 1f : (t - t0) / (t1 - t0);
                f = smooth(f);
                return lerp(kv[i - 1], kv[i + 1], f);
            }
        }
        return kv[kv.length - 1];
    }

    public static float smooth(float f) {
        f = Math.max(0f, Math.min(1f, f));
        // 3f² - 2f³ has zero slope at both ends; smooth(0.5) = 0.5.
        return f * f * (3f - 2f * f);
    }

    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Writes the unit of ({@code x}, {@code y}, {@code z}) into {@code out}, or +Y if it is near zero. */
    public static void norm(float x, float y, float z, float[] out) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        if (l < 1.0e-6f) { out[0] = 0f; out[1] = 1f; out[2] = 0f; return; }
        out[0] = x / l; out[1] = y / l; out[2] = z / l;
    }

    /** Shortest-arc interpolation, so a rotation never unwinds through the long way round. */
    public static float lerpAngle(float from, float to, float t) {
        // Example: going from 3.0 to -3.0, the raw difference -6.0 wraps to about +0.28, so the
        // path crosses pi rather than zero.
        float d = to - from;
        while (d > Math.PI) d -= (float) (Math.PI * 2);
        while (d < -Math.PI) d += (float) (Math.PI * 2);
        return from + d * t;
    }
}
