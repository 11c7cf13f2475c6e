package com.welnorex.divinity.worldgen.build;

import com.welnorex.divinity.block.stele.SteleScene;

/**
 * A clipping wrapper around a {@link Canvas}: coordinates are absolute, writes outside the canvas bounds are silently
 * dropped, and randomness is a deterministic hash of position under the draft's seed.
 */
public final class Draft {

    /**
     * Cached inclusive canvas bounds; every clip test uses them.
     */
    public final Canvas canvas;
    public final long seed;
    public final int x0;
    public final int y0;
    public final int z0;
    public final int x1;
    public final int y1;
    public final int z1;

    public Draft(Canvas canvas, long seed) {
        this.canvas = canvas;
        this.seed = seed;
        this.x0 = canvas.minX();
        this.y0 = canvas.minY();
        this.z0 = canvas.minZ();
        this.x1 = canvas.maxX();
        this.y1 = canvas.maxY();
        this.z1 = canvas.maxZ();
    }

    /** splitmix64 finalizer. */
    public static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }

    /** A deterministic 64-bit hash of (a, b, c) under this draft's seed. */
    public long hash(long a, long b, long c) {
        long h = seed;
        // Each coordinate has its own odd multiplier and mix round, so (1,2,3) and (3,2,1) hash
        // differently. Equal inputs under an equal seed always give equal results, whatever the
        // call order.
        h = mix(h ^ (a * -7046029254386353131L));
        h = mix(h + (b * -4417276706812531889L));
        h = mix(h + (c * 1609587929392839161L));
        return h;
    }

    /** A deterministic double in [0, 1). */
    public double unit(long a, long b, long c) {
        // Keeps the top 53 bits and scales by 2^-53. The largest result is (2^53 - 1) * 2^-53,
        // which is below 1.
        return (hash(a, b, c) >>> 11) * 0x1.0p-53;
    }

    /** A deterministic int in [0, bound). */
    public int pick(long a, long b, long c, int bound) {
        // floorMod keeps the result in [0, bound) even for a negative hash. A bound of 0 throws
        // ArithmeticException.
        return (int) Math.floorMod(hash(a, b, c), (long) bound);
    }

    public boolean inside(int x, int y, int z) {
        return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
    }

    /** Does the box [ax..bx] x [az..bz] (any y) touch this draft's column range? */
    public boolean touches(int ax, int az, int bx, int bz) {
        // Corners may be given in either order.
        return Math.max(ax, bx) >= x0 && Math.min(ax, bx) <= x1
                && Math.max(az, bz) >= z0 && Math.min(az, bz) <= z1;
    }

    /** Does the disc of radius r around (cx, cz) touch this draft's column range? */
    public boolean touchesDisc(int cx, int cz, double r) {
        // Pads by the same ceil(r) + 1 that ring scans. For example, r = 2.5 gives 4.
        int ri = (int) Math.ceil(r) + 1;
        return touches(cx - ri, cz - ri, cx + ri, cz + ri);
    }

    /** Clipped write; material -1 writes nothing. */
    public void set(int x, int y, int z, int mat) {
        // -1 means leave the cell unchanged.
        if (mat == Mat.KEEP || !inside(x, y, z)) {
            return;
        }
        canvas.put(x, y, z, mat);
    }

    /** Clipped solidity query: false outside the canvas bounds. */
    public boolean solid(int x, int y, int z) {
        return inside(x, y, z) && canvas.solid(x, y, z);
    }

    /** Fills the clipped box with {@code mat}; material -1 writes nothing. */
    public void fill(int ax, int ay, int az, int bx, int by, int bz, int mat) {
        if (mat == Mat.KEEP) {
            return;
        }
        // Corners are normalised and then clamped. A box wholly outside the canvas leaves lx > hx,
        // so the loops run zero times.
        int lx = Math.max(Math.min(ax, bx), x0);
        int hx = Math.min(Math.max(ax, bx), x1);
        int ly = Math.max(Math.min(ay, by), y0);
        int hy = Math.min(Math.max(ay, by), y1);
        int lz = Math.max(Math.min(az, bz), z0);
        int hz = Math.min(Math.max(az, bz), z1);
        for (int x = lx; x <= hx; x++) {
            for (int z = lz; z <= hz; z++) {
                for (int y = ly; y <= hy; y++) {
                    canvas.put(x, y, z, mat);
                }
            }
        }
    }

    /** Sets every solid cell of the clipped box to air. */
    public void clear(int ax, int ay, int az, int bx, int by, int bz) {
        int lx = Math.max(Math.min(ax, bx), x0);
        int hx = Math.min(Math.max(ax, bx), x1);
        int ly = Math.max(Math.min(ay, by), y0);
        int hy = Math.min(Math.max(ay, by), y1);
        int lz = Math.max(Math.min(az, bz), z0);
        int hz = Math.min(Math.max(az, bz), z1);
        for (int x = lx; x <= hx; x++) {
            for (int z = lz; z <= hz; z++) {
                for (int y = ly; y <= hy; y++) {
                    // Non-solid cells keep whatever they hold.
                    if (canvas.solid(x, y, z)) {
                        canvas.put(x, y, z, Mat.AIR);
                    }
                }
            }
        }
    }

    /** Column drop from (y) down to (y - depth), stopping at the first solid block. */
    public void fillDown(int x, int y, int z, int depth, int mat) {
        // Only the x/z column is checked here; y is clamped in the loop.
        if (x < x0 || x > x1 || z < z0 || z > z1) {
            return;
        }
        int top = Math.min(y, y1);
        // Covers y down to y - depth inclusive: y = 10 and depth = 3 touch 10..7. Cells above y1
        // are skipped without a solidity check.
        for (int yy = top; yy >= Math.max(y - depth, y0); yy--) {
            if (canvas.solid(x, yy, z)) {
                return; // a solid block ends the drop
            }
            canvas.put(x, yy, z, mat);
        }
    }

    /** The four side walls of an open box (floor and roof left to the caller). */
    public void walls(int ax, int ay, int az, int bx, int by, int bz, int mat) {
        // Corner columns are written twice, with the same material.
        fill(ax, ay, az, bx, by, az, mat);
        fill(ax, ay, bz, bx, by, bz, mat);
        fill(ax, ay, az, ax, by, bz, mat);
        fill(bx, ay, az, bx, by, bz, mat);
    }

    /** True if offset (dx, dz) satisfies dx² + dz² < (r + 0.5)². */
    public static boolean inRadius(int dx, int dz, double r) {
        // The 0.5 margin measures to cell centres. For r = 1 the limit is 2.25: (1,0) is in,
        // (1,1), at 2, is in, (2,0) is out.
        return dx * dx + dz * dz < (r + 0.5) * (r + 0.5);
    }

    /**
     * A ring from y {@code ay} to {@code by}: cells with (rIn - 0.5)² <= d² < (rOut + 0.5)² get {@code mat}; with
     * rIn <= 0 the ring is a full disc.
     */
    public void ring(int cx, int ay, int by, int cz, double rIn, double rOut, int mat) {
        if (mat == Mat.KEEP) {
            return;
        }
        // One cell beyond ceil(rOut) covers the rOut + 0.5 edge.
        int r = (int) Math.ceil(rOut) + 1;
        int lx = Math.max(cx - r, x0);
        int hx = Math.min(cx + r, x1);
        int lz = Math.max(cz - r, z0);
        int hz = Math.min(cz + r, z1);
        int ly = Math.max(Math.min(ay, by), y0);
        int hy = Math.min(Math.max(ay, by), y1);
        if (lx > hx || lz > hz || ly > hy) {
            return;
        }
        double hiSq = (rOut + 0.5) * (rOut + 0.5);
        // -1 keeps d2 = 0, the centre, inside a full disc. For rIn = 2 and rOut = 3, loSq = 2.25
        // and hiSq = 12.25, so d2 values 4, 5, 8, 9 and 10 are filled.
        double loSq = rIn <= 0.0 ? -1.0 : (rIn - 0.5) * (rIn - 0.5);
        for (int x = lx; x <= hx; x++) {
            for (int z = lz; z <= hz; z++) {
                int dx = x - cx;
                int dz = z - cz;
                int d2 = dx * dx + dz * dz;
                if (d2 < hiSq && d2 >= loSq) {
                    for (int y = ly; y <= hy; y++) {
                        canvas.put(x, y, z, mat);
                    }
                }
            }
        }
    }

    /** A solid disc of radius r. */
    public void disc(int cx, int y, int cz, double r, int mat) {
        ring(cx, y, y, cz, 0.0, r, mat);
    }

    /**
     * A stele board of the scene's size: columns run counter-clockwise of {@code facing}, rows run up; the scene id
     * goes on the bottom-left tile only.
     */
    public void stele(int x, int y, int z, int facing, SteleScene scene) {
        int right = Dir.counterClockwise(facing);
        for (int i = 0; i < scene.size.width; i++) {
            for (int j = 0; j < scene.size.height; j++) {
                int sx = x + Dir.DX[right] * i;
                int sz = z + Dir.DZ[right] * i;
                if (!inside(sx, y + j, sz)) {
                    continue;
                }
                // If the anchor tile falls outside this draft, no id is sent from it; the chunk
                // that holds the anchor sends it. Bottom-row tiles get disc = true.
                canvas.stele(sx, y + j, sz, facing, (i == 0 && j == 0) ? scene.id : null, j == 0);
            }
        }
    }

    public void chest(int x, int y, int z, int facing, String loot) {
        if (inside(x, y, z)) {
            canvas.chest(x, y, z, facing, Canvas.CHEST_SINGLE, loot);
        }
    }

    public void doubleChest(int x, int y, int z, int facing, String lootLeft, String lootRight) {
        int side = Dir.clockwise(facing);
        int rx = x + Dir.DX[side];
        int rz = z + Dir.DZ[side];
        // Each half is clipped on its own, so each chunk writes only the half it contains.
        if (inside(x, y, z)) {
            canvas.chest(x, y, z, facing, Canvas.CHEST_LEFT, lootLeft);
        }
        if (inside(rx, y, rz)) {
            canvas.chest(rx, y, rz, facing, Canvas.CHEST_RIGHT, lootRight);
        }
    }

    public void spawner(int x, int y, int z, String entity, int count, int range, int maxNearby,
            int minDelay, int maxDelay) {
        if (inside(x, y, z)) {
            canvas.spawner(x, y, z, entity, count, range, maxNearby, minDelay, maxDelay);
        }
    }

    /** The clip is on the block cell containing the mob's position. */
    public void mob(String entity, double x, double y, double z, float yaw, int flags) {
        // floor, not a cast, so x = -0.5 falls in cell -1.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        if (inside(bx, by, bz)) {
            canvas.mob(entity, x, y, z, yaw, flags);
        }
    }

    public void door(int x, int y, int z, int facing, boolean rightHinge) {
        // Both door cells must be inside, or this draft places no door.
        if (inside(x, y, z) && inside(x, y + 1, z)) {
            canvas.door(x, y, z, facing, rightHinge);
        }
    }
}
