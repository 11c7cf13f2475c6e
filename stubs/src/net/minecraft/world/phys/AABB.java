// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/** An immutable axis-aligned box; behaves for real (the mod's geometry runs on it). */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public static AABB ofSize(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.x - xSize / 2.0, center.y - ySize / 2.0, center.z - zSize / 2.0,
                center.x + xSize / 2.0, center.y + ySize / 2.0, center.z + zSize / 2.0);
    }

    public double getXsize() {
        return this.maxX - this.minX;
    }

    public double getYsize() {
        return this.maxY - this.minY;
    }

    public double getZsize() {
        return this.maxZ - this.minZ;
    }

    /** Mean edge length. */
    public double getSize() {
        return (this.getXsize() + this.getYsize() + this.getZsize()) / 3.0;
    }

    public Vec3 getCenter() {
        return new Vec3((this.minX + this.maxX) * 0.5, (this.minY + this.maxY) * 0.5, (this.minZ + this.maxZ) * 0.5);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(this.minX - dx, this.minY - dy, this.minZ - dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    public AABB inflate(double amount) {
        return this.inflate(amount, amount, amount);
    }

    public AABB deflate(double dx, double dy, double dz) {
        return this.inflate(-dx, -dy, -dz);
    }

    public AABB deflate(double amount) {
        return this.inflate(-amount);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(this.minX + dx, this.minY + dy, this.minZ + dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    public AABB move(Vec3 offset) {
        return this.move(offset.x, offset.y, offset.z);
    }

    public AABB move(BlockPos offset) {
        return this.move(offset.getX(), offset.getY(), offset.getZ());
    }

    /** Stretches the box along a vector: the side the vector points to moves, the other stays. */
    public AABB expandTowards(double dx, double dy, double dz) {
        double x0 = this.minX, y0 = this.minY, z0 = this.minZ, x1 = this.maxX, y1 = this.maxY, z1 = this.maxZ;
        if (dx < 0.0) x0 += dx; else x1 += dx;
        if (dy < 0.0) y0 += dy; else y1 += dy;
        if (dz < 0.0) z0 += dz; else z1 += dz;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB expandTowards(Vec3 by) {
        return this.expandTowards(by.x, by.y, by.z);
    }

    /** The smallest box holding both. */
    public AABB minmax(AABB other) {
        return new AABB(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
                Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return this.minX < x2 && this.maxX > x1 && this.minY < y2 && this.maxY > y1 && this.minZ < z2 && this.maxZ > z1;
    }

    public boolean intersects(AABB other) {
        return this.intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean contains(double x, double y, double z) {
        return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY && z >= this.minZ && z < this.maxZ;
    }

    public boolean contains(Vec3 point) {
        return this.contains(point.x, point.y, point.z);
    }

    /** Squared distance from a point to the nearest point of the box (0 inside). */
    public double distanceToSqr(Vec3 point) {
        double dx = Math.max(Math.max(this.minX - point.x, point.x - this.maxX), 0.0);
        double dy = Math.max(Math.max(this.minY - point.y, point.y - this.maxY), 0.0);
        double dz = Math.max(Math.max(this.minZ - point.z, point.z - this.maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Where the segment from {@code from} to {@code to} first enters the box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] o = {from.x, from.y, from.z};
        double[] lo = {this.minX, this.minY, this.minZ};
        double[] hi = {this.maxX, this.maxY, this.maxZ};
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-12) {
                if (o[axis] < lo[axis] || o[axis] > hi[axis]) return Optional.empty();
                continue;
            }
            double t1 = (lo[axis] - o[axis]) / d[axis];
            double t2 = (hi[axis] - o[axis]) / d[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return Optional.empty();
        }
        if (enter <= 0.0 && this.contains(from)) return Optional.empty();
        return Optional.of(from.lerp(to, enter));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.minX, this.minX) == 0 && Double.compare(b.minY, this.minY) == 0
                && Double.compare(b.minZ, this.minZ) == 0 && Double.compare(b.maxX, this.maxX) == 0
                && Double.compare(b.maxY, this.maxY) == 0 && Double.compare(b.maxZ, this.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        // The hash values differ from Minecraft's, which starts from the first coordinate's hash
        // instead of 1; equal boxes still hash alike.
        return java.util.Arrays.hashCode(new double[] {this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ});
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
