/*
 * Draws the thrown star entity each frame. Its travel direction is taken from the last tick's
 * position change, falling back to the motion vector when that change is tiny. That direction, the
 * reflected flag, the age, the wrapped time and the camera offset from the star's box centre go to
 * PanoptesMesh.buildStar, and the result is drained through PanoptesBuffers. Culling checks
 * distance first, then an inflated box.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.PanoptesMesh;
import com.welnorex.divinity.entity.PanoptesStarEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the thrown star. The geometry comes from {@link PanoptesMesh},
 * oriented along the star's movement and towards the camera.
 */
public final class PanoptesStarRenderer extends EntityRenderer<PanoptesStarEntity> {
    /**
     * Squared before comparing: 192 squared is 36864.
     */
    private static final double MAX_DISTANCE = 192.0D;

    private final PanoptesMesh mesh = new PanoptesMesh();
    private final PanoptesBuffers sink = new PanoptesBuffers();

    public PanoptesStarRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(final PanoptesStarEntity entity) {
        return PanoptesBuffers.SUN;
    }

    @Override
    public boolean shouldRender(final PanoptesStarEntity entity, final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        if (entity.distanceToSqr(camX, camY, camZ) > MAX_DISTANCE * MAX_DISTANCE) {
            return false;
        }
        // The box grows by 10 blocks on each side, so the star stays drawn while its box is just
        // outside the view.
        return frustum.isVisible(entity.getBoundingBox().inflate(10.0D));
    }

    @Override
    public void render(final PanoptesStarEntity entity, final float entityYaw, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight) {
        if (entity.isInvisible()) {
            return;
        }
        final Camera camera = this.entityRenderDispatcher.camera;
        if (camera == null) {
            return;
        }

        final float half = entity.getBbHeight() * 0.5F;
        final Vec3 centre = entity.getPosition(partialTick).add(0.0D, half, 0.0D);

        /* Direction from the last tick's movement, or the motion vector when it barely moved. */
        double vx = entity.getX() - entity.xo;
        double vy = entity.getY() - entity.yo;
        double vz = entity.getZ() - entity.zo;
        // A squared length below 1e-6 means under 0.001 blocks moved in the last tick. In that
        // case the current delta movement gives the direction instead.
        if (vx * vx + vy * vy + vz * vz < 1.0E-6D) {
            final Vec3 motion = entity.getDeltaMovement();
            vx = motion.x;
            vy = motion.y;
            vz = motion.z;
        }

        final Vec3 eye = camera.getPosition();
        final Vector3f up = camera.getUpVector();
        // Same wrap as the other renderers, keeping the float small enough to hold the partial
        // tick.
        final float time = entity.level().getGameTime() % 2_400_000L + partialTick;
        this.mesh.buildStar(entity.reflected(), entity.age(partialTick), time,
                (float) vx, (float) vy, (float) vz,
                (float) (eye.x - centre.x), (float) (eye.y - centre.y), (float) (eye.z - centre.z),
                up.x(), up.y(), up.z());

        // The translation to the box centre matches the camera offset given to buildStar, and it
        // is popped afterwards.
        poseStack.pushPose();
        poseStack.translate(0.0F, half, 0.0F);
        this.mesh.drain(this.sink.begin(poseStack.last().pose(), buffers));
        this.sink.end();
        poseStack.popPose();
    }
}
