/*
 * Renders each Colossus arrow entity purely as an energy-bolt trail, styled by its kind byte.
 * render maps the kind to a style, then draws the trail from the interpolated position back
 * against the heading, capped by the distance flown since launch. shouldRender always returns true
 * so frustum culling never hides a trail whose extent exceeds the entity box.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusArrowEntity;
import com.welnorex.divinity.entity.colossus.EnergyBolt;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws each Colossus arrow as an energy-bolt trail behind its flight, styled by its kind. */
public class ColossusArrowRenderer extends EntityRenderer<ColossusArrowEntity> {

    public ColossusArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Kinds without a case, including the plain shot, fall back to SHOT.
     */
    static EnergyBolt.Style style(byte kind) {
        return switch (kind) {
            case ColossusArrowEntity.SKY -> EnergyBolt.SKY;
            case ColossusArrowEntity.RAIN -> EnergyBolt.RAIN;
            case ColossusArrowEntity.SIEGE -> EnergyBolt.SIEGE;
            case ColossusArrowEntity.BURST -> EnergyBolt.BURST;
            default -> EnergyBolt.SHOT;
        };
    }

    @Override
    public void render(ColossusArrowEntity entity, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        // Lost arrows draw nothing at all, not even what the base renderer adds.
        if (!entity.lost()) {
            EnergyBolt.Style style = style(entity.kind());
            Vec3 heading = entity.heading();
            Vec3 at = entity.getPosition(partialTicks);
            // An arrow 2 blocks from its launch point, with a style length of 6, gets a trail of
            // 2, so the trail never appears behind the shooter.
            double back = Math.min(style.length(), at.distanceTo(entity.from()));
            // The trail reaches back against the heading, no farther than the launch point.
            EnergyBolts.draw(pose, buffer,
                    (float) (-heading.x * back), (float) (-heading.y * back), (float) (-heading.z * back),
                    0.0F, 0.0F, 0.0F, 1.0F, style, 1.0F, entity.tickCount + partialTicks);
            // The base render is still called after the trail so the usual entity extras, such as
            // a name tag, are drawn.
            super.render(entity, entityYaw, partialTicks, pose, buffer, packedLight);
        }
    }

    @Override
    public boolean shouldRender(ColossusArrowEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The bolt's trail lives outside its small box — always render.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(ColossusArrowEntity entity) {
        // The texture comes from ColossusSkins, although the trail itself is drawn by EnergyBolts.
        return ColossusSkins.bolt();
    }
}
