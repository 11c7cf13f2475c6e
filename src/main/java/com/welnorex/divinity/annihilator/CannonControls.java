package com.welnorex.divinity.annihilator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

/**
 * Layout and hit-testing of the cannon's control panels: item sockets on the four
 * sides and buttons on the front.
 */
public final class CannonControls {

    private CannonControls() {}

    public enum Side { FRONT, BACK, LEFT, RIGHT }

    /** Control channels and where their sockets sit. */
    public enum Channel {
        TURN_LEFT(Side.LEFT, 0),
        TURN_RIGHT(Side.LEFT, 1),
        RAISE(Side.RIGHT, 0),
        LOWER(Side.RIGHT, 1),
        FIRE(Side.BACK, 0),
        MODE(Side.FRONT, 0);

        /** The panel the channel's sockets sit on, and their row there. */
        public final Side side;
        public final int row;

        Channel(Side side, int row) {
            this.side = side;
            this.row = row;
        }
    }

    public static final int CHANNELS = Channel.values().length;

    /**
     * Socket size and positions, in 0..16 face space. Side panels hold two rows, the
     * others one; each channel has two sockets side by side.
     */
    public static final double SLOT = 3.2;
    /**
     * A socket at 4.4 spans 4.4..7.6. Even with the 0.3 hit margin (up to 7.9), it stays clear of
     * the next socket's margin, which starts at 8.1.
     */
    private static final double[] PAIR_U = { 4.4, 8.4 };
    /**
     * Row 0 is the upper row. Only rows 0 and 1 exist.
     */
    private static final double[] TWO_V = { 8.3, 3.5 };
    private static final double ONE_V = 3.5;

    /** Depth of socketed items relative to the face. */
    public static final double ITEM_DEPTH = -0.8;

    /** Front-panel buttons: their positions and how near a hit must be. */
    private static final double[] BUTTON_U = { 5.2, 8.0, 10.8 };
    private static final double BUTTON_V = 9.9;
    private static final double BUTTON_REACH = 1.3;
    public static final float BUTTON_PRESS = 0.3f;

    /** One socket: which channel, which of the channel's two, where on its face. */
    public record Slot(Channel channel, int index, double u, double v) {
        public int id() {
            // Two ids per channel, so ids run 0..2*CHANNELS-1 and follow Channel order. For
            // example, FIRE's second socket is 9.
            return channel.ordinal() * 2 + index;
        }
    }

    public static final List<Slot> SLOTS;
    static {
        var slots = new ArrayList<Slot>();
        for (Channel channel : Channel.values()) {
            boolean pair = channel.side == Side.LEFT || channel.side == Side.RIGHT;
            // Only side panels use row. Front and back channels all sit at ONE_V.
            double v = pair ? TWO_V[channel.row] : ONE_V;
            for (int i = 0; i < 2; i++)
                slots.add(new Slot(channel, i, PAIR_U[i], v));
        }
        // Built in Channel order, then socket index. slotAt returns the first match in this order.
        SLOTS = Collections.unmodifiableList(slots);
    }

    // ---------------------------------------------------------------- geometry

    /** The world direction of a panel side, for a block on {@code facing} with its front toward {@code front}. */
    public static Direction side(Direction facing, Direction front, Side side) {
        return switch (side) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case LEFT -> left(facing, front);
            case RIGHT -> left(facing, front).getOpposite();
        };
    }

    private static Direction left(Direction facing, Direction front) {
        // facing x front; NORTH when the two are parallel and there is no left.
        Vec3i u = facing.getNormal();
        Vec3i f = front.getNormal();
        // For facing UP and front NORTH, (0,1,0) x (0,0,-1) = (-1,0,0), which is WEST.
        Vec3i cross = u.cross(f);
        Direction dir = Direction.fromDelta(cross.getX(), cross.getY(), cross.getZ());
        return dir == null ? Direction.NORTH : dir;
    }

    /** The model's right, up and back axes in block space. */
    public static Vec3[] axes(Direction facing, Direction front) {
        Vec3 right = Vec3.atLowerCornerOf(left(facing, front).getOpposite().getNormal());
        Vec3 up = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 back = Vec3.atLowerCornerOf(front.getOpposite().getNormal());
        // These are perpendicular only when front lies off the facing's axis.
        return new Vec3[] { right, up, back };
    }

    /** Block-local (0..1) -> model space (0..16), about the centre. */
    public static Vec3 toModel(Direction facing, Direction front, Vec3 local) {
        Vec3[] frame = axes(facing, front);
        Vec3 o = local.subtract(0.5, 0.5, 0.5);
        // Projects onto the model axes, scales by 16 and recentres on 8. The block centre maps to
        // (8, 8, 8), and the front face lands at model z = 0.
        return new Vec3(o.dot(frame[0]) * 16 + 8, o.dot(frame[1]) * 16 + 8, o.dot(frame[2]) * 16 + 8);
    }

    // -------------------------------------------------------------- faces

    /**
     * A point on a side face, in model space: {@code u} along the face, {@code v}
     * its height and {@code d} its depth out of the face.
     */
    public static Vec3 facePoint(Side side, double u, double v, double d) {
        return switch (side) {
            // Positive d is outward. ITEM_DEPTH is negative, so socketed items sink into the face.
            case FRONT -> new Vec3(16 - u, v, -d);
            case BACK -> new Vec3(u, v, 16 + d);
            case LEFT -> new Vec3(-d, v, u);
            case RIGHT -> new Vec3(16 + d, v, 16 - u);
        };
    }

    /** A face's along, up and outward axes in model space, matching {@link #facePoint}. */
    public static Vec3[] faceAxes(Side side) {
        Vec3 up = new Vec3(0, 1, 0);
        return switch (side) {
            case FRONT -> new Vec3[] { new Vec3(-1, 0, 0), up, new Vec3(0, 0, -1) };
            case BACK -> new Vec3[] { new Vec3(1, 0, 0), up, new Vec3(0, 0, 1) };
            case LEFT -> new Vec3[] { new Vec3(0, 0, 1), up, new Vec3(-1, 0, 0) };
            case RIGHT -> new Vec3[] { new Vec3(0, 0, -1), up, new Vec3(1, 0, 0) };
        };
    }

    /** Centre of a socket's item, in model space. */
    public static Vec3 slotCentre(Slot slot) {
        // 1.6 is half of SLOT, the centre of the square socket.
        return facePoint(slot.channel().side, slot.u() + 1.6, slot.v() + 1.6, ITEM_DEPTH);
    }

    // -------------------------------------------------------------- picking

    /** The socket under a block-local hit on {@code clicked}, or null; sockets get a 0.3 margin. */
    @Nullable
    public static Slot slotAt(Direction facing, Direction front, Direction clicked, Vec3 localHit) {
        Side side = null;
        // The loop keeps the last match, so if two sides resolve to one direction, the later Side
        // wins. A face no panel maps to gives null.
        for (Side s : Side.values())
            if (side(facing, front, s) == clicked) side = s;
        if (side == null) return null;

        Vec3 model = toModel(facing, front, localHit);
        double u = switch (side) {
            // Inverts facePoint's u for each side, so hits compare directly with the slot table.
            case FRONT -> 16 - model.x;
            case BACK -> model.x;
            case LEFT -> model.z;
            case RIGHT -> 16 - model.z;
        };
        double v = model.y;

        for (Slot slot : SLOTS) {
            if (slot.channel().side != side) continue;
            // Socket at u 4.4 accepts hits from 4.1 to 7.9.
            if (u < slot.u() - 0.3 || u > slot.u() + SLOT + 0.3) continue;
            if (v < slot.v() - 0.3 || v > slot.v() + SLOT + 0.3) continue;
            return slot;
        }
        return null;
    }

    /** Index of the front-panel button under the hit, {@code -1} for none. */
    public static int buttonAt(Direction facing, Direction front, Direction clicked, Vec3 localHit) {
        if (side(facing, front, Side.FRONT) != clicked) return -1;
        Vec3 model = toModel(facing, front, localHit);
        double u = 16 - model.x;
        double v = model.y;
        for (int i = 0; i < BUTTON_U.length; i++)
            if (Math.abs(u - BUTTON_U[i]) <= BUTTON_REACH && Math.abs(v - BUTTON_V) <= BUTTON_REACH)
                return i;
        return -1;
    }

    /**
     * The front for a block on {@code clicked}: {@code look} flattened onto the face's
     * plane and snapped to the nearest direction off the face's axis.
     */
    public static Direction frontFor(Direction clicked, Vec3 look, Direction fallback) {
        Vec3 normal = Vec3.atLowerCornerOf(clicked.getNormal());
        // Removes the part of look along the normal, leaving its projection onto the face plane.
        Vec3 flat = look.subtract(normal.scale(look.dot(normal)));
        // 0.04 is 0.2 squared: too little sideways component to pick a direction reliably.
        if (flat.lengthSqr() < 0.04) {
            // Looking almost straight along the normal: use the fallback if it lies
            // off the face's axis, otherwise UP.
            return fallback.getAxis() != clicked.getAxis() ? fallback : Direction.UP;
        }
        // Four directions always lie off the clicked axis, so orElseThrow never throws.
        return Arrays.stream(Direction.values())
                .filter(d -> d.getAxis() != clicked.getAxis())
                .max(Comparator.comparingDouble(d -> flat.normalize().dot(
                        Vec3.atLowerCornerOf(d.getNormal()))))
                .orElseThrow();
    }
}
