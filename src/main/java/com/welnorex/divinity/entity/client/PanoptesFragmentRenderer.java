/*
 * Draws a fragment entity purely from procedural geometry. Each frame the mesh is rebuilt from the
 * entity's seed, time, hunting flag, last-tick motion and the camera's offset and up vector. It is
 * then drained through PanoptesBuffers into the frame's buffers. The mesh and sink belong to the
 * renderer and are rebuilt for each entity it draws.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.PanoptesMesh;
import com.welnorex.divinity.entity.PanoptesFragmentEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PanoptesFragmentRenderer extends EntityRenderer<PanoptesFragmentEntity> {

    private final PanoptesMesh mesh = new PanoptesMesh();
    private final PanoptesBuffers sink = new PanoptesBuffers();

    public PanoptesFragmentRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(PanoptesFragmentEntity entity) {
        return PanoptesBuffers.IRIS;
    }

    /**
     * Culls beyond 192 blocks and tests a box padded by 6 blocks on each side.
     */
    @Override
    public boolean shouldRender(PanoptesFragmentEntity entity, Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        if (entity.distanceToSqr(cameraX, cameraY, cameraZ) > 192.0 * 192.0) {
            return false;
        }
        return frustum.isVisible(entity.getBoundingBox().inflate(6.0));
    }

    @Override
    public void render(PanoptesFragmentEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (entity.isInvisible()) {
            return;
        }
        Camera camera = entityRenderDispatcher.camera;
        if (camera == null) {
            return;
        }

        Vec3 eye = camera.getPosition();
        Vec3 at = entity.getPosition(partialTick);
        float half = entity.getBbHeight() * 0.5F;
        Vector3f up = camera.getUpVector();
        // Motion is the position change since the previous tick, not an interpolated value.
        float vx = (float) (entity.getX() - entity.xo);
        float vy = (float) (entity.getY() - entity.yo);
        float vz = (float) (entity.getZ() - entity.zo);
        // The camera offset is measured from the box centre (y minus half), matching the translate
        // applied before draining.
        mesh.buildFragment(entity.seed(), entity.tickCount + partialTick, entity.hunting(),
                vx, vy, vz,
                (float) (eye.x - at.x), (float) (eye.y - at.y - half), (float) (eye.z - at.z),
                up.x(), up.y(), up.z());

        poseStack.pushPose();
        poseStack.translate(0.0F, half, 0.0F);
        // Draining inside the push/pop keeps the centre translate from leaking into later
        // rendering.
        mesh.drain(sink.begin(poseStack.last().pose(), buffers));
        sink.end();
        poseStack.popPose();
    }
}
