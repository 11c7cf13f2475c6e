package com.welnorex.divinity.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The frame of a model part: its pivot in blocks and its rotated, scaled axes,
 * for turning part-local pixel coordinates into positions.
 */
final class BodyFrame {
    final Vec3 origin, x, y, z;

    BodyFrame(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        this.origin = origin;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static BodyFrame of(ModelPart part) {
        // Rotation applied in the order z, then y, then x.
        Quaternionf rot = new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
        Vector3f x = rot.transform(new Vector3f(part.xScale, 0, 0));
        Vector3f y = rot.transform(new Vector3f(0, part.yScale, 0));
        Vector3f z = rot.transform(new Vector3f(0, 0, part.zScale));
        // Pivot goes from pixels to blocks at 16 per block, e.g. y 24 → 1.5. The axes carry the
        // part's scale.
        return new BodyFrame(new Vec3(part.x / 16.0, part.y / 16.0, part.z / 16.0),
            new Vec3(x.x, x.y, x.z), new Vec3(y.x, y.y, y.z), new Vec3(z.x, z.y, z.z));
    }

    /** The point at pixel (px,py,pz) in the part's frame. */
    Vec3 at(double px, double py, double pz) {
        // Scaled axes, so px 8 moves half a block times xScale along the rotated x.
        return origin.add(x.scale(px / 16)).add(y.scale(py / 16)).add(z.scale(pz / 16));
    }

    /** The part's up direction (model y points down). */
    Vec3 up() {
        return y.scale(-1);
    }

    /** The part's +z axis, toward its back. */
    Vec3 back() {
        return z;
    }
}
