/*
 * Draws boss heads as stand-alone models, for the block renderer and, with the scale from
 * itemScale, for an item form. The first draw of a kind bakes its head parts from vanilla entity
 * layers or colossus shapes, clears their position and rotation, and keeps them in PARTS, so every
 * later draw reuses the same ModelPart objects. draw flips the pose and centres it on the kind's
 * body box and ground line, then picks the layers for that kind: a plain cutout skin, eye or glow
 * layers at a fixed light, a CosmicRift skin for the Ender heads, or the Warden's pulsing emissive
 * layers.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.BossHead;
import com.welnorex.divinity.entity.client.AncientGiantEndermanRenderer;
import com.welnorex.divinity.entity.colossus.ColossusShape;
import com.welnorex.divinity.entity.colossus.CreeperColossusShape;
import com.welnorex.divinity.entity.colossus.EnderColossusShape;
import com.welnorex.divinity.entity.colossus.RottenColossusShape;
import com.welnorex.divinity.entity.colossus.SkeletonColossusShape;
import com.welnorex.divinity.entity.colossus.SpiderColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Draws a boss head as a free-standing model, scaled and posed around the
 * head's own body box.
 */
public final class BossHeadArt {

    // Each creature's skin and glow layers.
    private static final ResourceLocation ZOMBIE = texture("zombie/zombie");
    private static final ResourceLocation SKELETON = texture("skeleton/skeleton");
    private static final ResourceLocation CREEPER = texture("creeper/creeper");
    private static final ResourceLocation SPIDER = texture("spider/spider");
    private static final ResourceLocation SPIDER_EYES = texture("spider_eyes");
    private static final ResourceLocation IRON_GOLEM = texture("iron_golem/iron_golem");
    private static final ResourceLocation WARDEN = texture("warden/warden");
    /**
     * The Warden's three extra layers go over its plain skin in draw; the two spot layers get a
     * pulsing alpha.
     */
    private static final ResourceLocation WARDEN_GLOW = texture("warden/warden_bioluminescent_layer");
    private static final ResourceLocation WARDEN_SPOTS_1 = texture("warden/warden_pulsating_spots_1");
    private static final ResourceLocation WARDEN_SPOTS_2 = texture("warden/warden_pulsating_spots_2");

    private static ResourceLocation texture(final String name) {
        // Builds a path in the vanilla namespace, so "zombie/zombie" becomes
        // textures/entity/zombie/zombie.png.
        return ResourceLocation.withDefaultNamespace("textures/entity/" + name + ".png");
    }

    /**
     * Packed light passed to every glow pass in place of the caller's light, so eye and glow
     * layers look the same whatever light surrounds the head.
     */
    private static final int BRIGHT = 15728640;

    /** How far the Enderman's face is opened. */
    private static final float ENDERMAN_RIFTS = AncientGiantEndermanRenderer.riftOpening(0.93F);

    /** How far the Ender Colossus's face is opened (0..1). */
    private static final float ENDER_COLOSSUS_RIFTS = 0.08F;

    /** The head's parts, looked up from the models once and kept. */
    private static final Map<BossHead, ModelPart[]> PARTS = new EnumMap<>(BossHead.class);

    /**
     * Only static helpers, so it is never instantiated.
     */
    private BossHeadArt() { }

    /**
     * Reads the entity model set from the running client, so it works only once the client's
     * models are loaded; a kind is baked at most once and then served from PARTS.
     */
    private static ModelPart[] parts(final BossHead kind) {
        final ModelPart[] kept = PARTS.get(kind);
        if (kept != null) {
            return kept;
        }
        final EntityModelSet models = Minecraft.getInstance().getEntityModels();
        // Vanilla mobs give named children of their baked layer; zombie, skeleton and enderman
        // also take their "hat" overlay, which is drawn after the head.
        final ModelPart[] parts = switch (kind) {
            case ANCIENT_GIANT_ZOMBIE -> both(models.bakeLayer(ModelLayers.ZOMBIE), "head", "hat");
            case ANCIENT_GIANT_SKELETON -> both(models.bakeLayer(ModelLayers.SKELETON), "head", "hat");
            case ANCIENT_GIANT_CREEPER -> both(models.bakeLayer(ModelLayers.CREEPER), "head");
            case ANCIENT_GIANT_SPIDER -> both(models.bakeLayer(ModelLayers.SPIDER), "head");
            case ANCIENT_GIANT_ENDERMAN -> both(models.bakeLayer(ModelLayers.ENDERMAN), "head", "hat");
            case ANCIENT_GIANT_IRON_GOLEM -> both(models.bakeLayer(ModelLayers.IRON_GOLEM), "head");
            // The Warden's head is nested under bone and body, and it is taken with its own
            // children attached.
            case ANCIENT_GIANT_WARDEN -> new ModelPart[] {models.bakeLayer(ModelLayers.WARDEN)
                    .getChild("bone").getChild("body").getChild("head")};
            case ROTTEN_COLOSSUS -> colossus(RottenColossusShape.SHAPE, RottenColossusShape.HEAD_PART);
            case SKELETON_COLOSSUS -> colossus(SkeletonColossusShape.SHAPE, SkeletonColossusShape.HEAD_PART);
            case SPIDER_COLOSSUS -> colossus(SpiderColossusShape.SHAPE, SpiderColossusShape.HEAD);
            case CREEPER_COLOSSUS -> colossus(CreeperColossusShape.SHAPE, CreeperColossusShape.HEAD_PART);
            case ENDER_COLOSSUS -> colossus(EnderColossusShape.SHAPE, EnderColossusShape.HEAD_PART);
        };
        // The pose owns the position and turn, so they are cleared here
        // - what we keep must start flat and square.
        for (final ModelPart part : parts) {
            part.setPos(0.0F, 0.0F, 0.0F);
            part.setRotation(0.0F, 0.0F, 0.0F);
        }
        // What is stored here is what every later draw renders, so any state set on these parts
        // (such as skipDraw in the Warden pass) lasts across draws unless it is put back.
        PARTS.put(kind, parts);
        return parts;
    }

    /** The named children of a baked root. */
    private static ModelPart[] both(final ModelPart root, final String... names) {
        // The array follows the argument order, so ("head", "hat") gives [head, hat].
        final ModelPart[] parts = new ModelPart[names.length];
        for (int i = 0; i < names.length; i++) {
            parts[i] = root.getChild(names[i]);
        }
        return parts;
    }

    private static ModelPart[] colossus(final ColossusShape shape, final int head) {
        // Bakes a fresh root from the shape's layer each time and keeps only the part at index
        // head; the rest of that root is dropped.
        final ModelPart root = ColossusModel.layer(shape).bakeRoot();
        return new ModelPart[] {ColossusModel.parts(root, shape)[head]};
    }

    /**
     * How far to scale the free-standing head for its item form.
     */
    public static float itemScale(final BossHead kind) {
        final BossHead.Box feet = kind.body();
        final BossHead.Box reach = kind.visual();
        // The body fits within 8 pixels and the whole visual within 20,
        // each measured down from the ground line; the tighter limit wins.
        final float longestBody = Math.max(Math.max(feet.width(), feet.depth()), kind.ground() - feet.minY());
        final float longestReach = Math.max(Math.max(reach.width(), reach.depth()), kind.ground() - reach.minY());
        // Worked example: a body 16 wide and deep standing 16 below the ground gives 8 / 16 = 0.5,
        // and a visual 50 across gives 20 / 50 = 0.4, so the scale is 0.4.
        return Math.min(8.0F / longestBody, 20.0F / longestReach);
    }

    /**
     * Draw the head, scaled and centred on its body box.
     *
     * @param scale how large to draw it
     */
    public static void draw(final BossHead kind, final PoseStack pose, final MultiBufferSource buffers,
            final int light, final float gameTime, final float scale) {
        // The first call for a kind bakes and caches its parts.
        final ModelPart[] parts = parts(kind);
        final BossHead.Box feet = kind.body();

        // Pushed here and popped after the switch, so the flip and the offset never reach the
        // caller's pose.
        pose.pushPose();
        // Flip it the right way up, then put the body's centre and ground line
        // at the origin.
        pose.scale(-scale, -scale, scale);
        // Dividing by 16 turns model pixels into block units; because this comes after the scale,
        // the offset is in the model's own space, e.g. a centreX of 8 shifts by -0.5 before
        // scaling.
        pose.translate(-feet.centreX() / 16.0F, -kind.ground() / 16.0F, -feet.centreZ() / 16.0F);

        final int overlay = OverlayTexture.NO_OVERLAY;
        switch (kind) {
            case ANCIENT_GIANT_ZOMBIE -> plain(parts, pose, buffers, ZOMBIE, light);
            case ANCIENT_GIANT_SKELETON -> plain(parts, pose, buffers, SKELETON, light);
            case ANCIENT_GIANT_CREEPER -> plain(parts, pose, buffers, CREEPER, light);
            case ANCIENT_GIANT_SPIDER -> {
                // The spider carries its eyes as glowing spots, bright in the dark.
                plain(parts, pose, buffers, SPIDER, light);
                // Drawn after the skin, over the same parts, at the fixed glow light.
                glow(parts, pose, buffers, SPIDER_EYES);
            }
            case ANCIENT_GIANT_ENDERMAN -> {
                // The floor of 0.05 keeps the face a little open even if the computed opening is
                // smaller.
                rifted(parts, pose, buffers, CosmicRift.ENDERMAN_MASK,
                        AncientGiantEndermanRenderer.TEXTURE, Math.max(0.05F, ENDERMAN_RIFTS), light);
                glow(parts, pose, buffers, AncientGiantEndermanRenderer.EYES);
            }
            case ANCIENT_GIANT_IRON_GOLEM -> plain(parts, pose, buffers, IRON_GOLEM, light);
            case ANCIENT_GIANT_WARDEN -> {
                plain(parts, pose, buffers, WARDEN, light);
                // The Warden's array holds just the head.
                final ModelPart root = parts[0];
                // Only the head's own cubes take the glow layers; its children are skipped.
                root.getAllParts().forEach(part -> part.skipDraw = part != root);
                // The two spot layers pulse out of phase.
                final float spots1 = Math.max(0.0F, Mth.cos(gameTime * 0.045F) * 0.25F);
                final float spots2 = Math.max(0.0F, Mth.cos(gameTime * 0.045F + (float) Math.PI) * 0.25F);
                root.render(pose, buffers.getBuffer(DivinityRenderTypes.emissive(WARDEN_GLOW)),
                        light, overlay, 0xFFFFFFFF);
                // Alpha is floor(factor * 255), so a factor of 0.25 gives 63 and a factor of zero
                // hides the layer.
                root.render(pose, buffers.getBuffer(DivinityRenderTypes.emissive(WARDEN_SPOTS_1)),
                        light, overlay, FastColor.ARGB32.color(Mth.floor(spots1 * 255.0F), 255, 255, 255));
                root.render(pose, buffers.getBuffer(DivinityRenderTypes.emissive(WARDEN_SPOTS_2)),
                        light, overlay, FastColor.ARGB32.color(Mth.floor(spots2 * 255.0F), 255, 255, 255));
                // Must be put back, because these parts are cached and shared with every later
                // draw; without it the Warden's child parts would stay hidden.
                root.getAllParts().forEach(part -> part.skipDraw = false);
            }
            case ROTTEN_COLOSSUS -> plain(parts, pose, buffers, ColossusSkins.rotten(), light);
            case SKELETON_COLOSSUS -> {
                plain(parts, pose, buffers, ColossusSkins.skeleton(), light);
                glow(parts, pose, buffers, ColossusSkins.skeletonEyes());
            }
            case SPIDER_COLOSSUS -> {
                plain(parts, pose, buffers, ColossusSkins.spider(), light);
                glow(parts, pose, buffers, ColossusSkins.spiderEyes());
            }
            case CREEPER_COLOSSUS -> {
                plain(parts, pose, buffers, ColossusSkins.creeper(), light);
                glow(parts, pose, buffers, ColossusSkins.creeperGlow());
            }
            case ENDER_COLOSSUS -> {
                final ResourceLocation rifts = ColossusSkins.enderRift();
                // With no rift texture from ColossusSkins, the skin is drawn plain; the glow layer
                // is drawn either way.
                if (rifts != null) {
                    rifted(parts, pose, buffers, rifts, ColossusSkins.ender(), ENDER_COLOSSUS_RIFTS, light);
                } else {
                    plain(parts, pose, buffers, ColossusSkins.ender(), light);
                }
                glow(parts, pose, buffers, ColossusSkins.enderGlow());
            }
        }

        pose.popPose();
    }

    private static void plain(final ModelPart[] parts, final PoseStack pose, final MultiBufferSource buffers,
            final ResourceLocation texture, final int light) {
        // One cutout, no-cull buffer per texture, shared by all the parts and lit by the caller's
        // light.
        final VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        for (final ModelPart part : parts) {
            part.render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
        }
    }

    private static void glow(final ModelPart[] parts, final PoseStack pose, final MultiBufferSource buffers,
            final ResourceLocation texture) {
        // Ignores the caller's light and uses BRIGHT throughout.
        final VertexConsumer buffer = buffers.getBuffer(DivinityRenderTypes.eyes(texture));
        for (final ModelPart part : parts) {
            part.render(pose, buffer, BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    private static void rifted(final ModelPart[] parts, final PoseStack pose, final MultiBufferSource buffers,
            final ResourceLocation mask, final ResourceLocation texture, final float opening, final int light) {
        // Falls back to the plain texture while CosmicRift is not ready, so the head is drawn
        // either way.
        if (!CosmicRift.ready()) {
            plain(parts, pose, buffers, texture, light);
            return;
        }
        final VertexConsumer buffer = buffers.getBuffer(CosmicRift.skin(mask, texture));
        // The fixed tint and the opening are packed into one colour, which is passed to every
        // part's render.
        final int colour = CosmicRift.color(0.78F, 0.38F, 1.0F, opening);
        for (final ModelPart part : parts) {
            part.render(pose, buffer, light, OverlayTexture.NO_OVERLAY, colour);
        }
    }
}
