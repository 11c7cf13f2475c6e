/*
 * Builds two armor mesh layers for a humanoid model. outer() adds crown, pauldron, chest and boot
 * cubes to a base mesh inflated by 1.0, and inner() adds belt, tasset and knee cubes to one
 * inflated by 0.5. Each method starts from HumanoidArmorModel.createBodyLayer, empties the "hat"
 * part, looks up limb parts by name and attaches extra cubes to them as children, so the cubes
 * follow each limb's pose. It then wraps the mesh for a 64x32 texture. The methods share no state,
 * and every call builds a fresh mesh, so they can run in any order.
 */
package com.welnorex.divinity.client;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Static holder of layer factories; the string constants are the child names under which each
 * extra cube is registered on its parent part.
 */
final class DiviniumArmorLayers {
    /**
     * addOrReplaceChild replaces any child that already has the same name, so each name must stay
     * unique under its parent. A repeated name would silently drop the earlier cube instead of
     * adding a second one. The _TIP names mark the small diamond cubes placed on the top edge of
     * the matching crown piece.
     */
    static final String CROWN_POINT_C = "crown_point_c";
    static final String CROWN_POINT_C_TIP = "crown_point_c_tip";
    static final String CROWN_POINT_F0 = "crown_point_f0";
    static final String CROWN_POINT_F0_TIP = "crown_point_f0_tip";
    static final String CROWN_POINT_F1 = "crown_point_f1";
    static final String CROWN_POINT_F1_TIP = "crown_point_f1_tip";
    static final String CROWN_CORNER_F0 = "crown_corner_f0";
    static final String CROWN_CORNER_F0_TIP = "crown_corner_f0_tip";
    static final String CROWN_CORNER_B0 = "crown_corner_b0";
    static final String CROWN_CORNER_B0_TIP = "crown_corner_b0_tip";
    static final String CROWN_CORNER_F1 = "crown_corner_f1";
    static final String CROWN_CORNER_F1_TIP = "crown_corner_f1_tip";
    static final String CROWN_CORNER_B1 = "crown_corner_b1";
    static final String CROWN_CORNER_B1_TIP = "crown_corner_b1_tip";
    static final String CROWN_SIDE_M0 = "crown_side_m0";
    static final String CROWN_SIDE_M0_TIP = "crown_side_m0_tip";
    static final String CROWN_SIDE_00 = "crown_side_00";
    static final String CROWN_SIDE_00_TIP = "crown_side_00_tip";
    static final String CROWN_SIDE_01 = "crown_side_01";
    static final String CROWN_SIDE_01_TIP = "crown_side_01_tip";
    static final String CROWN_SIDE_M1 = "crown_side_m1";
    static final String CROWN_SIDE_M1_TIP = "crown_side_m1_tip";
    static final String CROWN_SIDE_10 = "crown_side_10";
    static final String CROWN_SIDE_10_TIP = "crown_side_10_tip";
    static final String CROWN_SIDE_11 = "crown_side_11";
    static final String CROWN_SIDE_11_TIP = "crown_side_11_tip";
    static final String CROWN_POINT_B0 = "crown_point_b0";
    static final String CROWN_POINT_B0_TIP = "crown_point_b0_tip";
    static final String CROWN_POINT_B1 = "crown_point_b1";
    static final String CROWN_POINT_B1_TIP = "crown_point_b1_tip";
    static final String CROWN_POINT_B2 = "crown_point_b2";
    static final String CROWN_POINT_B2_TIP = "crown_point_b2_tip";
    static final String CROWN_GEM = "crown_gem";

    /**
     * Names for the arm, body and leg pieces of the outer layer; the _R and _L pairs are mirrored
     * copies on the right and left limbs.
     */
    static final String PAULDRON_R = "pauldron_r";
    static final String PAULDRON_L = "pauldron_l";
    static final String PAULDRON_FLAP_R = "pauldron_flap_r";
    static final String PAULDRON_FLAP_L = "pauldron_flap_l";
    static final String PAULDRON_GEM_R = "pauldron_gem_r";
    static final String PAULDRON_GEM_L = "pauldron_gem_l";
    static final String CHEST_GEM = "chest_gem";
    static final String BOOT_CUFF_F_R = "boot_cuff_f_r";
    static final String BOOT_CUFF_B_R = "boot_cuff_b_r";
    static final String BOOT_CUFF_O_R = "boot_cuff_o_r";
    static final String BOOT_CUFF_I_R = "boot_cuff_i_r";
    static final String BOOT_CUFF_F_L = "boot_cuff_f_l";
    static final String BOOT_CUFF_B_L = "boot_cuff_b_l";
    static final String BOOT_CUFF_O_L = "boot_cuff_o_l";
    static final String BOOT_CUFF_I_L = "boot_cuff_i_l";
    static final String BOOT_TOE_R = "boot_toe_r";
    static final String BOOT_TOE_L = "boot_toe_l";
    static final String BOOT_GEM_R = "boot_gem_r";
    static final String BOOT_GEM_L = "boot_gem_l";

    /**
     * Names for the pieces of the inner layer, attached only to body and legs.
     */
    static final String BELT_BUCKLE = "belt_buckle";
    static final String TASSET_R = "tasset_r";
    static final String TASSET_L = "tasset_l";
    static final String TASSET_GEM_R = "tasset_gem_r";
    static final String TASSET_GEM_L = "tasset_gem_l";
    static final String KNEE_R = "knee_r";
    static final String KNEE_L = "knee_l";

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private DiviniumArmorLayers() {
    }

    /**
     * Builds the outer armor layer: the stock humanoid armor mesh plus every crown, pauldron,
     * chest-gem and boot cube, returned as a 64x32 layer.
     */
    static LayerDefinition outer() {
        // The 1.0 deformation grows only the base cubes from createBodyLayer, by 1.0 on every
        // side. For example, the 4-wide leg box spanning x -2..2 becomes -3..3. Cubes added below
        // pass no deformation, so their sizes are exact and many are placed just outside these
        // inflated faces.
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.0f));
        PartDefinition root = mesh.getRoot();

        // Replacing "hat" with an empty cube list keeps the part present, so lookups of it by name
        // still work, but nothing is drawn for it.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Pieces hung on these parts render in the part's local space and move with its pose, so a
        // pauldron swings with its arm and the crown turns with the head.
        PartDefinition rightArm = root.getChild("right_arm");
        PartDefinition leftArm = root.getChild("left_arm");
        PartDefinition head = root.getChild("head");
        PartDefinition body = root.getChild("body");
        PartDefinition rightLeg = root.getChild("right_leg");
        PartDefinition leftLeg = root.getChild("left_leg");

        // The 5.5x1.5x6.5 box maps a texture strip 2*(6.5+5.5)=24 wide and 6.5+1.5=8 tall, so
        // offset (24,0) covers u 24..48. The z rotation of 0.12 radians (about 6.9 degrees) tilts
        // the plate about the arm's pivot.
        rightArm.addOrReplaceChild(
                PAULDRON_R,
                CubeListBuilder.create()
                        .texOffs(24, 0).mirror(false)
                        .addBox(-4.5F, -3.75F, -3.25F, 5.5F, 1.5F, 6.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.12F));

        // Mirror of the right pauldron: x -1.0..4.5 against -4.5..1.0, the z tilt negated, and
        // mirror(true) flipping the texture horizontally so both sides read alike.
        leftArm.addOrReplaceChild(
                PAULDRON_L,
                CubeListBuilder.create()
                        .texOffs(24, 0).mirror(true)
                        .addBox(-1.0F, -3.75F, -3.25F, 5.5F, 1.5F, 6.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.12F));

        // The flap spans x -5.0..-4.0, just outside the pauldron's -4.5 edge. It carries the same
        // 0.12 tilt, so the two stay aligned under one shared pivot. Its strip is 2*(6.2+1.0)=14.4
        // wide from u 48, ending near 62.4 inside the 64-wide texture.
        rightArm.addOrReplaceChild(
                PAULDRON_FLAP_R,
                CubeListBuilder.create()
                        .texOffs(48, 0).mirror(false)
                        .addBox(-5.0F, -2.5F, -3.1F, 1.0F, 2.5F, 6.2F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.12F));

        leftArm.addOrReplaceChild(
                PAULDRON_FLAP_L,
                CubeListBuilder.create()
                        .texOffs(48, 0).mirror(true)
                        .addBox(4.0F, -2.5F, -3.1F, 1.0F, 2.5F, 6.2F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.12F));

        // The gem spans x -5.4..-5.0 on the flap's outer face at -5.0. It keeps the same pivot and
        // tilt, so it stays on the flap; changing either of them alone would make it float off.
        rightArm.addOrReplaceChild(
                PAULDRON_GEM_R,
                CubeListBuilder.create()
                        .texOffs(0, 0).mirror(false)
                        .addBox(-5.4F, -1.8F, -0.6F, 0.4F, 1.2F, 1.2F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.12F));

        leftArm.addOrReplaceChild(
                PAULDRON_GEM_L,
                CubeListBuilder.create()
                        .texOffs(0, 0).mirror(true)
                        .addBox(5.0F, -1.8F, -0.6F, 0.4F, 1.2F, 1.2F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.12F));

        // All crown pieces end at y -8.0. Here -10.5+2.5=-8.0, and the front points and corners
        // below work out the same (-9.8+1.8, -9.4+1.4), so they share one base line. The front row
        // spans z -5.1..-4.4 and the back row 4.4..5.1.
        head.addOrReplaceChild(
                CROWN_POINT_C,
                CubeListBuilder.create()
                        .texOffs(0, 3).mirror(false)
                        .addBox(-1.0F, -10.5F, -5.1F, 2.0F, 2.5F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Tips are centered boxes on a pivot at the matching point's top edge and front-to-back
        // center (z -4.75). The 45-degree z turn (0.7854 rad) makes each tip a diamond. Its
        // half-diagonal 0.71*sqrt(2) is about 1.0, matching the 2.0-wide point below, so the
        // diamond's side corners meet the point's edges.
        head.addOrReplaceChild(
                CROWN_POINT_C_TIP,
                CubeListBuilder.create()
                        .texOffs(32, 8).mirror(false)
                        .addBox(-0.71F, -0.71F, -0.3F, 1.42F, 1.42F, 0.6F),
                PartPose.offsetAndRotation(0.0F, -10.5F, -4.75F, 0.0F, 0.0F, 0.7854F));

        // Points f0 and f1 are mirrored about x=0. This one spans x -3.35..-2.15, centered at
        // -2.75, the x its tip uses as a pivot.
        head.addOrReplaceChild(
                CROWN_POINT_F0,
                CubeListBuilder.create()
                        .texOffs(4, 0).mirror(false)
                        .addBox(-3.35F, -9.8F, -5.1F, 1.2F, 1.8F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Half-size 0.425 gives a half-diagonal of about 0.60, matching the 1.2-wide point; the
        // pivot must move with the point's center if that box moves.
        head.addOrReplaceChild(
                CROWN_POINT_F0_TIP,
                CubeListBuilder.create()
                        .texOffs(37, 8).mirror(false)
                        .addBox(-0.425F, -0.425F, -0.3F, 0.85F, 0.85F, 0.6F),
                PartPose.offsetAndRotation(-2.75F, -9.8F, -4.75F, 0.0F, 0.0F, 0.7854F));

        head.addOrReplaceChild(
                CROWN_POINT_F1,
                CubeListBuilder.create()
                        .texOffs(4, 0).mirror(false)
                        .addBox(2.15F, -9.8F, -5.1F, 1.2F, 1.8F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_POINT_F1_TIP,
                CubeListBuilder.create()
                        .texOffs(37, 8).mirror(false)
                        .addBox(-0.425F, -0.425F, -0.3F, 0.85F, 0.85F, 0.6F),
                PartPose.offsetAndRotation(2.75F, -9.8F, -4.75F, 0.0F, 0.0F, 0.7854F));

        // The four corners fill x ±4.0..5.1 at z ±4.4..5.1; the outer edges at ±5.1 set the
        // crown's square outline. Each corner is centered at x ±4.55, where its tip is pivoted.
        head.addOrReplaceChild(
                CROWN_CORNER_F0,
                CubeListBuilder.create()
                        .texOffs(40, 8).mirror(false)
                        .addBox(-5.1F, -9.4F, -5.1F, 1.1F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Half-size 0.35 gives a half-diagonal of about 0.49, close to the 1.1-wide corner's
        // half-width of 0.55.
        head.addOrReplaceChild(
                CROWN_CORNER_F0_TIP,
                CubeListBuilder.create()
                        .texOffs(44, 8).mirror(false)
                        .addBox(-0.35F, -0.35F, -0.3F, 0.7F, 0.7F, 0.6F),
                PartPose.offsetAndRotation(-4.55F, -9.4F, -4.75F, 0.0F, 0.0F, 0.7854F));

        // Back-left corner; only z differs from the front one (4.4 against -5.1), and its tip
        // pivot moves to z 4.75 to match.
        head.addOrReplaceChild(
                CROWN_CORNER_B0,
                CubeListBuilder.create()
                        .texOffs(40, 8).mirror(false)
                        .addBox(-5.1F, -9.4F, 4.4F, 1.1F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_CORNER_B0_TIP,
                CubeListBuilder.create()
                        .texOffs(44, 8).mirror(false)
                        .addBox(-0.35F, -0.35F, -0.3F, 0.7F, 0.7F, 0.6F),
                PartPose.offsetAndRotation(-4.55F, -9.4F, 4.75F, 0.0F, 0.0F, 0.7854F));

        head.addOrReplaceChild(
                CROWN_CORNER_F1,
                CubeListBuilder.create()
                        .texOffs(40, 8).mirror(false)
                        .addBox(4.0F, -9.4F, -5.1F, 1.1F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_CORNER_F1_TIP,
                CubeListBuilder.create()
                        .texOffs(44, 8).mirror(false)
                        .addBox(-0.35F, -0.35F, -0.3F, 0.7F, 0.7F, 0.6F),
                PartPose.offsetAndRotation(4.55F, -9.4F, -4.75F, 0.0F, 0.0F, 0.7854F));

        head.addOrReplaceChild(
                CROWN_CORNER_B1,
                CubeListBuilder.create()
                        .texOffs(40, 8).mirror(false)
                        .addBox(4.0F, -9.4F, 4.4F, 1.1F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_CORNER_B1_TIP,
                CubeListBuilder.create()
                        .texOffs(44, 8).mirror(false)
                        .addBox(-0.35F, -0.35F, -0.3F, 0.7F, 0.7F, 0.6F),
                PartPose.offsetAndRotation(4.55F, -9.4F, 4.75F, 0.0F, 0.0F, 0.7854F));

        // Side pieces are defined around their pivot with y from 0 down to 1.8, then turned 90
        // degrees about y (1.5708 rad), so their 1.2 width runs along z. Centered at x -4.75 with
        // half-thickness 0.35, they fill -5.1..-4.4, the same band as the front and back rows.
        head.addOrReplaceChild(
                CROWN_SIDE_M0,
                CubeListBuilder.create()
                        .texOffs(4, 0).mirror(false)
                        .addBox(-0.6F, 0.0F, -0.35F, 1.2F, 1.8F, 0.7F),
                PartPose.offsetAndRotation(-4.75F, -9.8F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // A side tip faces along x, so it is turned 45 degrees about x rather than z. It shares
        // the side piece's pivot exactly, which puts its center on the piece's top edge.
        head.addOrReplaceChild(
                CROWN_SIDE_M0_TIP,
                CubeListBuilder.create()
                        .texOffs(47, 9).mirror(false)
                        .addBox(-0.3F, -0.425F, -0.425F, 0.6F, 0.85F, 0.85F),
                PartPose.offsetAndRotation(-4.75F, -9.8F, 0.0F, 0.7854F, 0.0F, 0.0F));

        // Smaller side pieces sit at z ±2.75, the same spacing as the front points f0 and f1.
        // Their pivot y of -9.4 plus 1.4 height again reaches the -8.0 base.
        head.addOrReplaceChild(
                CROWN_SIDE_00,
                CubeListBuilder.create()
                        .texOffs(50, 9).mirror(false)
                        .addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(-4.75F, -9.4F, -2.75F, 0.0F, 1.5708F, 0.0F));

        // Half-size 0.285 gives a half-diagonal of about 0.40, the half-width of the 0.8-wide side
        // piece.
        head.addOrReplaceChild(
                CROWN_SIDE_00_TIP,
                CubeListBuilder.create()
                        .texOffs(53, 9).mirror(false)
                        .addBox(-0.3F, -0.285F, -0.285F, 0.6F, 0.57F, 0.57F),
                PartPose.offsetAndRotation(-4.75F, -9.4F, -2.75F, 0.7854F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_01,
                CubeListBuilder.create()
                        .texOffs(50, 9).mirror(false)
                        .addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(-4.75F, -9.4F, 2.75F, 0.0F, 1.5708F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_01_TIP,
                CubeListBuilder.create()
                        .texOffs(53, 9).mirror(false)
                        .addBox(-0.3F, -0.285F, -0.285F, 0.6F, 0.57F, 0.57F),
                PartPose.offsetAndRotation(-4.75F, -9.4F, 2.75F, 0.7854F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_M1,
                CubeListBuilder.create()
                        .texOffs(4, 0).mirror(false)
                        .addBox(-0.6F, 0.0F, -0.35F, 1.2F, 1.8F, 0.7F),
                PartPose.offsetAndRotation(4.75F, -9.8F, 0.0F, 0.0F, 1.5708F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_M1_TIP,
                CubeListBuilder.create()
                        .texOffs(47, 9).mirror(false)
                        .addBox(-0.3F, -0.425F, -0.425F, 0.6F, 0.85F, 0.85F),
                PartPose.offsetAndRotation(4.75F, -9.8F, 0.0F, 0.7854F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_10,
                CubeListBuilder.create()
                        .texOffs(50, 9).mirror(false)
                        .addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(4.75F, -9.4F, -2.75F, 0.0F, 1.5708F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_10_TIP,
                CubeListBuilder.create()
                        .texOffs(53, 9).mirror(false)
                        .addBox(-0.3F, -0.285F, -0.285F, 0.6F, 0.57F, 0.57F),
                PartPose.offsetAndRotation(4.75F, -9.4F, -2.75F, 0.7854F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_11,
                CubeListBuilder.create()
                        .texOffs(50, 9).mirror(false)
                        .addBox(-0.4F, 0.0F, -0.35F, 0.8F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(4.75F, -9.4F, 2.75F, 0.0F, 1.5708F, 0.0F));

        head.addOrReplaceChild(
                CROWN_SIDE_11_TIP,
                CubeListBuilder.create()
                        .texOffs(53, 9).mirror(false)
                        .addBox(-0.3F, -0.285F, -0.285F, 0.6F, 0.57F, 0.57F),
                PartPose.offsetAndRotation(4.75F, -9.4F, 2.75F, 0.7854F, 0.0F, 0.0F));

        // The back row is not a copy of the front: the outer back points are the small 0.8-wide
        // shape (x -3.15..-2.35, centered -2.75), and the center one is the 1.2-wide shape.
        head.addOrReplaceChild(
                CROWN_POINT_B0,
                CubeListBuilder.create()
                        .texOffs(50, 9).mirror(false)
                        .addBox(-3.15F, -9.4F, 4.4F, 0.8F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_POINT_B0_TIP,
                CubeListBuilder.create()
                        .texOffs(56, 9).mirror(false)
                        .addBox(-0.285F, -0.285F, -0.3F, 0.57F, 0.57F, 0.6F),
                PartPose.offsetAndRotation(-2.75F, -9.4F, 4.75F, 0.0F, 0.0F, 0.7854F));

        // The back center point spans x -0.6..0.6 and reaches only y -9.8, lower than the front
        // center point's -10.5.
        head.addOrReplaceChild(
                CROWN_POINT_B1,
                CubeListBuilder.create()
                        .texOffs(4, 0).mirror(false)
                        .addBox(-0.6F, -9.8F, 4.4F, 1.2F, 1.8F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_POINT_B1_TIP,
                CubeListBuilder.create()
                        .texOffs(37, 8).mirror(false)
                        .addBox(-0.425F, -0.425F, -0.3F, 0.85F, 0.85F, 0.6F),
                PartPose.offsetAndRotation(0.0F, -9.8F, 4.75F, 0.0F, 0.0F, 0.7854F));

        head.addOrReplaceChild(
                CROWN_POINT_B2,
                CubeListBuilder.create()
                        .texOffs(50, 9).mirror(false)
                        .addBox(2.35F, -9.4F, 4.4F, 0.8F, 1.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        head.addOrReplaceChild(
                CROWN_POINT_B2_TIP,
                CubeListBuilder.create()
                        .texOffs(56, 9).mirror(false)
                        .addBox(-0.285F, -0.285F, -0.3F, 0.57F, 0.57F, 0.6F),
                PartPose.offsetAndRotation(2.75F, -9.4F, 4.75F, 0.0F, 0.0F, 0.7854F));

        // The gem spans z -5.5..-5.0, overlapping the front center point's face at -5.1 by 0.1 so
        // no gap shows. Its y range of -9.1..-7.5 reaches 0.5 below the crown's -8.0 base.
        head.addOrReplaceChild(
                CROWN_GEM,
                CubeListBuilder.create()
                        .texOffs(59, 9).mirror(false)
                        .addBox(-0.8F, -9.1F, -5.5F, 1.6F, 1.6F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The body's base box spans z -2..2 and is inflated to -3..3, so this gem at z
        // -3.75..-2.75 sits 0.25 inside the front face and stands 0.75 out of it.
        body.addOrReplaceChild(
                CHEST_GEM,
                CubeListBuilder.create()
                        .texOffs(32, 11).mirror(false)
                        .addBox(-1.0F, 3.5F, -3.75F, 2.0F, 2.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Right-leg cuff plates sit just outside the inflated leg faces at z ±3 (front -3.2..-2.9,
        // back 2.9..3.2) over y 6.4..7.2.
        rightLeg.addOrReplaceChild(
                BOOT_CUFF_F_R,
                CubeListBuilder.create()
                        .texOffs(38, 12).mirror(false)
                        .addBox(-3.2F, 6.4F, -3.2F, 6.4F, 0.8F, 0.3F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        rightLeg.addOrReplaceChild(
                BOOT_CUFF_B_R,
                CubeListBuilder.create()
                        .texOffs(38, 12).mirror(false)
                        .addBox(-3.2F, 6.4F, 2.9F, 6.4F, 0.8F, 0.3F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The side cuffs are 6 long along local x and turned 90 degrees about y so they run along
        // z. Pivoted at x ±3.05, they sit just past the inflated ±3.0 leg face. Local y 0.02..0.78
        // keeps them 0.02 inside the front and back plates' top and bottom.
        rightLeg.addOrReplaceChild(
                BOOT_CUFF_O_R,
                CubeListBuilder.create()
                        .texOffs(32, 14).mirror(false)
                        .addBox(-3.0F, 0.02F, -0.13F, 6.0F, 0.76F, 0.26F),
                PartPose.offsetAndRotation(3.05F, 6.4F, 0.0F, 0.0F, 1.5708F, 0.0F));

        rightLeg.addOrReplaceChild(
                BOOT_CUFF_I_R,
                CubeListBuilder.create()
                        .texOffs(32, 14).mirror(false)
                        .addBox(-3.0F, 0.02F, -0.13F, 6.0F, 0.76F, 0.26F),
                PartPose.offsetAndRotation(-3.05F, 6.4F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // The left-leg pieces use y 6.35 and z offsets 0.05 further out than the right leg's 6.4
        // and ±3.2, so the two legs are not exact copies. Edits made to one side must carry that
        // 0.05 difference across.
        leftLeg.addOrReplaceChild(
                BOOT_CUFF_F_L,
                CubeListBuilder.create()
                        .texOffs(38, 12).mirror(false)
                        .addBox(-3.2F, 6.35F, -3.25F, 6.4F, 0.8F, 0.3F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        leftLeg.addOrReplaceChild(
                BOOT_CUFF_B_L,
                CubeListBuilder.create()
                        .texOffs(38, 12).mirror(false)
                        .addBox(-3.2F, 6.35F, 2.95F, 6.4F, 0.8F, 0.3F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        leftLeg.addOrReplaceChild(
                BOOT_CUFF_O_L,
                CubeListBuilder.create()
                        .texOffs(32, 14).mirror(false)
                        .addBox(-3.0F, 0.02F, -0.13F, 6.0F, 0.76F, 0.26F),
                PartPose.offsetAndRotation(3.05F, 6.35F, 0.0F, 0.0F, 1.5708F, 0.0F));

        leftLeg.addOrReplaceChild(
                BOOT_CUFF_I_L,
                CubeListBuilder.create()
                        .texOffs(32, 14).mirror(false)
                        .addBox(-3.0F, 0.02F, -0.13F, 6.0F, 0.76F, 0.26F),
                PartPose.offsetAndRotation(-3.05F, 6.35F, 0.0F, 0.0F, 1.5708F, 0.0F));

        // The toe plate spans y 10..12.5 on the leg's front at z -3.3..-2.9, just past the
        // inflated face at -3.0.
        rightLeg.addOrReplaceChild(
                BOOT_TOE_R,
                CubeListBuilder.create()
                        .texOffs(52, 12).mirror(false)
                        .addBox(-2.2F, 10.0F, -3.3F, 4.4F, 2.5F, 0.4F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        leftLeg.addOrReplaceChild(
                BOOT_TOE_L,
                CubeListBuilder.create()
                        .texOffs(52, 12).mirror(true)
                        .addBox(-2.2F, 9.95F, -3.35F, 4.4F, 2.5F, 0.4F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The gem spans z -3.6..-3.3, resting on the toe plate's front face at -3.3 and centered
        // on x with a 1.2 square.
        rightLeg.addOrReplaceChild(
                BOOT_GEM_R,
                CubeListBuilder.create()
                        .texOffs(44, 10).mirror(false)
                        .addBox(-0.6F, 10.6F, -3.6F, 1.2F, 1.2F, 0.3F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        leftLeg.addOrReplaceChild(
                BOOT_GEM_L,
                CubeListBuilder.create()
                        .texOffs(44, 10).mirror(true)
                        .addBox(-0.6F, 10.55F, -3.65F, 1.2F, 1.2F, 0.3F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // 64x32 is the texture size that every texOffs above is laid out against; a strip that
        // runs past it would sample outside the texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Builds the inner armor layer: the stock mesh at 0.5 inflation plus belt, tasset and knee
     * cubes. Head and arm parts get no extra cubes.
     */
    static LayerDefinition inner() {
        // With 0.5 inflation the body's z -2..2 becomes -2.5..2.5, and the pieces below are placed
        // against that face rather than the ±3 of the outer layer.
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(new CubeDeformation(0.5f));
        PartDefinition root = mesh.getRoot();

        // As in outer(), the hat stays present as a part but has no cubes.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Only the parts that receive extra cubes in this layer are looked up.
        PartDefinition body = root.getChild("body");
        PartDefinition rightLeg = root.getChild("right_leg");
        PartDefinition leftLeg = root.getChild("left_leg");

        // The buckle's back face at z -2.5 lies exactly on the inflated body front, and the buckle
        // stands 0.8 out from it.
        body.addOrReplaceChild(
                BELT_BUCKLE,
                CubeListBuilder.create()
                        .texOffs(0, 0).mirror(false)
                        .addBox(-1.5F, 6.75F, -3.3F, 3.0F, 2.5F, 0.8F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Right and left tassets mirror about x=0 (x -4.3..-1.1 against 1.1..4.3). They hang at y
        // 8.8..13.0, past the inflated body's bottom at 12.5.
        body.addOrReplaceChild(
                TASSET_R,
                CubeListBuilder.create()
                        .texOffs(8, 0).mirror(false)
                        .addBox(-4.3F, 8.8F, -3.35F, 3.2F, 4.2F, 0.8F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        body.addOrReplaceChild(
                TASSET_L,
                CubeListBuilder.create()
                        .texOffs(8, 0).mirror(true)
                        .addBox(1.1F, 8.8F, -3.35F, 3.2F, 4.2F, 0.8F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Each gem spans z -3.6..-3.35 on its tasset's front face at -3.35, centered on the
        // tasset's x (-2.7 right, 2.7 left).
        body.addOrReplaceChild(
                TASSET_GEM_R,
                CubeListBuilder.create()
                        .texOffs(16, 0).mirror(false)
                        .addBox(-3.1F, 10.5F, -3.6F, 0.8F, 0.8F, 0.25F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        body.addOrReplaceChild(
                TASSET_GEM_L,
                CubeListBuilder.create()
                        .texOffs(16, 0).mirror(true)
                        .addBox(2.3F, 10.5F, -3.6F, 0.8F, 0.8F, 0.25F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The inflated leg front is at z -2.5, so the knee plate at -3.05..-2.4 overlaps it by 0.1
        // and stands out 0.55.
        rightLeg.addOrReplaceChild(
                KNEE_R,
                CubeListBuilder.create()
                        .texOffs(19, 0).mirror(false)
                        .addBox(-2.0F, 4.0F, -3.05F, 4.0F, 2.5F, 0.65F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Same 0.05 left-leg offset as the boot pieces in outer(): y 3.95 and z -3.1 against 4.0
        // and -3.05.
        leftLeg.addOrReplaceChild(
                KNEE_L,
                CubeListBuilder.create()
                        .texOffs(19, 0).mirror(true)
                        .addBox(-2.0F, 3.95F, -3.1F, 4.0F, 2.5F, 0.65F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Same 64x32 texture size as the outer layer; the texOffs here form a separate layout for
        // this layer's texture.
        return LayerDefinition.create(mesh, 64, 32);
    }
}
