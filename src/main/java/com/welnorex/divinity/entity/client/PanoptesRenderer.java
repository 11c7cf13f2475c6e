/*
 * Draws the boss entity each frame by rebuilding its mesh through PanoptesMesh. A
 * PanoptesMesh.State is kept per boss in a weak map, and its count of remaining oculi is refreshed
 * whenever the state reports it stale. Geometry is built around the boss's bounding-box centre,
 * matching the half-height pose translation, and is then drained through PanoptesBuffers. Culling
 * checks distance first, then an inflated box.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.PanoptesMesh;
import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesOculusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the Panoptes boss. The mesh is rebuilt every frame.
 */
public final class PanoptesRenderer extends EntityRenderer<PanoptesEntity> {
    /**
     * Used squared against distanceToSqr: 512 squared is 262144.
     */
    private static final double MAX_DISTANCE = 512.0D;
    /** Extra margin around the bounding box for frustum culling. */
    private static final double REACH = 48.0D;

    /** Fixed world-space region searched for the boss's oculi. */
    private static final AABB OCULI = new AABB(-60, 96, -60, 60, 230, 60);

    private final PanoptesMesh mesh = new PanoptesMesh();
    private final PanoptesBuffers sink = new PanoptesBuffers();
    /** Per-boss mesh state. */
    private final Map<PanoptesEntity, PanoptesMesh.State> states = new WeakHashMap<>();

    public PanoptesRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        // Both radius and strength are zeroed, so the boss casts no shadow.
        this.shadowStrength = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(final PanoptesEntity entity) {
        return PanoptesBuffers.IRIS;
    }

    @Override
    public boolean shouldRender(final PanoptesEntity entity, final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        if (entity.distanceToSqr(camX, camY, camZ) > MAX_DISTANCE * MAX_DISTANCE) {
            return false;
        }
        return frustum.isVisible(entity.getBoundingBox().inflate(REACH));
    }

    @Override
    public void render(final PanoptesEntity entity, final float entityYaw, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight) {
        if (entity.isInvisible()) {
            return;
        }
        final Camera camera = this.entityRenderDispatcher.camera;
        if (camera == null) {
            return;
        }

        final Vec3 eye = camera.getPosition();
        final Vec3 at = entity.getPosition(partialTick);
        final float half = entity.getBbHeight() * 0.5F;
        final Vector3f up = camera.getUpVector();

        // The state is created the first time this boss is drawn and reused on every later frame.
        final PanoptesMesh.State state = this.states.computeIfAbsent(entity, e -> new PanoptesMesh.State());
        // Runs before build so the mesh sees the current oculus counts.
        countOculi(entity, state);
        /* Camera position relative to the centre of the boss. */
        this.mesh.build(entity, partialTick,
                (float) (eye.x - at.x), (float) (eye.y - at.y - half), (float) (eye.z - at.z),
                up.x(), up.y(), up.z(), state);

        // Translates to the box centre, matching the camera offset passed above, and pops so the
        // change stays local.
        poseStack.pushPose();
        poseStack.translate(0.0F, half, 0.0F);
        this.mesh.drain(this.sink.begin(poseStack.last().pose(), buffers));
        this.sink.end();
        poseStack.popPose();
    }

    /**
     * Recounts the boss's remaining oculi by kind whenever the state reports
     * its count as stale.
     */
    private static void countOculi(final PanoptesEntity entity, final PanoptesMesh.State state) {
        // The state decides from the boss's tick count whether its stored counts are out of date;
        // otherwise the world query is skipped.
        if (!state.oculiStale(entity.tickCount)) {
            return;
        }
        final int id = entity.getId();
        int faces = 0;
        int vertices = 0;
        for (final PanoptesOculusEntity o : entity.level().getEntitiesOfClass(PanoptesOculusEntity.class, OCULI,
                e -> e.bossId() == id && e.state() != PanoptesOculusEntity.STATE_FADE)) {
            if (o.kind() == PanoptesOculusEntity.KIND_VERTEX) {
                vertices++;
            } else {
                faces++;
            }
        }
        // The counts are stored with the tick they were taken on, for later staleness checks.
        state.oculi(faces, vertices, entity.tickCount);
    }
}
