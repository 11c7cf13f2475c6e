// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

/** An immutable 3D vector of doubles; behaves for real (the mod's geometry runs on it). */
public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f vector) {
        this(vector.x(), vector.y(), vector.z());
    }

    public static Vec3 atLowerCornerOf(Vec3i pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** Unit look vector for a pitch (xRot, degrees, positive looks down) and yaw (yRot, degrees, 0 faces +Z). */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Exact double trigonometry here; Minecraft goes through its float sine table, so results
        // differ slightly.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    @Override
    public double x() { return this.x; }
    @Override
    public double y() { return this.y; }
    @Override
    public double z() { return this.z; }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public Vec3 add(Vec3 other) {
        return this.add(other.x, other.y, other.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return this.add(-dx, -dy, -dz);
    }

    public Vec3 subtract(Vec3 other) {
        return this.subtract(other.x, other.y, other.z);
    }

    public Vec3 scale(double factor) {
        return this.multiply(factor, factor, factor);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(this.x * fx, this.y * fy, this.z * fz);
    }

    public Vec3 reverse() {
        return this.scale(-1.0);
    }

    public Vec3 normalize() {
        double length = this.length();
        return length < 1.0E-4 ? ZERO : new Vec3(this.x / length, this.y / length, this.z / length);
    }

    public double dot(Vec3 other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public Vec3 cross(Vec3 other) {
        return new Vec3(this.y * other.z - this.z * other.y,
                this.z * other.x - this.x * other.z,
                this.x * other.y - this.y * other.x);
    }

    public double lengthSqr() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public double length() {
        return Math.sqrt(this.lengthSqr());
    }

    public double horizontalDistanceSqr() {
        return this.x * this.x + this.z * this.z;
    }

    public double horizontalDistance() {
        return Math.sqrt(this.horizontalDistanceSqr());
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - this.x;
        double dy = py - this.y;
        double dz = pz - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 other) {
        return this.distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceTo(Vec3 other) {
        return Math.sqrt(this.distanceToSqr(other));
    }

    public Vec3 lerp(Vec3 to, double delta) {
        return new Vec3(this.x + (to.x - this.x) * delta,
                this.y + (to.y - this.y) * delta,
                this.z + (to.z - this.z) * delta);
    }

    /** Turns about the Y axis by an angle in radians. */
    public Vec3 yRot(float angle) {
        // Exact double trigonometry here; Minecraft takes cosine and sine from its float sine
        // table.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(this.x * cos + this.z * sin, this.y, this.z * cos - this.x * sin);
    }

    public Vector3f toVector3f() {
        return new Vector3f((float) this.x, (float) this.y, (float) this.z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, this.x) == 0 && Double.compare(v.y, this.y) == 0 && Double.compare(v.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(this.x);
        int result = (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.y);
        result = 31 * result + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.z);
        return 31 * result + (int) (bits ^ bits >>> 32);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
