package com.welnorex.divinity.entity.behemoth;

/**
 * Carrying the rider on the body.
 *
 * <p>Each tick the rider is first moved along with the bone they last stood
 * on, then pushed out of the body and, on a walkable surface, anchored to the
 * bone beneath them.</p>
 */
public final class BehemothRide {

    /** Longest carry step applied in one tick, in world units; larger jumps
     * are dropped rather than teleporting the rider. */
    private static final double MAX_CARRY = 8.0;
    /** Depth of the probe below the rider's feet, in world units, used when
     * the rider's box does not touch the body. */
    private static final double BEARING = 0.3;

    private final BehemothBody.Contact contact = new BehemothBody.Contact();
    private final float[] local = new float[3];
    private final float[] point = new float[3];
    private int bone = -1;
    private double feetX, feetY, feetZ;

    /** Forget the anchored bone. */
    public void forget() {
        bone = -1;
    }

    /** True while the rider is anchored to a bone. */
    public boolean carried() {
        return bone >= 0;
    }

    /**
     * One tick: carry the rider with their bone, then settle against the body.
     * Velocity into the surface is removed, and surfaces facing up enough
     * make the rider stand. Returns whether the body touched or holds the
     * rider.
     */
    public boolean tick(BehemothBody body,
                        double bx, double by, double bz, double cos, double sin,
                        double scale, Rider rider) {
        if (!body.ready()) {
            bone = -1;
            return false;
        }
        // Carry the rider along with the bone they stood on.
        if (bone >= 0) {
            body.fromBone(bone, local[0], local[1], local[2], point);
            double mx = worldX(point, bx, cos, sin, scale) - feetX;
            double my = by + point[1] * scale - feetY;
            double mz = worldZ(point, bz, cos, sin, scale) - feetZ;
            // Compared squared, so carry steps of 8 world units or more are skipped and the rider
            // is not teleported.
            if (mx * mx + my * my + mz * mz < MAX_CARRY * MAX_CARRY) {
                rider.move(mx, my, mz);
            }
            bone = -1;
        }

        // World -> body space, at the rider's mid height.
        double hx = rider.x() - bx;
        double hy = rider.y() + rider.height() * 0.5 - by;
        double hz = rider.z() - bz;
        // This is a yaw rotation into body space, divided by scale; worldX and worldZ apply the
        // inverse.
        float cx = (float) ((hx * cos - hz * sin) / scale);
        float cy = (float) (hy / scale);
        float cz = (float) ((hx * sin + hz * cos) / scale);
        // Half-extents of the rider's box in body space; the horizontal extent
        // grows with the yaw so the rotated box stays covered.
        float spread = (float) ((Math.abs(cos) + Math.abs(sin)) / scale);
        // At 45 degrees of yaw the factor is about 1.414 / scale, enough to cover the rotated
        // footprint.
        float ex = (float) (rider.width() * 0.5) * spread;
        // The step-up passed to push is at least 0.6 world units.
        float ey = (float) (rider.height() * 0.5 / scale);
        // Resolve the rider's box against the body, with their step-up height.
        body.push(cx, cy, cz, ex, ey, ex, (float) (Math.max(0.6f, rider.stepUp()) / scale),
                rider.onBlocks(), contact);

        // Not touching: probe a thin slab under the feet for a surface to
        // stand on.
        if (!contact.touched) {
            float depth = (float) (BEARING / scale);
            // The slab's centre sits half a depth under the feet with half-height half a depth, so
            // it spans from the feet down to BEARING below.
            body.push(cx, cy - ey - depth * 0.5f, cz, ex, depth * 0.5f, ex, contact);
            // Both paths use 0.55 as the floor threshold: normals whose up part exceeds it, within
            // about 57 degrees of level, count as ground.
            if (!contact.touched || contact.ny <= 0.55f) {
                return false;
            }
            rider.stand();
            remember(body, bx, by, bz, cos, sin, scale, rider);
            return true;
        }

        // Push the rider out along the contact, in world space.
        double px = (contact.x * cos + contact.z * sin) * scale;
        double py = contact.y * scale;
        double pz = (-contact.x * sin + contact.z * cos) * scale;
        rider.move(px, py, pz);

        double nx = contact.nx * cos + contact.nz * sin;
        double ny = contact.ny;
        double nz = -contact.nx * sin + contact.nz * cos;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate normal is treated as straight up.
        if (nl < 1e-6) {
            nx = 0;
            ny = 1;
            nz = 0;
            nl = 1;
        }
        nx /= nl;
        ny /= nl;
        nz /= nl;

        double vx = rider.vx();
        double vy = rider.vy();
        double vz = rider.vz();
        double into = vx * nx + vy * ny + vz * nz;
        // Only velocity into the surface is removed; sliding and separating motion is kept.
        if (into < 0) {
            vx -= nx * into;
            vy -= ny * into;
            vz -= nz * into;
        }
        if (ny > 0.55) {
            if (vy < 0) {
                vy = 0;
            }
            rider.stand();
            remember(body, bx, by, bz, cos, sin, scale, rider);
        } else {
            rider.bump();
        }
        rider.setVelocity(vx, vy, vz);
        return true;
    }

    /** Anchor the rider's feet to the contact bone, so the next tick can
     * carry them with it. */
    private void remember(BehemothBody body, double bx, double by, double bz,
                          double cos, double sin, double scale, Rider rider) {
        // This is the position after this tick's push, so next tick's carry starts from where the
        // rider was left.
        double fx = rider.x() - bx;
        double fy = rider.y() - by;
        double fz = rider.z() - bz;
        body.toBone(contact.bone,
                (float) ((fx * cos - fz * sin) / scale),
                (float) (fy / scale),
                (float) ((fx * sin + fz * cos) / scale),
                local);
        bone = contact.bone;
        feetX = rider.x();
        feetY = rider.y();
        feetZ = rider.z();
    }

    private static double worldX(float[] p, double bx, double cos, double sin, double scale) {
        return bx + (p[0] * cos + p[2] * sin) * scale;
    }

    private static double worldZ(float[] p, double bz, double cos, double sin, double scale) {
        return bz + (-p[0] * sin + p[2] * cos) * scale;
    }

    /** The rider's physical state as the surface code needs it. */
    public interface Rider {
        double x();

        double y();

        double z();

        double width();

        double height();

        /** Whether the rider is standing on blocks. */
        boolean onBlocks();

        /** The rider's step-up height in world units. */
        float stepUp();

        void move(double dx, double dy, double dz);

        double vx();

        double vy();

        double vz();

        void setVelocity(double vx, double vy, double vz);

        void stand();

        void bump();
    }
}
