/*
 * Keeps client-side faith state and draws it. Server payloads fill two static maps keyed by entity
 * id: per-worshipper views and playing gestures. Each client tick prunes gestures and, for a
 * deity, stores the believer under the crosshair in `looked`. The GUI hook turns `looked` into a
 * centred panel, and the living-entity hook draws a floating icon above known believers. All state
 * is cleared on logout, or on any tick without a player or level.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.faith.FaithLevel;
import com.welnorex.divinity.faith.FaithServants;
import com.welnorex.divinity.network.FaithGesturePayload;
import com.welnorex.divinity.network.FaithViewPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

/**
 * Client side of the faith system: the deity's second sight over worshippers.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientFaith {

    /** One worshipper's display state, as received from the server. */
    public record View(boolean known, int faith, String other, int otherFaith, boolean priest) {
        /** Constructor without the priest flag. */
        public View(boolean known, int faith, String other, int otherFaith) {
            // The four-argument form always sets priest to false.
            this(known, faith, other, otherFaith, false);
        }
    }

    /**
     * start is the entity's own tickCount when the gesture began, and duration is in ticks, so
     * timing follows entity age rather than wall time.
     */
    private record Gesture(int kind, int start, int duration) {}

    /**
     * Rebuilt in full by each view payload, so an entity left out of the latest payload has no
     * view and `view` returns null for it.
     */
    private static final Map<Integer, View> VIEW = new HashMap<>();
    private static final Map<Integer, Gesture> GESTURES = new HashMap<>();
    /**
     * Id of the believer under the crosshair, or -1 when there is none or the player is not a
     * deity.
     */
    private static int looked = -1;

    /** Range (blocks) within which a worshipper's symbol is drawn; it fades out near the edge. */
    private static final double SYMBOL_RANGE = 28.0;

    private ClientFaith() {
    }

    /**
     * Clearing first makes the map hold exactly the entries of this payload.
     */
    public static void handleView(FaithViewPayload payload) {
        VIEW.clear();
        payload.entries().forEach(e -> VIEW.put(e.id(),
                new View(e.known(), e.faith(), e.other(), e.otherFaith(), e.priest())));
    }

    /**
     * Payloads for entities not loaded in the client level are dropped.
     */
    public static void handleGesture(FaithGesturePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(payload.entityId());
        if (entity == null) {
            return;
        }
        if (payload.ticks() < 0) {
            // Stop request: end the current gesture shortly rather than snapping it off.
            Gesture g = GESTURES.get(payload.entityId());
            if (g != null) {
                // Shortens the running gesture to end at most 10 ticks from now. For example,
                // start 100, duration 60 and a stop at tick 120 give t=20, so the duration becomes
                // min(60, 30)=30. A gesture not yet started or already over is left alone.
                int t = entity.tickCount - g.start();
                if (t >= 0 && t < g.duration()) {
                    GESTURES.put(payload.entityId(),
                            new Gesture(g.kind(), g.start(), Math.min(g.duration(), t + 10)));
                }
            }
            return;
        }
        // Replaces any gesture already playing on the entity.
        GESTURES.put(payload.entityId(), new Gesture(payload.gesture(), entity.tickCount, payload.ticks()));
    }

    public static View view(Entity villager) {
        return VIEW.get(villager.getId());
    }

    /**
     * The gesture currently playing on this entity: {@code (kind, strength)} where strength comes
     * from {@link FaithPoses#weight}. Null once it has played out.
     */
    public static float[] gesture(Entity entity, float ageInTicks) {
        // ageInTicks must be on the same scale as tickCount, usually tickCount plus partial tick,
        // since it is compared with the stored start.
        Gesture g = GESTURES.get(entity.getId());
        if (g == null) {
            return null;
        }
        float t = ageInTicks - g.start();
        // A one-tick margin either side lets FaithPoses.weight shape the ends. Outside that window
        // the gesture counts as over.
        if (t > g.duration() + 1 || t < -1) {
            return null;
        }
        float w = FaithPoses.weight(t, g.duration());
        // The kind is packed as a float beside the weight, and a zero or negative weight is
        // treated as finished.
        return w <= 0.0f ? null : new float[] {g.kind(), w};
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            clear();
            return;
        }
        // Drop finished gestures and those of entities no longer loaded.
        GESTURES.entrySet().removeIf(e -> {
            Entity entity = minecraft.level.getEntity(e.getKey());
            // Entries are kept two ticks past their duration, beyond the one-tick window of
            // `gesture`, so the last fading frames still find them.
            return entity == null || entity.tickCount - e.getValue().start() > e.getValue().duration() + 2;
        });
        // Only deities pick, so `looked` stays -1 for everyone else and the panel never shows for
        // them.
        looked = AscensionState.isDeity(player) ? pick(minecraft, player) : -1;
    }

    /** The believer on the crosshair — villagers and Guard Villagers' guards. */
    private static int pick(Minecraft minecraft, LocalPlayer player) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            return -1;
        }
        // Reach grows with the square root of the player's scale but never drops below 16. A scale
        // of 4 gives 32 blocks.
        double reach = 16.0 * Math.max(1.0, Math.sqrt(player.getScale()));
        Vec3 eye = camera.getEyePosition(1.0f);
        Vec3 look = camera.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(reach));
        // Searches a box swept along the look ray and grown by 1, keeping only living believers
        // within reach squared of the eye.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end,
                camera.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0),
                e -> believer(e) && e.isAlive(), reach * reach);
        if (hit == null) {
            return -1;
        }
        // No pick through blocks between the eye and the believer.
        BlockHitResult wall = SableCompat.clip(minecraft.level,
                new ClipContext(eye, hit.getLocation(),
                        ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, camera));
        // A block hit counts only if it is nearer than the entity hit by more than 0.01 in squared
        // distance, so a block meeting the ray right at the entity does not hide it.
        if (wall.getType() == HitResult.Type.BLOCK
                && wall.getLocation().distanceToSqr(eye) < hit.getLocation().distanceToSqr(eye) - 0.01) {
            return -1;
        }
        return hit.getEntity().getId();
    }

    /** Badge drawn above a priest in place of the faith level icon. */
    static final ResourceLocation PRIEST_ICON = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/gui/faith/priest.png");

    /** Divinity's believers — villagers, and Guard Villagers' guards. */
    static boolean believer(Entity entity) {
        // The null check matters because `looked` can name an entity that has since unloaded.
        return entity instanceof Villager || entity != null && FaithServants.isGuardVillagersGuard(entity);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // The panel shows only while crouching with second sight on.
        if (player == null || minecraft.level == null || looked < 0
                || minecraft.options.hideGui || minecraft.screen != null
                || ClientAwakeningWheel.isOpen() || !player.isShiftKeyDown()) {
            return;
        }
        // Second sight can be toggled off while `looked` is still set.
        if (!ClientAwakeningWheel.visionOn(player)) {
            return;
        }
        // `looked` is from the last tick, so the entity may be gone. `believer` then rejects the
        // null.
        Entity villager = minecraft.level.getEntity(looked);
        if (!believer(villager)) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        FaithCanvas canvas = new GuiFaithCanvas(graphics, minecraft.font);
        Component name = villager.getName();
        View view = view(villager);
        boolean cloaked = ClientAwakeningWheel.cloakOn(player);
        float scale = 0.75f;
        // The width is measured in unscaled canvas units. Drawing from -w/2 after translating to
        // the screen centre, 9 pixels down and at z 400, centres the panel under the crosshair at
        // 0.75 scale.
        int w = FaithPanel.width(canvas, name, view, cloaked);
        graphics.pose().pushPose();
        graphics.pose().translate(graphics.guiWidth() / 2f, graphics.guiHeight() / 2f + 9, 400);
        graphics.pose().scale(scale, scale, 1);
        FaithPanel.draw(canvas, -w / 2, 0, name, view, cloaked);
        graphics.pose().popPose();
    }

    /**
     * A small symbol floating above a known worshipper, shown with second sight while crouching.
     * It fades out toward {@link #SYMBOL_RANGE}.
     */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity villager = event.getEntity();
        if (!believer(villager)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // This hook checks deity status directly, because it does not go through `looked`.
        if (player == null || !AscensionState.isDeity(player) || !ClientAwakeningWheel.visionOn(player)
                || !player.isShiftKeyDown()) {
            return;
        }
        if (villager.isInvisible()) {
            return;
        }
        View view = view(villager);
        if (view == null || !view.known()) {
            return;
        }
        FaithLevel level = FaithLevel.of(view.faith());
        // A priest shows its badge instead of the faith level icon.
        ResourceLocation icon = view.priest() ? PRIEST_ICON : level.icon();
        // Distance is measured from the camera entity, falling back to the player when there is
        // none.
        double distance = villager.distanceTo(minecraft.getCameraEntity() == null
                ? player : minecraft.getCameraEntity());
        if (icon == null || distance > SYMBOL_RANGE) {
            return;
        }
        // The icon is fully opaque within 24 blocks and fades over the last 4. At 26 blocks the
        // alpha is (28-26)/4=0.5, giving a=128.
        float alpha = (float) Mth.clamp((SYMBOL_RANGE - distance) / 4.0, 0.0, 1.0);
        float age = villager.tickCount + event.getPartialTick();

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Sits higher when a custom name tag is shown, so the icon clears it.
        double above = villager.hasCustomName() ? 0.85 : 0.5;
        // A slow sine bob of 0.04 blocks on top of the entity's height.
        pose.translate(0.0, villager.getBbHeight() + above + Mth.sin(age * 0.08f) * 0.04f, 0.0);
        // Rotating by the camera orientation turns the quad to face the viewer.
        pose.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // The half-size is larger for the DEVOUT and TERRIFIED levels.
        float s = level == FaithLevel.DEVOUT || level == FaithLevel.TERRIFIED ? 0.27f : 0.23f;
        Matrix4f matrix = pose.last().pose();
        VertexConsumer buffer = event.getMultiBufferSource().getBuffer(RenderType.text(icon));
        int a = Math.round(alpha * 255);
        // Packed full-bright light, so the icon ignores world lighting.
        int light = 0x00F000F0;
        // Quad corners CCW, both winding orders so the symbol reads from behind too.
        float[][] corners = {{-s, s, 0f, 0f}, {-s, -s, 0f, 1f}, {s, -s, 1f, 1f}, {s, s, 1f, 0f}};
        // Eight vertices in total, emitting the same four corners forward then reversed.
        for (int[] order : new int[][] {{0, 1, 2, 3}, {3, 2, 1, 0}}) {
            for (int i : order) {
                float[] v = corners[i];
                buffer.addVertex(matrix, v[0], v[1], 0f).setColor(255, 255, 255, a)
                        .setUv(v[2], v[3]).setLight(light);
            }
        }
        pose.popPose();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        StatueRenderer.forget();
    }

    /**
     * Resets the views, the gestures and the picked id together, so no panel or icon outlives the
     * session.
     */
    private static void clear() {
        VIEW.clear();
        GESTURES.clear();
        looked = -1;
    }
}
