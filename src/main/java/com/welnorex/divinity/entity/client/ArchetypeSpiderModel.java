package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * The spider archetype rig: head, neck and abdomen on eight splayed legs, with wings low on the
 * abdomen and a halo over the head. The legs scuttle in two alternating sets of four and draw in
 * while it flies.
 */
public class ArchetypeSpiderModel<T extends Mob> extends HierarchicalModel<T> implements ArchetypeModel {
    private static final String[] LEGS = {"right_hind_leg", "left_hind_leg", "right_middle_hind_leg",
            "left_middle_hind_leg", "right_middle_front_leg", "left_middle_front_leg", "right_front_leg", "left_front_leg"};

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart[] legs = new ModelPart[LEGS.length];
    private final ArchetypeWing.Spec spec = ArchetypeWing.spec(ArchetypeKind.SPIDER);
    private final ArchetypeWing.Parts wings;
    private final ArchetypeWing.Drive drive = new ArchetypeWing.Drive();
    private final List<ModelPart> parts;
    private final ArchetypePose pose = new ArchetypePose();

    public ArchetypeSpiderModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        for (int i = 0; i < LEGS.length; i++) {
            legs[i] = root.getChild(LEGS[i]);
        }
        this.wings = new ArchetypeWing.Parts(root.getChild("body"));
        // Every part is reset to its baked pose each frame, so the += below never build up.
        this.parts = root.getAllParts().toList();
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(32, 4)
                .addBox(-4.0F, -4.0F, -8.0F, 8.0F, 8.0F, 8.0F), PartPose.offset(0.0F, 15.0F, -3.0F));
        root.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.offset(0.0F, 15.0F, 0.0F));
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 12)
                .addBox(-5.0F, -4.0F, -6.0F, 10.0F, 8.0F, 12.0F), PartPose.offset(0.0F, 15.0F, 9.0F));
        for (int i = 0; i < LEGS.length; i++) {
            boolean right = i % 2 == 0;
            // Pairs run from the hind pair at z 2 to the front pair at z -1.
            float z = 2.0F - i / 2;
            CubeListBuilder leg = CubeListBuilder.create().texOffs(18, 0);
            if (right) {
                leg.addBox(-15.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F);
            } else {
                leg.mirror().addBox(-1.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F);
            }
            root.addOrReplaceChild(LEGS[i], leg, PartPose.offset(right ? -4.0F : 4.0F, 15.0F, z));
        }
        ArchetypeWing.add(body, ArchetypeWing.spec(ArchetypeKind.SPIDER));
        return LayerDefinition.create(mesh, ArchetypeWing.TEX_W, ArchetypeWing.TEX_H);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public ArchetypePose pose() {
        return pose;
    }

    @Override
    public void setupAnim(T mob, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        ArchetypePose p = pose;
        for (ModelPart part : parts) {
            part.resetPose();
        }
        float fly = p.flight;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD - p.bodyTilt(ArchetypeKind.SPIDER) * Mth.DEG_TO_RAD;

        float sw = limbSwing * 0.6662F * 2.0F;
        for (int i = 0; i < legs.length; i++) {
            ModelPart leg = legs[i];
            // The right legs reach toward -x, so a negative turn about z splays them down.
            float side = i % 2 == 0 ? -1.0F : 1.0F;
            int pair = i / 2;
            // The legs fan out front to back and splay down; flight draws them in under the body.
            leg.yRot = side * (0.3927F * (pair - 1.5F));
            leg.zRot = side * (0.7854F + 0.35F * fly) - side * 0.12F * Mth.abs(pair - 1.5F);
            // Alternate sets of four step together.
            float phase = (i + pair) % 2 == 0 ? 0.0F : Mth.PI;
            leg.yRot += side * Mth.cos(sw + phase) * 0.4F * limbSwingAmount;
            leg.zRot -= side * Mth.abs(Mth.sin(sw * 0.5F + phase)) * 0.4F * limbSwingAmount;
        }

        ArchetypeWing.Drive d = drive.reset();
        d.open = p.wing;
        d.stroke = p.stroke() * fly;
        d.lag = p.strokeLag(0.07F) * fly;
        d.flex = p.wing * fly * ArchetypePose.flex(p.cycle);
        d.breathe = Mth.sin(ageInTicks * 0.07F) * 0.035F;
        ArchetypeWing.pose(wings, spec, d);
    }

    /** Draws the halo ring just over the head, turning slowly. */
    @Override
    public void renderHalo(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
        ArchetypePose p = pose;
        if (p.halo <= 0.01F) {
            return;
        }
        float radius = 4.6F * (0.35F + 0.65F * ArchetypePose.ease(p.halo));
        poseStack.pushPose();
        poseStack.translate(0.0F, (head.y - 6.5F + Mth.sin(p.age * 0.08F) * 0.35F) * PX, (head.z - 4.0F) * PX);
        poseStack.mulPose(Axis.YP.rotation(p.age * 0.03F));
        ArchetypeLight.ring(poseStack, out, radius, 1.0F, 0.6F, 40, color, light, overlay);
        poseStack.popPose();
    }

    @Override
    public void showRegalia(boolean visible) {
        wings.visible(visible);
    }

    @Override
    public float tiltPivotY() {
        return 0.5F;
    }
}
