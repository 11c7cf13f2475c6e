// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.util.StringRepresentable;
import org.joml.Quaternionf;

/** The six block faces; behaves for real. Horizontal index: south 0, west 1, north 2, east 3. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, -1),
    UP(0, 1, 0, Axis.Y, -1),
    NORTH(0, 0, -1, Axis.Z, 2),
    SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 1),
    EAST(1, 0, 0, Axis.X, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final Vec3i normal;
    private final Axis axis;
    private final int data2d;

    Direction(int x, int y, int z, Axis axis, int data2d) {
        this.normal = new Vec3i(x, y, z);
        this.axis = axis;
        this.data2d = data2d;
    }

    public static Direction fromDelta(int x, int y, int z) {
        for (Direction d : values())
            if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        return null;
    }

    public static Direction from2DDataValue(int value) {
        // A negative value is wrapped with floorMod, so -1 gives EAST; the game takes the absolute
        // value of the remainder, so -1 gives WEST there.
        return BY_2D[Math.floorMod(value, 4)];
    }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public Vec3i getNormal() { return normal; }

    public Axis getAxis() { return axis; }

    public int get2DDataValue() { return data2d; }

    public float toYRot() { return (data2d & 3) * 90.0F; }

    public Direction getOpposite() { return fromDelta(-getStepX(), -getStepY(), -getStepZ()); }

    /** Turned a quarter clockwise seen from above; only for horizontal faces. */
    public Direction getClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) & 3];
    }

    public Direction getCounterClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return BY_2D[(data2d + 3) & 3];
    }

    /** The rotation that turns +Y onto this face's normal. */
    public Quaternionf getRotation() {
        // Matches the game only in where +Y lands: the game returns fixed rotations that, for
        // north, west and east, add a turn about the face's own axis, which this shortest-arc turn
        // does not.
        if (this == DOWN) return new Quaternionf().rotationX((float) Math.PI);
        return new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, getStepX(), getStepY(), getStepZ());
    }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public String getSerializedName() { return getName(); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }

        public boolean isVertical() { return this == Y; }

        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }

        public java.util.stream.Stream<Direction> stream() { return faces.stream(); }

        public Direction getRandomDirection(net.minecraft.util.RandomSource random) {
            return faces.get(random.nextInt(faces.size()));
        }
    }
}
