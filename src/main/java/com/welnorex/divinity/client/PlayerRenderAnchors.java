/*
 * Records where each player model was actually drawn in world space this frame, keyed by entity
 * id, and hands that point back to callers in place of the player's interpolated position. A
 * counter advances at each frame start and tags every stored point, so feet() trusts a point only
 * from the current frame and otherwise falls back to getPosition.
 */
package com.welnorex.divinity.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class PlayerRenderAnchors {

    private static final Map<Integer, Vec3> FEET = new HashMap<>();
    private static long frame;
    private static final Map<Integer, Long> FRAME_OF = new HashMap<>();

    private PlayerRenderAnchors() {}

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        frame++;
        // Both maps are emptied every 600 frames so ids of players no longer drawn do not pile up;
        // feet() already ignores stale entries.
        if (frame % 600 == 0) {
            FEET.clear();
            FRAME_OF.clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Matrix4f pose = event.getPoseStack().last().pose();
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The pose's translation column is the model origin relative to the camera, so adding the
        // camera position turns it into a world point.
        Vec3 feet = new Vec3(cam.x + pose.m30(), cam.y + pose.m31(), cam.z + pose.m32());
        // A drawn point more than 3 blocks (squared distance 9) from the interpolated position is
        // not stored.
        if (feet.distanceToSqr(event.getEntity().getPosition(event.getPartialTick())) > 9.0) return;
        FEET.put(event.getEntity().getId(), feet);
        FRAME_OF.put(event.getEntity().getId(), frame);
    }

    public static Vec3 feet(Player player, float partialTick) {
        Long drawn = FRAME_OF.get(player.getId());
        if (drawn != null && drawn == frame) {
            Vec3 feet = FEET.get(player.getId());
            if (feet != null) return feet;
        }
        return player.getPosition(partialTick);
    }
}
