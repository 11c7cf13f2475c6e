package com.welnorex.divinity.client;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Ancient Steel armour's geometry, baked straight into model parts: the outer layer (helmet,
 * chestplate and boots) wears a back plate over the shoulders, the inner layer (leggings) does not.
 * Each glow layer is the same shape grown a little, so it lies over the armour it lights.
 */
final class AncientSteelArmorLayers {
    /** The outer body's parts that a player's cape covers. */
    static final List<String> UNDER_CAPE = List.of("back_plate");

    private AncientSteelArmorLayers() {
    }

    static ModelPart outer() {
        return armour(1.0F, true).bakeRoot();
    }

    static ModelPart outerGlow() {
        return armour(1.05F, true).bakeRoot();
    }

    static ModelPart inner() {
        return armour(0.5F, false).bakeRoot();
    }

    static ModelPart innerGlow() {
        return armour(0.55F, false).bakeRoot();
    }

    /** A humanoid grown by {@code grow} on every side, with the back plate when asked. */
    private static LayerDefinition armour(float grow, boolean plate) {
        CubeDeformation d = new CubeDeformation(grow);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, d), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, d.extend(0.5F)), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, d), PartPose.ZERO);
        if (plate) {
            body.addOrReplaceChild("back_plate", CubeListBuilder.create().texOffs(40, 0)
                    .addBox(-4.5F, -0.5F, 2.0F, 9.0F, 10.0F, 1.0F, d), PartPose.ZERO);
        }
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, d), PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, d), PartPose.offset(5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, d), PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, d), PartPose.offset(1.9F, 12.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }
}
