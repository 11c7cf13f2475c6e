package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusTendonEntity;
import com.welnorex.divinity.entity.SpiderColossusEntity;
import com.welnorex.divinity.entity.SpiderSilkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A web strand. Where it is anchored depends on {@link SpiderSilkEntity#state()}: at the spinnerets, or midway
 * between two of the owner's leg tips. The entity's own position is the other end. Drawn as a sagging cord of
 * two crossed ribbons, with a small star of ribbons at the entity's end.
 */
public class SpiderSilkRenderer extends EntityRenderer<SpiderSilkEntity> {

    private static final double WIDTH = 0.3D;

    public SpiderSilkRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SpiderSilkEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Super runs first, so the name tag is still drawn even when the strand is skipped.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        // A strand whose owner is not a spider on this client draws nothing.
        if (!(entity.ownerEntity() instanceof SpiderColossusEntity spider)) return;
        float t = partialTick;
        Vec3 end = entity.getPosition(t);
        byte state = entity.state();
        // State 0 hangs from the spinnerets; otherwise the strand is anchored between legs 0 and 4.
        Vec3 start = state == ColossusTendonEntity.FLYING
                ? spider.spinnerets(t)
                : spider.legTip(0, t).add(spider.legTip(4, t)).scale(0.5D);
        // The pose stack already sits at the entity, so the anchor is expressed as an offset from
        // it and the cord runs from seg to the origin.
        Vec3 seg = start.subtract(end);
        double len = seg.length();
        // Strands shorter than half a block or longer than 400 blocks are not drawn.
        if (len < 0.5D || len > 400.0D) return;
        // How far the cord sags depends on its state and, except in state 1, on its length.
        double sag = state == ColossusTendonEntity.REELING ? 0.05D
                : state == ColossusTendonEntity.BACK ? 0.3D + 0.02D * len
                : 0.1D + 0.005D * len;

        // Flush the leash batch before and after, so this strip is not merged with other leash geometry.
        if (buffers instanceof MultiBufferSource.BufferSource batch) batch.endBatch(RenderType.leash());
        PoseStack.Pose pose = poseStack.last();
        // RenderType.leash draws a triangle strip of position, colour and light only, which is why
        // Strip exists and no UVs or normals are written.
        Strip strip = new Strip(buffers.getBuffer(RenderType.leash()), pose.pose(), packedLight);

        thread(strip, seg, Vec3.ZERO, sag);
        // A small cross of ribbons marks the entity's end.
        thread(strip, new Vec3(-WIDTH * 2, 0.0D, 0.0D), new Vec3(WIDTH * 2, 0.0D, 0.0D), 0.0D);
        thread(strip, new Vec3(0.0D, -WIDTH * 2, 0.0D), new Vec3(0.0D, WIDTH * 2, 0.0D), 0.0D);
        thread(strip, new Vec3(0.0D, 0.0D, -WIDTH * 2), new Vec3(0.0D, 0.0D, WIDTH * 2), 0.0D);
        if (buffers instanceof MultiBufferSource.BufferSource batch) batch.endBatch(RenderType.leash());
    }

    /**
     * Feeds one continuous triangle strip. Separate pieces are joined by repeating the last vertex of the
     * previous piece and the first of the next, so the triangles between them have no area and draw nothing.
     */
    private static final class Strip {
        private final VertexConsumer out;
        private final Matrix4f pose;
        private final int light;
        /**
         * Any stays false until the first vertex, so the first piece is never joined to anything.
         */
        private boolean any;
        private boolean joining;
        private float lx, ly, lz, lc;

        Strip(VertexConsumer out, Matrix4f pose, int light) {
            this.out = out;
            this.pose = pose;
            this.light = light;
        }

        /** Starts a new piece of strip; it is only joined if something was already emitted. */
        void begin() {
            joining = any;
        }

        void vertex(double x, double y, double z, float shade) {
            float c = 0.95F * shade;
            // The last vertex and the new one are repeated, giving zero-area triangles between the
            // pieces.
            if (joining) {
                put(lx, ly, lz, lc);
                put((float) x, (float) y, (float) z, c);
                joining = false;
            }
            put((float) x, (float) y, (float) z, c);
            any = true;
        }

        private void put(float x, float y, float z, float c) {
            out.addVertex(pose, x, y, z)
                    .setColor(c, c, c * 0.97F, 1.0F)
                    .setLight(light);
            lx = x;
            ly = y;
            lz = z;
            lc = c;
        }
    }

    /** One cord from {@code start} to {@code end}, sagging parabolically, drawn as two crossed ribbons. */
    private static void thread(Strip out, Vec3 start, Vec3 end, double sag) {
        // 32 samples give 33 vertex pairs per ribbon.
        int samples = 32;
        Vec3 seg = end.subtract(start);
        // The first ribbon lies horizontal, across the cord.
        Vec3 across = new Vec3(-seg.z, 0.0D, seg.x);
        // A vertical cord has no horizontal direction, so a fixed X offset is used instead.
        across = across.lengthSqr() < 1.0e-6D ? new Vec3(WIDTH, 0.0D, 0.0D) : across.normalize().scale(WIDTH);
        // A nearly vertical cord turns its second ribbon horizontal, across the first, instead of along y, so it does not run along the cord.
        boolean upright = seg.x * seg.x + seg.z * seg.z < 0.01D * Math.max(1.0e-6D, seg.lengthSqr());
        for (int layer = 0; layer < 2; layer++) {
            Vec3 span = layer == 0 ? across : upright ? new Vec3(across.z, 0.0D, -across.x) : new Vec3(0.0D, WIDTH, 0.0D);
            out.begin();
            for (int i = 0; i <= samples; i++) {
                float u = (float) i / samples;
                // The sag is zero at both ends and reaches its full value at u = 0.5, where
                // 4u(1-u) = 1.
                Vec3 point = start.add(seg.scale(u)).add(0.0D, -sag * 4.0D * u * (1.0D - u), 0.0D);
                // Alternating the shade per sample gives the cord faint bands.
                float shade = 0.86F + 0.14F * (i % 2);
                out.vertex(point.x - span.x, point.y - span.y, point.z - span.z, shade);
                out.vertex(point.x + span.x, point.y + span.y, point.z + span.z, shade);
            }
        }
    }

    @Override
    public boolean shouldRender(SpiderSilkEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The cord can reach up to 400 blocks from the entity, so culling by the entity's box
        // could hide strands that are in view.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(SpiderSilkEntity entity) {
        // The leash render type takes no texture, so render never uses this value.
        return ColossusSkins.spider();
    }
}
