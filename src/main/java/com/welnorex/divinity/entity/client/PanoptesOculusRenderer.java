/*
 * Draws one oculus entity each frame. It fills a reused PanoptesMesh.Oculus spec from the entity's
 * synced values, asks PanoptesMesh to build geometry around the eye's bounding-box centre facing
 * the camera, and drains that geometry through PanoptesBuffers into the frame's buffers.
 * shouldRender runs first and culls by distance and an inflated box. A smoothed gaze per entity is
 * kept across frames in a weak map. links() gathers the offsets to the other vertex-kind eyes of
 * the same boss. The spec is a single instance shared by every oculus this renderer draws, so each
 * call overwrites the fields it sets.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.PanoptesMesh;
import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesOculusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders a single Panoptes oculus. Everything is read off the oculus itself:
 * kind, state, age, gaze, hits, the offset to its boss and the links to the
 * other open eyes of the same boss.
 */
public final class PanoptesOculusRenderer extends EntityRenderer<PanoptesOculusEntity> {
    /**
     * Compared in squared form against distanceToSqr, so eyes more than 256 blocks from the camera
     * are never drawn.
     */
    private static final double MAX_DISTANCE = 256.0D;

    private final PanoptesMesh mesh = new PanoptesMesh();
    private final PanoptesBuffers sink = new PanoptesBuffers();
    private final PanoptesMesh.Oculus spec = new PanoptesMesh.Oculus();
    /**
     * Weak keys let an entity's gaze entry go once nothing else references the entity. Each array
     * holds the smoothed x, y and z and the time of its last update.
     */
    private final Map<PanoptesOculusEntity, float[]> gazes = new WeakHashMap<>();

    public PanoptesOculusRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(final PanoptesOculusEntity entity) {
        return PanoptesBuffers.IRIS;
    }

    @Override
    public boolean shouldRender(final PanoptesOculusEntity entity, final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        // Comparing squares avoids a square root: 256 squared is 65536.
        if (entity.distanceToSqr(camX, camY, camZ) > MAX_DISTANCE * MAX_DISTANCE) {
            return false;
        }
        /* Kind 1 draws well beyond its own bounding box. */
        final double reach = entity.kind() == PanoptesOculusEntity.KIND_VERTEX ? 40.0D : 8.0D;
        // The box grows by the reach on every side, so geometry drawn past the box is not culled
        // just because the box itself has left the view.
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public void render(final PanoptesOculusEntity entity, final float entityYaw, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight) {
        if (entity.isInvisible()) {
            return;
        }
        final Camera camera = this.entityRenderDispatcher.camera;
        // Without a camera there is no eye position or up vector to build against.
        if (camera == null) {
            return;
        }

        /* Geometry is built relative to the centre of the bounding box. */
        final float half = entity.getBbHeight() * 0.5F;
        final Vec3 centre = entity.getPosition(partialTick).add(0.0D, half, 0.0D);
        // Wrapping game time at 2,400,000 keeps the value small enough for a float to hold the
        // partial tick, e.g. tick 2,400,100 becomes 100 plus partialTick. The wrap makes time jump
        // backwards, which smoothGaze treats as a snap.
        final float time = entity.level().getGameTime() % 2_400_000L + partialTick;

        // Shared spec: every field read by the mesh must be set here before buildOculus.
        final PanoptesMesh.Oculus o = this.spec;
        o.kind = entity.kind();
        o.state = entity.state();
        o.age = entity.stateAge(partialTick);
        o.hits = entity.hits();
        o.flash = entity.struckFlash(partialTick);
        o.index = entity.index();
        o.time = time;
        smoothGaze(entity, time, o);

        // -1 means no reopen countdown; it is only replaced for a shut vertex eye with a scheduled
        // reopen tick.
        o.reopen = -1.0F;
        if (o.kind == PanoptesOculusEntity.KIND_VERTEX && o.state == PanoptesOculusEntity.STATE_SHUT) {
            final long reopen = entity.reopenAt();
            if (reopen > 0L) {
                // Ticks still to wait, including the partial tick.
                final float left = reopen - entity.level().getGameTime() - partialTick;
                // Falls from near 1 just after shutting to 0 at reopen. Shut 30 ticks with 10 left
                // gives 10 / (10 + 30) = 0.25. The max keeps the denominator at least left + 1, so
                // at age 0 with 20 left the value is 20/21.
                o.reopen = left <= 0.0F ? 0.0F
                        : left / (left + Math.max(1.0F, o.age));
            }
        }

        // If the id resolves to nothing or to another entity type, bossKnown stays false and the
        // boss offset fields are not written this frame.
        final Entity master = entity.level().getEntity(entity.bossId());
        o.bossKnown = master instanceof PanoptesEntity;
        if (o.bossKnown) {
            // Offset from this eye's centre to the boss's bounding-box centre.
            final Vec3 bossOffset = master.getPosition(partialTick)
                    .add(0.0D, master.getBbHeight() * 0.5D, 0.0D).subtract(centre);
            o.bossX = (float) bossOffset.x;
            o.bossY = (float) bossOffset.y;
            o.bossZ = (float) bossOffset.z;
        }
        links(entity, partialTick, centre, o);

        final Vec3 eye = camera.getPosition();
        final Vector3f up = camera.getUpVector();
        // The camera is passed as an offset from the eye's centre, together with its up vector, so
        // the mesh is oriented in the same frame as the spec's offsets.
        this.mesh.buildOculus(o, (float) (eye.x - centre.x), (float) (eye.y - centre.y), (float) (eye.z - centre.z),
                up.x(), up.y(), up.z());

        // Push and pop keep the half-height translation from leaking into later entity renders.
        poseStack.pushPose();
        poseStack.translate(0.0F, half, 0.0F);
        // begin binds the current matrix and buffer source; end must run after drain and before
        // the pose is popped.
        this.mesh.drain(this.sink.begin(poseStack.last().pose(), buffers));
        this.sink.end();
        poseStack.popPose();
    }

    /**
     * Eases the drawn gaze towards the entity's look direction. A time jump
     * backwards or a gap of more than 40 ticks snaps it straight to the target.
     */
    private void smoothGaze(final PanoptesOculusEntity entity, final float time, final PanoptesMesh.Oculus o) {
        // Target direction the drawn gaze eases towards.
        final Vector3f target = entity.look();
        float[] gaze = this.gazes.get(entity);
        // First sighting of this entity: start exactly on the target with no easing.
        if (gaze == null) {
            gaze = new float[] { target.x, target.y, target.z, time };
            this.gazes.put(entity, gaze);
        } else {
            final float dt = time - gaze[3];
            // A negative dt comes from the time wrap or from game time going back. A gap over 40
            // ticks means the eye was not drawn for a while. Both cases snap to the target.
            if (dt < 0.0F || dt > 40.0F) {
                gaze[0] = target.x;
                gaze[1] = target.y;
                gaze[2] = target.z;
            } else {
                // An exponential approach with a 2.5-tick time constant, so it does not depend on
                // frame rate. For dt = 1, k = 1 - e^-0.4 ≈ 0.33, and one tick closes a third of
                // the gap.
                final float k = 1.0F - (float) Math.exp(-dt / 2.5F);
                gaze[0] += (target.x - gaze[0]) * k;
                gaze[1] += (target.y - gaze[1]) * k;
                gaze[2] += (target.z - gaze[2]) * k;
            }
            // The stamp is updated in both branches so the next frame measures its dt from now.
            gaze[3] = time;
        }
        o.lookX = gaze[0];
        o.lookY = gaze[1];
        o.lookZ = gaze[2];
    }

    /**
     * The links between the kind 1 eyes of the same boss. Each eye draws only
     * to eyes of a higher index, at most three, so every link is drawn once.
     */
    private static void links(final PanoptesOculusEntity entity, final float partialTick,
                              final Vec3 centre, final PanoptesMesh.Oculus o) {
        // Reset first, so eyes that return early report no links and not all shut.
        o.linkCount = 0;
        o.allShut = false;
        // Only vertex eyes that are not fading take part in links.
        if (o.kind != PanoptesOculusEntity.KIND_VERTEX || o.state == PanoptesOculusEntity.STATE_FADE) {
            return;
        }

        final int boss = entity.bossId();
        // Only eyes within 48 blocks of this eye's box are seen, for linking and for the all-shut
        // test alike.
        final List<PanoptesOculusEntity> others = entity.level().getEntitiesOfClass(PanoptesOculusEntity.class,
                entity.getBoundingBox().inflate(48.0D),
                e -> e != entity && e.bossId() == boss && e.kind() == PanoptesOculusEntity.KIND_VERTEX
                        && e.state() != PanoptesOculusEntity.STATE_FADE);

        // Starts as this eye's own shut state, so one open eye in the group makes the result
        // false.
        boolean all = o.state == PanoptesOculusEntity.STATE_SHUT;
        for (final PanoptesOculusEntity other : others) {
            final boolean shut = other.state() == PanoptesOculusEntity.STATE_SHUT;
            // Every eye found counts toward allShut, including those skipped for links below.
            all &= shut;
            // Each pair is drawn only by its lower-index eye. At most three links are stored,
            // three floats each.
            if (other.index() <= entity.index() || o.linkCount >= 3) {
                continue;
            }
            final Vec3 offset = other.getPosition(partialTick).add(0.0D, other.getBbHeight() * 0.5D, 0.0D)
                    .subtract(centre);
            // Flattened x, y, z per slot: the second link fills entries 3, 4 and 5.
            o.links[o.linkCount * 3] = (float) offset.x;
            o.links[o.linkCount * 3 + 1] = (float) offset.y;
            o.links[o.linkCount * 3 + 2] = (float) offset.z;
            o.linkShut[o.linkCount] = shut;
            o.linkCount++;
        }
        // A lone shut eye with no partners found gives false.
        o.allShut = all && !others.isEmpty();
    }
}
