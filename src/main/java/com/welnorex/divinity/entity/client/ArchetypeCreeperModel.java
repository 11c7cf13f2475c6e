/*
 * Builds and animates a creeper-shaped model with gold ornaments, wings hung on the body and a
 * halo ring. Animation state is read from the ArchetypePose returned by pose(). Each setupAnim
 * call resets every part to its baked pose, then layers the walk swing, the flight tilt and a
 * filled wing Drive on top, and ArchetypeWing turns that Drive into wing rotations. renderHalo
 * reads the same pose to place the ring, and showRegalia hides or shows the wings and gold pieces
 * together.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.archetype.ArchetypeAct;
import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Creeper;

/**
 * The Creeper rig: the creeper frame with a gold crown and gold-capped legs, wings on the
 * body, and a halo ring drawn above the head.
 *
 * <p>In flight the legs tilt back on top of the walk swing and sway gently.
 */
public class ArchetypeCreeperModel<T extends Creeper> extends HierarchicalModel<T> implements ArchetypeModel {

	private final ModelPart root;
	private final ModelPart head;
	private final ModelPart body;
	private final ModelPart rightHindLeg;
	private final ModelPart leftHindLeg;
	private final ModelPart rightFrontLeg;
	private final ModelPart leftFrontLeg;

	/**
	 * Same spec that createBodyLayer uses to add the wings, so the posed wings match the baked
	 * geometry.
	 */
	private final ArchetypeWing.Spec spec = ArchetypeWing.spec(ArchetypeKind.CREEPER);
	private final ArchetypeWing.Parts wings;
	private final ArchetypeWing.Drive drive = new ArchetypeWing.Drive();
	private final List<ModelPart> parts;
	/**
	 * The crown plus the four leg caps, filled by the constructor.
	 */
	private final List<ModelPart> ornaments = new ArrayList<>();

	private final ArchetypePose pose = new ArchetypePose();

	public ArchetypeCreeperModel(ModelPart root) {
		this.root = root;
		this.head = root.getChild("head");
		this.body = root.getChild("body");
		this.rightHindLeg = root.getChild("right_hind_leg");
		this.leftHindLeg = root.getChild("left_hind_leg");
		this.rightFrontLeg = root.getChild("right_front_leg");
		this.leftFrontLeg = root.getChild("left_front_leg");
		this.wings = new ArchetypeWing.Parts(body);

		// Includes the wing parts under the body, so each of them is reset every frame too.
		this.parts = root.getAllParts().toList();
		this.ornaments.add(head.getChild("crown"));
		for (ModelPart leg : new ModelPart[]{rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg}) {
			// Depends on each leg having the "cap" child that leg() creates.
			ornaments.add(leg.getChild("cap"));
		}
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition head = partdefinition.addOrReplaceChild("head",
				CubeListBuilder.create().texOffs(0, 0)
						.addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
				PartPose.offset(0.0F, 6.0F, 0.0F));

		// Half a pixel wider than the head on each side, and it sits just above the head's top
		// face.
		head.addOrReplaceChild("crown",
				gold().addBox(-4.5F, -8.6F, -4.5F, 9.0F, 1.0F, 9.0F),
				PartPose.ZERO);

		PartDefinition body = partdefinition.addOrReplaceChild("body",
				CubeListBuilder.create().texOffs(16, 16)
						.addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F),
				PartPose.offset(0.0F, 6.0F, 0.0F));

		leg(partdefinition, "right_hind_leg",  -2.0F,  4.0F);
		leg(partdefinition, "left_hind_leg",    2.0F,  4.0F);
		leg(partdefinition, "right_front_leg", -2.0F, -4.0F);
		leg(partdefinition, "left_front_leg",   2.0F, -4.0F);

		ArchetypeWing.add(body, ArchetypeWing.spec(ArchetypeKind.CREEPER));

		// Texture size leaves room for the gold patch at (64, 24).
		return LayerDefinition.create(meshdefinition, 128, 64);
	}

	private static void leg(PartDefinition root, String name, float x, float z) {
		PartDefinition leg = root.addOrReplaceChild(name,
				CubeListBuilder.create().texOffs(0, 16)
						.addBox(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
				PartPose.offset(x, 18.0F, z));

		// Spans y 4.3 to 5.8 at the foot of the six-pixel leg and z −2.35 to −0.95, covering the
		// front face.
		leg.addOrReplaceChild("cap",
				gold().addBox(-2.3F, 4.3F, -2.35F, 4.6F, 1.5F, 1.4F),
				PartPose.ZERO);
	}

	private static CubeListBuilder gold() {
		return CubeListBuilder.create().texOffs(64, 24);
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
	public void setupAnim(T creeper, float limbSwing, float limbSwingAmount,
						  float ageInTicks, float netHeadYaw, float headPitch) {
		ArchetypePose p = pose;
		for (ModelPart part : parts) {
			// Later steps add to rotations with +=, so without this reset the offsets would pile
			// up from frame to frame.
			part.resetPose();
		}

		float fly = p.flight;

		// Head follows the look, countering the body tilt.
		head.yRot = netHeadYaw * ((float) Math.PI / 180F);
		// Body tilt is in degrees; subtracting it keeps the head's gaze level while the body
		// leans.
		head.xRot = headPitch * ((float) Math.PI / 180F) - p.bodyTilt(ArchetypeKind.CREEPER) * ((float) Math.PI / 180F);

		// The walk swing.
		float sw = limbSwing * 0.6662F;
		rightHindLeg.xRot  = Mth.cos(sw)          * 1.4F * limbSwingAmount;
		// Diagonal pairs move together: right hind with left front, left hind with right front.
		leftHindLeg.xRot   = Mth.cos(sw + (float) Math.PI) * 1.4F * limbSwingAmount;
		rightFrontLeg.xRot = Mth.cos(sw + (float) Math.PI) * 1.4F * limbSwingAmount;
		leftFrontLeg.xRot  = Mth.cos(sw)          * 1.4F * limbSwingAmount;

		// In flight the legs tilt back and sway.
		float sway = Mth.sin(ageInTicks * 0.1F) * 0.06F;
		// Each leg gets its own back tilt; at fly 1 and sway 0 the right hind leg gains 0.55 rad.
		// Sway enters with opposite signs, so the legs drift apart and together.
		rightHindLeg.xRot  += fly * (0.55F + sway);
		leftHindLeg.xRot   += fly * (0.50F - sway);
		rightFrontLeg.xRot += fly * (0.38F - sway);
		leftFrontLeg.xRot  += fly * (0.34F + sway);

		// Wing drive, posed by ArchetypeWing.
		ArchetypeWing.Drive d = drive.reset();
		// Swelling can open the wings on its own: a swell of 0.5 already gives a full open.
		d.open   = Math.max(p.wing, ArchetypePose.ease(Math.min(1.0F, p.swell * 2.0F)));
		// Stroke, lag and flex are scaled by flight, so they are zero on the ground.
		d.stroke = p.stroke() * fly;
		d.lag    = p.strokeLag(0.07F) * fly;
		d.flex   = p.wing * fly * ArchetypePose.flex(p.cycle);
		d.breathe = Mth.sin(ageInTicks * 0.07F) * 0.035F;

		if (p.swell > 0.0F) {
			// While swelling the wings rise, the strokes quiet down, and a tremor grows.
			float s = ArchetypePose.ease(Math.min(1.0F, p.swell * 1.6F));
			d.raise   = 0.45F * s;
			d.stroke *= 1.0F - s;
			d.lag    *= 1.0F - s;
			d.flex   *= 1.0F - s;
			// Tremor amplitude grows linearly with swell, up to 0.07 at a swell of 1.
			d.tremor  = Mth.sin(ageInTicks * 3.1F) * 0.07F * p.swell;
		} else if (p.phase == ArchetypeAct.UNFOLD) {
			d.raise = 0.55F * p.wing;
		}

		ArchetypeWing.pose(wings, spec, d);
	}

	/** Draws the halo ring, which drops, widens and spins faster as the creeper swells. */
	@Override
	public void renderHalo(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
		ArchetypePose p = pose;
		// A near-zero halo is skipped entirely.
		if (p.halo <= 0.01F) {
			return;
		}
		// k stays 0 until a swell of 0.05 and reaches 1 at 0.85; at a swell of 0.45 the input is
		// 0.5 before easing.
		float k = ArchetypePose.ease(Mth.clamp((p.swell - 0.05F) / 0.8F, 0.0F, 1.0F));
		// At rest the halo bobs gently above the head.
		float restY = -4.6F + Mth.sin(p.age * 0.08F) * 0.35F;
		// Model y grows downward, so moving from about −4.6 toward −2.2 lowers the ring onto the
		// head.
		float y = Mth.lerp(k, restY, -2.2F);
		// At full halo the rest radius is 5.1; as the halo shrinks toward zero it falls toward
		// 1.785.
		float rest = 5.1F * (0.35F + 0.65F * ArchetypePose.ease(p.halo));
		// At full swell the ring is 1.45 times wider, with an 8% pulse on top.
		float radius = rest * (1.0F + 0.45F * k + 0.08F * k * Mth.sin(p.age * 1.7F));
		float band = Mth.lerp(k, 1.0F, 1.8F);
		float thick = Mth.lerp(k, 0.6F, 1.1F);
		poseStack.pushPose();
		// 0.0625 turns model pixels into blocks.
		poseStack.translate(0.0F, y * 0.0625F, 0.0F);
		poseStack.mulPose(Axis.XP.rotationDegrees(16.0F * (1.0F - k)));
		// Spin rate climbs from 0.03 to 0.33 rad per unit of age as k goes from 0 to 1.
		poseStack.mulPose(Axis.YP.rotation(p.age * (0.03F + 0.30F * k)));
		ArchetypeLight.ring(poseStack, out, radius, band, thick, 40, color, light, overlay);
		poseStack.popPose();
	}

	@Override
	public void showRegalia(boolean visible) {
		// Wings and all five gold pieces switch together; the halo is not affected.
		wings.visible(visible);
		for (ModelPart part : ornaments) {
			part.visible = visible;
		}
	}

	@Override
	public float tiltPivotY() {
		return 1.0F;
	}
}
