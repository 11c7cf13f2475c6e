package com.welnorex.divinity.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/**
 * Paints each player's rift onto their skin, on the player renderer's main
 * pass and on the first-person arm.
 */
public final class DivineSkin {

    //A rift: the mask texture it is drawn through and its colour.
    public record Rift(net.minecraft.resources.ResourceLocation mask, int color) {
    }

    //The entity whose body is currently being drawn, and the paint armed for it.
    private static LivingEntity drawing;
    private static LivingEntity pendingFor;
    private static net.minecraft.client.renderer.RenderType pendingType;
    private static int pending;

    private DivineSkin() {
    }

    //Saved state of the outer renders while entity renders nest; `end`
    // restores the most recent one.
    private static final java.util.ArrayDeque<Object[]> OUTER = new java.util.ArrayDeque<>();

    public static void begin(final LivingEntity entity) {
        if (drawing != null) {
            //Caps state left behind by begins that were never ended.
            if (OUTER.size() > 16) OUTER.clear();
            // Saves the outer render's entity, armed target, render type and colour so a nested
            // entity render can't overwrite them. The cap above runs before the push, so the stack
            // holds at most 17 entries.
            OUTER.push(new Object[]{drawing, pendingFor, pendingType, pending});
        }
        drawing = entity;
        // Only the target and type are cleared. The old colour stays in `pending`, but with
        // `pendingFor` null the colour hook returns the tint until `swap` arms paint again.
        pendingFor = null;
        pendingType = null;
    }

    public static void end() {
        // `push` adds at the head and `poll` takes from the head, so this restores the most recent
        // outer state. When the deque is empty, this is the outermost end and everything is
        // cleared.
        final var outer = OUTER.poll();
        if (outer == null) {
            drawing = null;
            pendingFor = null;
            pendingType = null;
            return;
        }
        drawing = (LivingEntity) outer[0];
        pendingFor = (LivingEntity) outer[1];
        pendingType = (net.minecraft.client.renderer.RenderType) outer[2];
        pending = (int) outer[3];
    }

    private static boolean announced;

    /**
     * Arms the paint for the body's textured draw: returns the divine-skin
     * render type when the player being drawn has a rift, and null (the body
     * renders plain) whenever any part of that chain is missing.
     */
    public static net.minecraft.client.renderer.RenderType swap(Object renderer,
            LivingEntity entity, boolean bodyVisible, boolean translucent,
            net.minecraft.client.renderer.RenderType current) {
        // Paint is armed only for a visible, non-translucent body of the entity passed to `begin`,
        // drawn by the player renderer, while the rift shader is ready. If any condition fails,
        // nothing is armed.
        if (current != null && bodyVisible && !translucent
                && entity == drawing
                && renderer instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer
                && entity instanceof net.minecraft.client.player.AbstractClientPlayer player
                && CosmicRift.ready()) {
            final var rift = DivineFormLayer.skinRift(player,
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
            // With no rift, nothing is armed and the body renders plain.
            if (rift == null) return null;
            final var type = CosmicRift.skin(rift.mask(), player.getSkin().texture());
            pend(entity, rift.color(), type);
            // Static flag, so this line is logged once per run.
            if (!announced) {
                announced = true;
                com.mojang.logging.LogUtils.getLogger().info(
                        "Divinity: divine skins drawn with their rifts (rendertype_divine_skin)");
            }
            return type;
        }
        return null;
    }

    /**
     * Arms the paint for the next textured draw of `entity`, with the colour
     * to use and the render type {@link #swap} chose.
     */
    public static void pend(
            final LivingEntity entity,
            int color,
            net.minecraft.client.renderer.RenderType type) {
        pendingFor = entity;
        pending = color;
        pendingType = type;
    }

    /**
     * Called at the body's draw site: the armed paint is dropped when that
     * draw did not use the render type {@link #swap} armed.
     */
    public static void drawnWith(net.minecraft.client.renderer.RenderType type) {
        // If the draw used a render type other than the armed one, the armed colour is dropped.
        // This keeps the rift colour off a draw that isn't the rift shader.
        if (pendingFor != null && pendingFor == drawing && type != pendingType) pendingFor = null;
    }

    //The player whose first-person arm is being drawn, and the buffers its
    // painted parts are drawn into.
    private static net.minecraft.client.player.AbstractClientPlayer hand;
    private static net.minecraft.client.renderer.MultiBufferSource handBuffers;

    public static void beginHand(net.minecraft.client.player.AbstractClientPlayer player,
            net.minecraft.client.renderer.MultiBufferSource buffers) {
        hand = player;
        handBuffers = buffers;
    }

    public static void endHand() {
        hand = null;
        handBuffers = null;
    }

    public static void renderHandPart(net.minecraft.client.model.geom.ModelPart part,
            com.mojang.blaze3d.vertex.PoseStack pose,
            com.mojang.blaze3d.vertex.VertexConsumer buffer, int light, int overlay) {
        final var player = hand;
        // Without an active hand, its buffers, a ready shader or a rift, the part is drawn plain
        // into the given buffer.
        if (player != null && handBuffers != null && CosmicRift.ready()) {
            final var rift = DivineFormLayer.skinRift(player,
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
            if (rift != null) {
                // Draws into the rift render type's buffer from `handBuffers` instead of the given
                // one, tinted with the rift colour. The return keeps the part from also being
                // drawn plain.
                part.render(pose,
                        handBuffers.getBuffer(CosmicRift.skin(rift.mask(), player.getSkin().texture())),
                        light, overlay, rift.color());
                return;
            }
        }
        part.render(pose, buffer, light, overlay);
    }

    /**
     * The vertex colour hook: returns the armed rift colour once, for the
     * draw of the entity it was armed for, and the given tint otherwise.
     */
    public static int color(int tint) {
        // Requiring `pendingFor == drawing` stops a colour armed for an outer entity from tinting
        // a nested entity's draw.
        if (pendingFor != null && pendingFor == drawing) {
            pendingFor = null;
            return pending;
        }
        return tint;
    }

    //Looked up by reflection and cached, so Iris need not be present.
    private static Boolean irisPresent;
    private static java.lang.reflect.Method irisInstance, irisPackInUse;

    static boolean shaderPackInUse() {
        // Resolved once. A missing class or a linkage failure is cached as false, so later calls
        // don't retry the lookup.
        if (irisPresent == null) {
            try {
                final var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisInstance = api.getMethod("getInstance");
                irisPackInUse = api.getMethod("isShaderPackInUse");
                irisPresent = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                irisPresent = false;
            }
        }
        if (!irisPresent) return false;
        try {
            // `getInstance` is invoked with a null receiver, so it is called as a static method.
            // Any reflective or runtime failure counts as no pack in use.
            return (boolean) irisPackInUse.invoke(irisInstance.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
