/*
 * Previews and submits a Shaping formation from the client. Each client tick, while Shaping is
 * chosen, no screen or wheel is open and the divine laser key is down, it records whether the
 * player has material, aims, and refills the preview for the current shape and size. On the first
 * tick the key reads up, it sends the shape and size if the last preview was non-empty, then
 * clears the preview. The scroll handler changes the shape and sizes only while holding, and both
 * renderers just read the holding, preview and material state that the tick leaves behind.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.miracle.DivineMiracle;
import com.welnorex.divinity.miracle.Shaping;
import com.welnorex.divinity.network.ShapingPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Shaping, client side. While the Shaping miracle is chosen and the divine laser key is held, the
 * aimed formation is previewed; scrolling changes its size (shift scrolls the shape), and releasing
 * the key sends the formation to the server. The preview is a wireframe per block plus a soft flare,
 * gold for the replacing shape and pale otherwise.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientShaping {

    /** Current shape; SIZES keeps a separate size per shape. */
    private static int shape = 0;
    /**
     * Indexed by shape 0 to 2; size() clamps the stored value to the player's current maximum, and
     * a scroll writes the clamped result back.
     */
    private static final int[] SIZES = {3, 6, 3};

    /**
     * True from the first tick the key is down until the tick after it is released; it gates
     * scrolling, both renderers and the send.
     */
    private static boolean holding;
    /**
     * Replaced rather than mutated; empty when there is no hit or no material, so an empty preview
     * also blocks the send.
     */
    private static List<BlockPos> preview = List.of();
    /**
     * Whether Shaping.material was non-empty on the last held tick; the send and the HUD line both
     * depend on it.
     */
    private static boolean material;

    private ClientShaping() {
    }

    private static boolean chosen(LocalPlayer player) {
        return ClientAwakeningWheel.chosenMiracle(player) == DivineMiracle.SHAPING;
    }

    /**
     * The clamp to at least 1 is applied last, so it wins even if maxSize is below 1; for example,
     * a stored 3 with maxSize 2 gives 2, and with maxSize 0 gives 1.
     */
    private static int size(LocalPlayer player) {
        return Math.max(1, Math.min(SIZES[shape], Shaping.maxSize(player, shape)));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player or level, the state is dropped so no hold carries over into a later send.
        if (player == null || mc.level == null) {
            holding = false;
            preview = List.of();
            return;
        }
        // If the player switches miracle or opens a screen mid-hold, down turns false, so the
        // release branch runs but sends nothing.
        boolean available = chosen(player) && mc.screen == null && !ClientAwakeningWheel.isOpen();
        boolean down = available && AncientAwakeningClientEvents.DIVINE_LASER_KEY.isDown();
        if (down) {
            holding = true;
            material = !Shaping.material(player).isEmpty();
            // A partial tick of 1.0 aims from the end-of-tick pose.
            BlockHitResult hit = Shaping.aim(mc.level, player, 1.0F);
            preview = (hit == null || !material) ? List.of()
                    : Shaping.positions(mc.level, hit, shape, size(player));
            // Returning here keeps holding true, so the release branch below runs only on the
            // first tick the key is up.
            return;
        }
        if (holding) {
            holding = false;
            if (available && material && !preview.isEmpty()) {
                // The payload carries only shape and size, not the previewed positions.
                PacketDistributor.sendToServer(new ShapingPayload(shape, size(player)));
            }
            preview = List.of();
        }
    }

    /** Scroll resizes (shift scrolls the shape) — only while holding. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Zero deltas are ignored, and the event is only consumed while holding, so scrolling
        // behaves normally otherwise.
        if (!holding || player == null || event.getScrollDeltaY() == 0.0) {
            return;
        }
        event.setCanceled(true);
        // Any scroll amount becomes a single step.
        int step = event.getScrollDeltaY() > 0.0 ? 1 : -1;
        if (mc.options.keyShift.isDown()) {
            // floorMod wraps both ways: scrolling down from shape 0 gives 2, and scrolling up from
            // 2 gives 0.
            shape = Math.floorMod(shape + step, 3);
        } else {
            // Stepping starts from the clamped size, not the raw stored one; with a stored 6 and
            // maxSize 4, one step down gives 3.
            SIZES[shape] = Math.max(1, Math.min(Shaping.maxSize(player, shape), size(player) + step));
        }
        // Pitch rises with the size; size 3 plays at 1.35.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_HIT,
                1.2F + 0.05F * size(player), 0.4F));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens at a single stage, so the preview is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !holding || preview.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        boolean replace = shape == 2;
        // Taking game time modulo 1000 keeps the float precise, and the partial tick smooths the
        // pulse, which stays between 0.5 and 1.0.
        float time = (mc.level.getGameTime() % 1_000L) + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float pulse = 0.75F + 0.25F * (float) Math.sin(time * 0.3F);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();

        // The formation itself — one wireframe per block, gold for the replacing shape.
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        float r = replace ? 1.0F : 0.92F;
        float g = replace ? 0.80F : 0.95F;
        float b = replace ? 0.35F : 1.0F;
        for (BlockPos pos : preview) {
            // The pose stack is fresh, so boxes are moved into camera-relative space; deflating by
            // 0.02 keeps the lines just inside the block faces.
            AABB box = new AABB(pos).deflate(0.02).move(-cam.x, -cam.y, -cam.z);
            LevelRenderer.renderLineBox(pose, lines, box, r, g, b, 0.85F * pulse);
        }
        // The lines are flushed before the flare pass takes a different buffer.
        buffers.endBatch(RenderType.lines());

        // A faint flare at the centre of each block, skipped for large formations.
        if (preview.size() <= 256) {
            Vector3f l = camera.getLeftVector();
            Vector3f u = camera.getUpVector();
            // The camera's left and up vectors orient each flare toward the viewer.
            DivineFxGeo glow = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), cam,
                    new Vec3(l.x(), l.y(), l.z()), new Vec3(u.x(), u.y(), u.z()));
            // The flares use the wireframe colour at a much fainter alpha.
            DivineFxGeo.Rgba k = new DivineFxGeo.Rgba(r, g, b, 0.12F * pulse);
            for (BlockPos pos : preview) {
                glow.flare(Vec3.atCenterOf(pos), 0.55, k);
            }
            buffers.endBatch(DivinityRenderTypes.rays());
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!holding || player == null || mc.options.hideGui) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int cx = graphics.guiWidth() / 2;
        int y = graphics.guiHeight() / 2 + 14;
        // With material, the line shows the shape name, size and block count, for example " · 3
        // (27)"; without material, it shows a warning in orange.
        Component line = material
                ? Component.translatable(Shaping.shapeKey(shape))
                        .append(" · " + size(player) + (preview.isEmpty() ? "" : "  (" + preview.size() + ")"))
                : Component.translatable("message.divinity.shaping.no_block");
        graphics.drawCenteredString(mc.font, line, cx, y, material ? 0xFFDCE6FF : 0xFFE0A070);
        graphics.drawCenteredString(mc.font,
                Component.translatable("shaping.divinity.controls"),
                cx, y + 11, 0xFF8A88A0);
    }
}
