package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.DiviniumBoltEntity;
import com.welnorex.divinity.entity.colossus.EnergyBolt;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a Divinium bolt in flight through {@link EnergyBolts}, in the
 * {@link EnergyBolt#DIVINIUM} style (or its critical variant).
 *
 * <p>Nothing is drawn once the bolt reports itself lost.
 */
public class DiviniumBoltRenderer extends EntityRenderer<DiviniumBoltEntity> {

    public DiviniumBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(DiviniumBoltEntity bolt, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // A lost bolt is skipped entirely, including the name-tag pass in super.render below.
        if (bolt.lost()) {
            return;
        }

        EnergyBolt.Style style = bolt.critical() ? EnergyBolt.DIVINIUM_CRITICAL : EnergyBolt.DIVINIUM;
        Vec3 head = bolt.getPosition(partialTick);
        Vec3 heading = bolt.heading();

        // The tail sits one bolt length back along the flight line, but never
        // further back than the distance actually flown.
        double length = Math.min(style.length(), head.distanceTo(bolt.from()));
        // The head is the pose origin and the tail is minus heading times length, so heading is
        // used as a per-block direction. For example, with a style length of 3 and only 1.2 blocks
        // flown, the tail sits 1.2 back. Both unit and distance are passed as 1.
        EnergyBolts.draw(pose, buffer,
                (float) (-heading.x * length),
                (float) (-heading.y * length),
                (float) (-heading.z * length),
                0f, 0f, 0f, 1f, style, 1f,
                bolt.tickCount + partialTick);

        super.render(bolt, yaw, partialTick, pose, buffer, light);
    }

    @Override
    public boolean shouldRender(DiviniumBoltEntity bolt, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Never culled.
        return true;
    }

    /**
     * The bolt texture; the bolt itself is drawn through {@link EnergyBolts}.
     */
    @Override
    public ResourceLocation getTextureLocation(DiviniumBoltEntity bolt) {
        return ColossusSkins.bolt();
    }
}
