/*
 * Runs on the client after particles are rendered each frame. It draws a two-layer beam for each
 * player who has used a Divinium Annihilator for at least 60 ticks. For each such player it asks
 * AnnihilatorFiring.findImpact where a ray from the eye, up to 400 blocks along the look
 * direction, stops. The beam starts at a muzzle point offset toward the hand in use, and both ends
 * are made camera-relative. drawCameraAwareBeam builds two crossed quads per layer, each written
 * in both windings, into one shared lightning buffer.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.registry.ModItems;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the beam of every player who has fully charged a Divinium Annihilator.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class DiviniumAnnihilatorLaserRenderer {
    /**
     * Reference up vector for building frame axes, and the fallback when a cross product
     * collapses.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    private DiviniumAnnihilatorLaserRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;

        // Interpolation fraction between ticks, so eye and view vector follow smoothed motion
        // instead of jumping per tick.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var bufferSource = client.renderBuffers().bufferSource();
        // Untextured, colour-only render type, so each vertex needs just a position and a colour,
        // which is all vertex() supplies.
        VertexConsumer laser = bufferSource.getBuffer(RenderType.lightning());
        Vec3 cam = client.gameRenderer.getMainCamera().getPosition();
        boolean emitted = false;

        for (Player player : client.level.players()) {
            ItemStack active = player.getUseItem();
            if (!player.isUsingItem() || !active.is(ModItems.DIVINIUM_ANNIHILATOR.get())) continue;
            // Ticks spent using the item so far: with a use duration of 100 and 35 ticks
            // remaining, charged is 65, past the 60-tick threshold.
            int charged = active.getUseDuration(player) - player.getUseItemRemainingTicks();
            if (charged < 60) continue;

            Vec3 eye = player.getEyePosition(partial);
            Vec3 look = player.getViewVector(partial).normalize();
            // Farthest possible end of the ray; the drawn beam ends at whatever point findImpact
            // returns.
            Vec3 maxEnd = eye.add(look.scale(400.0D));
            Vec3 impact = AnnihilatorFiring.findImpact(client.level, player, eye, maxEnd);
            Vec3 startWorld = visualMuzzle(player, eye, look);
            // Vertices go into the buffer without a pose matrix, so positions must already be
            // relative to the camera.
            Vec3 start = startWorld.subtract(cam);
            Vec3 end = impact.subtract(cam);

            // A wide, dim outer layer (half-width 0.26), then a narrow, bright core (0.11) along
            // the same line.
            drawCameraAwareBeam(laser, start, end, 0.26D, 0.48F, 0.08F, 0.92F, 0.22F);
            drawCameraAwareBeam(laser, start, end, 0.11D, 1.0F, 0.72F, 1.0F, 0.95F);
            emitted = true;
        }

        // One flush covers every beam drawn this frame.
        if (emitted) bufferSource.endBatch();
    }

    /**
     * Builds a frame from the look vector: right = up × look, then up = look × right. Looking
     * straight up or down makes the first cross product near zero, so right falls back to a
     * horizontal vector from the yaw. The muzzle is 0.36 forward, 0.58 toward the side of the hand
     * in use, and 0.30 down from the eye.
     */
    private static Vec3 visualMuzzle(Player player, Vec3 eye, Vec3 look) {
        Vec3 right = WORLD_UP.cross(look);
        if (right.lengthSqr() < 0.000001D) {
            double radians = Math.toRadians(player.getYRot());
            right = new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
        } else {
            right = right.normalize();
        }
        Vec3 up = look.cross(right);
        if (up.lengthSqr() < 0.000001D) up = WORLD_UP;
        else up = up.normalize();

        // The off hand belongs to the arm opposite the main arm, so a left-handed player's
        // main-hand beam starts on the left.
        boolean usedHandIsMain = player.getUsedItemHand() == InteractionHand.MAIN_HAND;
        HumanoidArm usedArm = usedHandIsMain
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
        double side = usedArm == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        return eye.add(look.scale(0.36D))
                .add(right.scale(-0.58D * side))
                .add(up.scale(-0.30D));
    }

    /**
     * Builds a beam from two quads crossed at right angles along its axis. The first is widened
     * along a vector perpendicular to both the axis and the direction to the camera, so it faces
     * the viewer; the second is perpendicular to the first. Zero-length beams are skipped.
     */
    private static void drawCameraAwareBeam(
            VertexConsumer buffer,
            Vec3 start,
            Vec3 end,
            double halfWidth,
            float r,
            float g,
            float b,
            float a) {
        Vec3 axis = end.subtract(start);
        if (axis.lengthSqr() < 0.00000001D) return;
        axis = axis.normalize();

        // Coordinates are camera-relative, so negating the beam's midpoint gives the vector from
        // that midpoint to the camera at the origin.
        Vec3 toCamera = start.add(end).scale(0.5D).scale(-1.0D);
        Vec3 side = axis.cross(toCamera);
        // Fallbacks for when the camera lies on the beam line or the axis is vertical, where the
        // cross product vanishes.
        if (side.lengthSqr() < 0.000001D) side = axis.cross(WORLD_UP);
        if (side.lengthSqr() < 0.000001D) side = axis.cross(new Vec3(1.0D, 0.0D, 0.0D));
        side = side.normalize().scale(halfWidth);

        Vec3 provisionalUp = axis.cross(side);
        if (provisionalUp.lengthSqr() < 0.000001D) provisionalUp = WORLD_UP.scale(halfWidth);
        else provisionalUp = provisionalUp.normalize().scale(halfWidth);

        // Each quad spans halfWidth on both sides of the axis, so the outer layer is 0.52 wide.
        addDoubleSidedQuad(buffer, start.add(side), start.subtract(side), end.subtract(side), end.add(side), r, g, b, a);
        addDoubleSidedQuad(buffer, start.add(provisionalUp), start.subtract(provisionalUp), end.subtract(provisionalUp), end.add(provisionalUp), r, g, b, a);
    }

    private static void addDoubleSidedQuad(
            VertexConsumer buffer,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float r,
            float g,
            float bl,
            float al) {
        vertex(buffer, a, r, g, bl, al);
        vertex(buffer, b, r, g, bl, al);
        vertex(buffer, c, r, g, bl, al);
        vertex(buffer, d, r, g, bl, al);
        // Reverse winding so the quad is visible from both sides.
        vertex(buffer, d, r, g, bl, al);
        vertex(buffer, c, r, g, bl, al);
        vertex(buffer, b, r, g, bl, al);
        vertex(buffer, a, r, g, bl, al);
    }

    /**
     * Positions are written as floats with only a colour, matching the colour-only format of the
     * lightning type.
     */
    private static void vertex(VertexConsumer buffer, Vec3 vec, float r, float g, float b, float a) {
        buffer.addVertex((float) vec.x, (float) vec.y, (float) vec.z).setColor(r, g, b, a);
    }
}
