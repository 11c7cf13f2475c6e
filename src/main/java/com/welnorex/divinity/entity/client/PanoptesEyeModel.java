/*
 * Builds and animates a layered eye model for PanoptesEyeEntity: a stepped sphere circled by three
 * meridian rings, a front iris of rings, spokes, pupil and eight folding petals, three tilted
 * segmented wheels, a rear ring of rays and four hanging strands. createBodyLayer defines the part
 * tree. The constructor takes the baked tree, keeps handles on the animated parts and sorts every
 * cube-bearing part into a void list or a solid list. setupAnim resets the pose, then sets
 * rotations, scales, offsets and strand visibility from the entity's state. Drawing takes two
 * passes over the same parts, and each pass hides the other pass's list.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.PanoptesEyeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Model and animation for the Panoptes' eye: an orb with iris, pupil and petals, three spinning
 * wheels, a ring of rays and four hanging strands. The "void" parts are rendered in a separate
 * pass via {@link #renderVoid}.
 */
public class PanoptesEyeModel extends HierarchicalModel<PanoptesEyeEntity> {

    /**
     * Layer key with namespace divinity, path panoptes_eye and layer name main. It is a plain
     * value. Nothing in this class pairs it with createBodyLayer or bakes the tree that the
     * constructor receives.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "panoptes_eye"), "main");

    /**
     * Baked tree root, returned by root(). It is assigned first in the constructor because find()
     * searches from root(). A null root at that point would make every lookup throw.
     */
    private final ModelPart root;
    /**
     * The panoptes group is the parent of the orb, the three wheels, the rays and the strands, and
     * has no cubes of its own. setupAnim moves only its y offset, which bobs everything beneath it
     * together.
     */
    private final ModelPart panoptes;
    /**
     * Orb group holding the stepped sphere, meridians, iris, pupil and petal arms. Its gaze
     * rotation and its death shrink carry to all of those children at once. The wheels, rays and
     * strands are its siblings under panoptes, so they are unaffected.
     */
    private final ModelPart orb;
    /**
     * The pupil bar is a 2 by 14 by 1 box in front of the iris. setupAnim widens it through xScale
     * and stretches it slightly through yScale.
     */
    private final ModelPart pupil;
    /**
     * Group of twenty iris spokes. Only its zRot is animated, which turns all spokes together
     * within the iris plane.
     */
    private final ModelPart irisRays;
    /**
     * Holds the eight petal parts, not their arms. Each petal's pivot sits 11.5 units out along
     * its arm. Setting xRot here folds the petal about that base, while the arm keeps its fixed
     * angle around the iris.
     */
    private final ModelPart[] petals = new ModelPart[8];
    /** Three wheels, each spun about its own axis in setupAnim. */
    private final ModelPart wheelA, wheelB, wheelC;
    /**
     * Rear ring of forty spokes, rotated about z and scaled as a whole in setupAnim.
     */
    private final ModelPart rays;
    /**
     * The four strand anchors. Their _v chains are children of these anchors, so sway rotations
     * and the visible flag set on an anchor also move or hide its void segments.
     */
    private final ModelPart[] strands = new ModelPart[4];

    /**
     * Parts drawn only by renderVoid: the two stepped-sphere shells and the four strand segment
     * chains.
     */
    private final List<ModelPart> voidParts;
    /**
     * Parts drawn only by renderToBuffer. Together with voidParts it covers every part that
     * carries cubes, each exactly once. A cube-bearing part added to createBodyLayer without being
     * placed in one of the two lists would be drawn in both passes. Group parts without cubes are
     * left out, because skipping them would suppress nothing.
     */
    private final List<ModelPart> solidParts;

    /**
     * Takes the tree baked from createBodyLayer's definition. Direct getChild chains fetch the
     * animated parts by their exact path, and find() locates the void and solid parts by name
     * anywhere below root. A renamed or missing part makes construction throw rather than leave a
     * null handle.
     */
    public PanoptesEyeModel(ModelPart root) {
        // Must come before every find() call below, since find() searches through root().
        this.root = root;
        this.panoptes = root.getChild("panoptes");
        this.orb = panoptes.getChild("orb");
        this.pupil = orb.getChild("pupil");
        this.irisRays = orb.getChild("iris_rays");
        for (int i = 0; i < 8; i++) {
            // Each petal is nested under petal_armN, so it is reached through its arm. The loop
            // bound of 8 matches both the array size and the eight arms defined in
            // createBodyLayer.
            petals[i] = orb.getChild("petal_arm" + i).getChild("petal" + i);
        }
        this.wheelA = panoptes.getChild("wheel_a");
        this.wheelB = panoptes.getChild("wheel_b");
        this.wheelC = panoptes.getChild("wheel_c");
        this.rays = panoptes.getChild("rays");
        for (int i = 0; i < 4; i++) {
            // Strand anchors strand0 to strand3 are direct children of panoptes, not of the orb,
            // so the gaze rotation does not swing them.
            strands[i] = panoptes.getChild("strand" + i);
        }
        // Each name is looked up once here. The per-frame render calls then only walk the stored
        // parts instead of searching the tree every time.
        this.voidParts = List.of(find("orb_v"), find("orb_v2"), find("strand0_v"),
                find("strand1_v"), find("strand2_v"), find("strand3_v"));
        // Lists every solid cube-bearing part by name, in string order, so iris_inner_10 comes
        // before iris_inner_2. The order does not matter, because the list is only used to set and
        // clear skipDraw. The counts must follow createBodyLayer: 12 iris_inner, 18 iris_outer, 20
        // iris_rays, 28 per meridian, 8 petals, the pupil, 40 rays, 4 strand anchors, and 26, 28
        // and 30 wheel segments. That makes 271 parts in all.
        this.solidParts = List.of(
                find("iris_inner_0"), find("iris_inner_1"), find("iris_inner_10"), find("iris_inner_11"), find("iris_inner_2"), find("iris_inner_3"), find("iris_inner_4"), find("iris_inner_5"), find("iris_inner_6"), find("iris_inner_7"), find("iris_inner_8"), find("iris_inner_9"), find("iris_outer_0"), find("iris_outer_1"), find("iris_outer_10"), find("iris_outer_11"), find("iris_outer_12"), find("iris_outer_13"), find("iris_outer_14"), find("iris_outer_15"), find("iris_outer_16"), find("iris_outer_17"), find("iris_outer_2"), find("iris_outer_3"), find("iris_outer_4"), find("iris_outer_5"), find("iris_outer_6"), find("iris_outer_7"), find("iris_outer_8"), find("iris_outer_9"), find("iris_rays_0"), find("iris_rays_1"), find("iris_rays_10"), find("iris_rays_11"), find("iris_rays_12"), find("iris_rays_13"), find("iris_rays_14"), find("iris_rays_15"), find("iris_rays_16"), find("iris_rays_17"), find("iris_rays_18"), find("iris_rays_19"), find("iris_rays_2"), find("iris_rays_3"), find("iris_rays_4"), find("iris_rays_5"), find("iris_rays_6"), find("iris_rays_7"), find("iris_rays_8"), find("iris_rays_9"), find("meridian_a_0"), find("meridian_a_1"), find("meridian_a_10"), find("meridian_a_11"), find("meridian_a_12"), find("meridian_a_13"), find("meridian_a_14"), find("meridian_a_15"), find("meridian_a_16"), find("meridian_a_17"), find("meridian_a_18"), find("meridian_a_19"), find("meridian_a_2"), find("meridian_a_20"), find("meridian_a_21"), find("meridian_a_22"), find("meridian_a_23"), find("meridian_a_24"), find("meridian_a_25"), find("meridian_a_26"), find("meridian_a_27"), find("meridian_a_3"), find("meridian_a_4"), find("meridian_a_5"), find("meridian_a_6"), find("meridian_a_7"), find("meridian_a_8"), find("meridian_a_9"), find("meridian_b_0"), find("meridian_b_1"), find("meridian_b_10"), find("meridian_b_11"), find("meridian_b_12"), find("meridian_b_13"), find("meridian_b_14"), find("meridian_b_15"), find("meridian_b_16"), find("meridian_b_17"), find("meridian_b_18"), find("meridian_b_19"), find("meridian_b_2"), find("meridian_b_20"), find("meridian_b_21"), find("meridian_b_22"), find("meridian_b_23"), find("meridian_b_24"), find("meridian_b_25"), find("meridian_b_26"), find("meridian_b_27"), find("meridian_b_3"), find("meridian_b_4"), find("meridian_b_5"), find("meridian_b_6"), find("meridian_b_7"), find("meridian_b_8"), find("meridian_b_9"), find("meridian_c_0"), find("meridian_c_1"), find("meridian_c_10"), find("meridian_c_11"), find("meridian_c_12"), find("meridian_c_13"), find("meridian_c_14"), find("meridian_c_15"), find("meridian_c_16"), find("meridian_c_17"), find("meridian_c_18"), find("meridian_c_19"), find("meridian_c_2"), find("meridian_c_20"), find("meridian_c_21"), find("meridian_c_22"), find("meridian_c_23"), find("meridian_c_24"), find("meridian_c_25"), find("meridian_c_26"), find("meridian_c_27"), find("meridian_c_3"), find("meridian_c_4"), find("meridian_c_5"), find("meridian_c_6"), find("meridian_c_7"), find("meridian_c_8"), find("meridian_c_9"), find("petal0"), find("petal1"), find("petal2"), find("petal3"), find("petal4"), find("petal5"), find("petal6"), find("petal7"), find("pupil"), find("rays_0"), find("rays_1"), find("rays_10"), find("rays_11"), find("rays_12"), find("rays_13"), find("rays_14"), find("rays_15"), find("rays_16"), find("rays_17"), find("rays_18"), find("rays_19"), find("rays_2"), find("rays_20"), find("rays_21"), find("rays_22"), find("rays_23"), find("rays_24"), find("rays_25"), find("rays_26"), find("rays_27"), find("rays_28"), find("rays_29"), find("rays_3"), find("rays_30"), find("rays_31"), find("rays_32"), find("rays_33"), find("rays_34"), find("rays_35"), find("rays_36"), find("rays_37"), find("rays_38"), find("rays_39"), find("rays_4"), find("rays_5"), find("rays_6"), find("rays_7"), find("rays_8"), find("rays_9"), find("strand0"), find("strand1"), find("strand2"), find("strand3"), find("wheel_a_0"), find("wheel_a_1"), find("wheel_a_10"), find("wheel_a_11"), find("wheel_a_12"), find("wheel_a_13"), find("wheel_a_14"), find("wheel_a_15"), find("wheel_a_16"), find("wheel_a_17"), find("wheel_a_18"), find("wheel_a_19"), find("wheel_a_2"), find("wheel_a_20"), find("wheel_a_21"), find("wheel_a_22"), find("wheel_a_23"), find("wheel_a_24"), find("wheel_a_25"), find("wheel_a_3"), find("wheel_a_4"), find("wheel_a_5"), find("wheel_a_6"), find("wheel_a_7"), find("wheel_a_8"), find("wheel_a_9"), find("wheel_b_0"), find("wheel_b_1"), find("wheel_b_10"), find("wheel_b_11"), find("wheel_b_12"), find("wheel_b_13"), find("wheel_b_14"), find("wheel_b_15"), find("wheel_b_16"), find("wheel_b_17"), find("wheel_b_18"), find("wheel_b_19"), find("wheel_b_2"), find("wheel_b_20"), find("wheel_b_21"), find("wheel_b_22"), find("wheel_b_23"), find("wheel_b_24"), find("wheel_b_25"), find("wheel_b_26"), find("wheel_b_27"), find("wheel_b_3"), find("wheel_b_4"), find("wheel_b_5"), find("wheel_b_6"), find("wheel_b_7"), find("wheel_b_8"), find("wheel_b_9"), find("wheel_c_0"), find("wheel_c_1"), find("wheel_c_10"), find("wheel_c_11"), find("wheel_c_12"), find("wheel_c_13"), find("wheel_c_14"), find("wheel_c_15"), find("wheel_c_16"), find("wheel_c_17"), find("wheel_c_18"), find("wheel_c_19"), find("wheel_c_2"), find("wheel_c_20"), find("wheel_c_21"), find("wheel_c_22"), find("wheel_c_23"), find("wheel_c_24"), find("wheel_c_25"), find("wheel_c_26"), find("wheel_c_27"), find("wheel_c_28"), find("wheel_c_29"), find("wheel_c_3"), find("wheel_c_4"), find("wheel_c_5"), find("wheel_c_6"), find("wheel_c_7"), find("wheel_c_8"), find("wheel_c_9")
        );
    }

    /**
     * Looks a part up by name through HierarchicalModel.getAnyDescendantWithName. When no
     * descendant has that name, orElseThrow throws NoSuchElementException, so a misspelled name
     * fails at construction. The search runs from root(), which is why root must already be set.
     */
    private ModelPart find(String name) {
        return getAnyDescendantWithName(name).orElseThrow();
    }

    /**
     * Defines the whole part tree in model units. Child poses are relative to their parent. Each
     * ring is therefore built from identical boxes on one side of the origin, spun into place by a
     * per-part rotation. The step between rotations is a full turn divided by the segment count.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Top group with an identity pose and no cubes. setupAnim writes its y each frame to bob
        // the whole figure.
        PartDefinition panoptes = root.addOrReplaceChild("panoptes", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Orb group at the origin. This identity pose is what resetPose restores before setupAnim
        // applies the gaze rotation.
        PartDefinition orb = panoptes.addOrReplaceChild("orb", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Stepped sphere for the void pass. It has nine layers 3.4 thick, from y -15.3 to 15.3,
        // and each layer is a cross of two boxes, one long along x and one along z. Layer widths
        // rise from 16.41 at the top and bottom to 28.324 at the middle layer (y -1.7 to 1.7),
        // then fall symmetrically. The stack therefore approximates a ball about 14.2 in radius.
        orb.addOrReplaceChild("orb_v", CubeListBuilder.create().texOffs(0, 0).addBox(-8.205F, -15.3F, -3.399F, 16.41F, 3.4F, 6.797F).texOffs(0, 0).addBox(-3.399F, -15.3F, -8.205F, 6.797F, 3.4F, 16.41F).texOffs(0, 0).addBox(-11.514F, -11.9F, -4.769F, 23.029F, 3.4F, 9.539F).texOffs(0, 0).addBox(-4.769F, -11.9F, -11.514F, 9.539F, 3.4F, 23.029F).texOffs(0, 0).addBox(-13.27F, -8.5F, -5.497F, 26.54F, 3.4F, 10.993F).texOffs(0, 0).addBox(-5.497F, -8.5F, -13.27F, 10.993F, 3.4F, 26.54F).texOffs(0, 0).addBox(-14.066F, -5.1F, -5.826F, 28.131F, 3.4F, 11.652F).texOffs(0, 0).addBox(-5.826F, -5.1F, -14.066F, 11.652F, 3.4F, 28.131F).texOffs(0, 0).addBox(-14.162F, -1.7F, -5.866F, 28.324F, 3.4F, 11.732F).texOffs(0, 0).addBox(-5.866F, -1.7F, -14.162F, 11.732F, 3.4F, 28.324F).texOffs(0, 0).addBox(-14.066F, 1.7F, -5.826F, 28.131F, 3.4F, 11.652F).texOffs(0, 0).addBox(-5.826F, 1.7F, -14.066F, 11.652F, 3.4F, 28.131F).texOffs(0, 0).addBox(-13.27F, 5.1F, -5.497F, 26.54F, 3.4F, 10.993F).texOffs(0, 0).addBox(-5.497F, 5.1F, -13.27F, 10.993F, 3.4F, 26.54F).texOffs(0, 0).addBox(-11.514F, 8.5F, -4.769F, 23.029F, 3.4F, 9.539F).texOffs(0, 0).addBox(-4.769F, 8.5F, -11.514F, 9.539F, 3.4F, 23.029F).texOffs(0, 0).addBox(-8.205F, 11.9F, -3.399F, 16.41F, 3.4F, 6.797F).texOffs(0, 0).addBox(-3.399F, 11.9F, -8.205F, 6.797F, 3.4F, 16.41F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Same eighteen boxes as orb_v, turned by yRot 0.785 (π/4, 45 degrees). Together the two
        // crosses give each layer an eight-armed outline that is closer to round.
        orb.addOrReplaceChild("orb_v2", CubeListBuilder.create().texOffs(0, 0).addBox(-8.205F, -15.3F, -3.399F, 16.41F, 3.4F, 6.797F).texOffs(0, 0).addBox(-3.399F, -15.3F, -8.205F, 6.797F, 3.4F, 16.41F).texOffs(0, 0).addBox(-11.514F, -11.9F, -4.769F, 23.029F, 3.4F, 9.539F).texOffs(0, 0).addBox(-4.769F, -11.9F, -11.514F, 9.539F, 3.4F, 23.029F).texOffs(0, 0).addBox(-13.27F, -8.5F, -5.497F, 26.54F, 3.4F, 10.993F).texOffs(0, 0).addBox(-5.497F, -8.5F, -13.27F, 10.993F, 3.4F, 26.54F).texOffs(0, 0).addBox(-14.066F, -5.1F, -5.826F, 28.131F, 3.4F, 11.652F).texOffs(0, 0).addBox(-5.826F, -5.1F, -14.066F, 11.652F, 3.4F, 28.131F).texOffs(0, 0).addBox(-14.162F, -1.7F, -5.866F, 28.324F, 3.4F, 11.732F).texOffs(0, 0).addBox(-5.866F, -1.7F, -14.162F, 11.732F, 3.4F, 28.324F).texOffs(0, 0).addBox(-14.066F, 1.7F, -5.826F, 28.131F, 3.4F, 11.652F).texOffs(0, 0).addBox(-5.826F, 1.7F, -14.066F, 11.652F, 3.4F, 28.131F).texOffs(0, 0).addBox(-13.27F, 5.1F, -5.497F, 26.54F, 3.4F, 10.993F).texOffs(0, 0).addBox(-5.497F, 5.1F, -13.27F, 10.993F, 3.4F, 26.54F).texOffs(0, 0).addBox(-11.514F, 8.5F, -4.769F, 23.029F, 3.4F, 9.539F).texOffs(0, 0).addBox(-4.769F, 8.5F, -11.514F, 9.539F, 3.4F, 23.029F).texOffs(0, 0).addBox(-8.205F, 11.9F, -3.399F, 16.41F, 3.4F, 6.797F).texOffs(0, 0).addBox(-3.399F, 11.9F, -8.205F, 6.797F, 3.4F, 16.41F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.785F, 0.0F));

        // First meridian ring. Its segments are spun about x, so it circles the orb in the y-z
        // plane.
        PartDefinition meridian_a = orb.addOrReplaceChild("meridian_a", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Template segment: a box centred on the z axis just above the orb, at y -16.1 to -15.1.
        // Each following segment adds 0.224 rad of xRot, and 28 steps make 6.27 rad, one full
        // turn. At radius 16.1 neighbours are about 2 × 16.1 × sin(0.112) ≈ 3.6 apart. That is a
        // little under the 3.851 box length, so adjacent segments overlap slightly and the ring
        // shows no gaps.
        meridian_a.addOrReplaceChild("meridian_a_0", CubeListBuilder.create().texOffs(142, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_1", CubeListBuilder.create().texOffs(152, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.224F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_2", CubeListBuilder.create().texOffs(162, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.449F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_3", CubeListBuilder.create().texOffs(172, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.673F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_4", CubeListBuilder.create().texOffs(182, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.898F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_5", CubeListBuilder.create().texOffs(192, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.122F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_6", CubeListBuilder.create().texOffs(202, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.346F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_7", CubeListBuilder.create().texOffs(212, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.571F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_8", CubeListBuilder.create().texOffs(222, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.795F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_9", CubeListBuilder.create().texOffs(232, 23).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.02F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_10", CubeListBuilder.create().texOffs(0, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.244F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_11", CubeListBuilder.create().texOffs(84, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.468F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_12", CubeListBuilder.create().texOffs(94, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.693F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_13", CubeListBuilder.create().texOffs(104, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.917F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_14", CubeListBuilder.create().texOffs(114, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.142F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_15", CubeListBuilder.create().texOffs(124, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.366F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_16", CubeListBuilder.create().texOffs(242, 24).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.59F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_17", CubeListBuilder.create().texOffs(142, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.815F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_18", CubeListBuilder.create().texOffs(152, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.039F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_19", CubeListBuilder.create().texOffs(162, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.264F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_20", CubeListBuilder.create().texOffs(172, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.488F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_21", CubeListBuilder.create().texOffs(182, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.712F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_22", CubeListBuilder.create().texOffs(192, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.937F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_23", CubeListBuilder.create().texOffs(202, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.161F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_24", CubeListBuilder.create().texOffs(212, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.386F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_25", CubeListBuilder.create().texOffs(222, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.61F, 0.0F, 0.0F));
        meridian_a.addOrReplaceChild("meridian_a_26", CubeListBuilder.create().texOffs(232, 28).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.834F, 0.0F, 0.0F));
        // Last segment at 6.059 rad. One more 0.224 step would land on 6.283, back on segment 0.
        meridian_a.addOrReplaceChild("meridian_a_27", CubeListBuilder.create().texOffs(0, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 6.059F, 0.0F, 0.0F));

        // Second meridian ring: the same 28 segments as meridian_a, with the whole group rolled
        // 0.785 rad about z. This ring therefore crosses the first at 45 degrees.
        PartDefinition meridian_b = orb.addOrReplaceChild("meridian_b", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.785F));

        meridian_b.addOrReplaceChild("meridian_b_0", CubeListBuilder.create().texOffs(10, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_1", CubeListBuilder.create().texOffs(20, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.224F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_2", CubeListBuilder.create().texOffs(30, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.449F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_3", CubeListBuilder.create().texOffs(40, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.673F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_4", CubeListBuilder.create().texOffs(50, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.898F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_5", CubeListBuilder.create().texOffs(60, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.122F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_6", CubeListBuilder.create().texOffs(70, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.346F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_7", CubeListBuilder.create().texOffs(80, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.571F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_8", CubeListBuilder.create().texOffs(90, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.795F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_9", CubeListBuilder.create().texOffs(100, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.02F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_10", CubeListBuilder.create().texOffs(110, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.244F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_11", CubeListBuilder.create().texOffs(120, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.468F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_12", CubeListBuilder.create().texOffs(130, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.693F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_13", CubeListBuilder.create().texOffs(242, 29).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.917F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_14", CubeListBuilder.create().texOffs(140, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.142F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_15", CubeListBuilder.create().texOffs(150, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.366F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_16", CubeListBuilder.create().texOffs(160, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.59F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_17", CubeListBuilder.create().texOffs(170, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.815F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_18", CubeListBuilder.create().texOffs(180, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.039F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_19", CubeListBuilder.create().texOffs(190, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.264F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_20", CubeListBuilder.create().texOffs(200, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.488F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_21", CubeListBuilder.create().texOffs(210, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.712F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_22", CubeListBuilder.create().texOffs(220, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.937F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_23", CubeListBuilder.create().texOffs(230, 33).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.161F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_24", CubeListBuilder.create().texOffs(0, 34).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.386F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_25", CubeListBuilder.create().texOffs(10, 34).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.61F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_26", CubeListBuilder.create().texOffs(20, 34).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.834F, 0.0F, 0.0F));
        meridian_b.addOrReplaceChild("meridian_b_27", CubeListBuilder.create().texOffs(30, 34).addBox(-0.5F, -16.1F, -1.925F, 1.0F, 1.0F, 3.851F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 6.059F, 0.0F, 0.0F));

        // Third ring, the equator. Its boxes sit on the -z side, long along x, and are spun about
        // y in the same 0.224 rad steps, so the ring lies in the x-z plane.
        PartDefinition meridian_c = orb.addOrReplaceChild("meridian_c", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        meridian_c.addOrReplaceChild("meridian_c_0", CubeListBuilder.create().texOffs(232, 58).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_1", CubeListBuilder.create().texOffs(242, 58).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.224F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_2", CubeListBuilder.create().texOffs(0, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.449F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_3", CubeListBuilder.create().texOffs(10, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.673F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_4", CubeListBuilder.create().texOffs(20, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.898F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_5", CubeListBuilder.create().texOffs(30, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.122F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_6", CubeListBuilder.create().texOffs(40, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.346F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_7", CubeListBuilder.create().texOffs(50, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.571F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_8", CubeListBuilder.create().texOffs(60, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.795F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_9", CubeListBuilder.create().texOffs(70, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.02F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_10", CubeListBuilder.create().texOffs(80, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.244F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_11", CubeListBuilder.create().texOffs(90, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.468F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_12", CubeListBuilder.create().texOffs(100, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.693F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_13", CubeListBuilder.create().texOffs(110, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.917F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_14", CubeListBuilder.create().texOffs(120, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.142F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_15", CubeListBuilder.create().texOffs(130, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.366F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_16", CubeListBuilder.create().texOffs(140, 59).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.59F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_17", CubeListBuilder.create().texOffs(232, 60).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.815F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_18", CubeListBuilder.create().texOffs(242, 60).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.039F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_19", CubeListBuilder.create().texOffs(0, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.264F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_20", CubeListBuilder.create().texOffs(10, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.488F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_21", CubeListBuilder.create().texOffs(20, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.712F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_22", CubeListBuilder.create().texOffs(30, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.937F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_23", CubeListBuilder.create().texOffs(40, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.161F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_24", CubeListBuilder.create().texOffs(50, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.386F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_25", CubeListBuilder.create().texOffs(60, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.61F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_26", CubeListBuilder.create().texOffs(70, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.834F, 0.0F));
        meridian_c.addOrReplaceChild("meridian_c_27", CubeListBuilder.create().texOffs(80, 61).addBox(-1.925F, -0.5F, -16.1F, 3.851F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 6.059F, 0.0F));

        // Outer iris ring, pushed to z -15.6 so it sits on the orb's -z face, the same side the
        // pupil faces.
        PartDefinition iris_outer = orb.addOrReplaceChild("iris_outer", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.6F, 0.0F, 0.0F, 0.0F));

        // Template for 18 segments stepped 0.349 rad (2π/18) about z. Each box spans radius 8.25
        // to 9.75 from the iris centre, giving a band 1.5 wide.
        iris_outer.addOrReplaceChild("iris_outer_0", CubeListBuilder.create().texOffs(152, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        iris_outer.addOrReplaceChild("iris_outer_1", CubeListBuilder.create().texOffs(162, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.349F));
        iris_outer.addOrReplaceChild("iris_outer_2", CubeListBuilder.create().texOffs(172, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.698F));
        iris_outer.addOrReplaceChild("iris_outer_3", CubeListBuilder.create().texOffs(182, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.047F));
        iris_outer.addOrReplaceChild("iris_outer_4", CubeListBuilder.create().texOffs(192, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.396F));
        iris_outer.addOrReplaceChild("iris_outer_5", CubeListBuilder.create().texOffs(202, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.745F));
        iris_outer.addOrReplaceChild("iris_outer_6", CubeListBuilder.create().texOffs(212, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.094F));
        iris_outer.addOrReplaceChild("iris_outer_7", CubeListBuilder.create().texOffs(222, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.443F));
        iris_outer.addOrReplaceChild("iris_outer_8", CubeListBuilder.create().texOffs(232, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.793F));
        iris_outer.addOrReplaceChild("iris_outer_9", CubeListBuilder.create().texOffs(242, 55).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        iris_outer.addOrReplaceChild("iris_outer_10", CubeListBuilder.create().texOffs(0, 56).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.491F));
        iris_outer.addOrReplaceChild("iris_outer_11", CubeListBuilder.create().texOffs(10, 56).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.84F));
        iris_outer.addOrReplaceChild("iris_outer_12", CubeListBuilder.create().texOffs(20, 56).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.189F));
        iris_outer.addOrReplaceChild("iris_outer_13", CubeListBuilder.create().texOffs(30, 56).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.538F));
        iris_outer.addOrReplaceChild("iris_outer_14", CubeListBuilder.create().texOffs(152, 58).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.887F));
        iris_outer.addOrReplaceChild("iris_outer_15", CubeListBuilder.create().texOffs(162, 58).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.236F));
        iris_outer.addOrReplaceChild("iris_outer_16", CubeListBuilder.create().texOffs(172, 58).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.585F));
        iris_outer.addOrReplaceChild("iris_outer_17", CubeListBuilder.create().texOffs(182, 58).addBox(-1.728F, -9.75F, -0.5F, 3.456F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.934F));

        // Inner iris ring at z -15.8, slightly in front of the outer ring, with 12 segments
        // stepped 0.524 rad (π/6) about z.
        PartDefinition iris_inner = orb.addOrReplaceChild("iris_inner", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.8F, 0.0F, 0.0F, 0.0F));

        // Each inner segment spans radius 4.5 to 5.5, so the band ends where the iris spokes
        // begin.
        iris_inner.addOrReplaceChild("iris_inner_0", CubeListBuilder.create().texOffs(90, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        iris_inner.addOrReplaceChild("iris_inner_1", CubeListBuilder.create().texOffs(98, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.524F));
        iris_inner.addOrReplaceChild("iris_inner_2", CubeListBuilder.create().texOffs(106, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.047F));
        iris_inner.addOrReplaceChild("iris_inner_3", CubeListBuilder.create().texOffs(114, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.571F));
        iris_inner.addOrReplaceChild("iris_inner_4", CubeListBuilder.create().texOffs(122, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.094F));
        iris_inner.addOrReplaceChild("iris_inner_5", CubeListBuilder.create().texOffs(130, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.618F));
        iris_inner.addOrReplaceChild("iris_inner_6", CubeListBuilder.create().texOffs(138, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        iris_inner.addOrReplaceChild("iris_inner_7", CubeListBuilder.create().texOffs(146, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.665F));
        iris_inner.addOrReplaceChild("iris_inner_8", CubeListBuilder.create().texOffs(154, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.189F));
        iris_inner.addOrReplaceChild("iris_inner_9", CubeListBuilder.create().texOffs(162, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.712F));
        iris_inner.addOrReplaceChild("iris_inner_10", CubeListBuilder.create().texOffs(170, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.236F));
        iris_inner.addOrReplaceChild("iris_inner_11", CubeListBuilder.create().texOffs(178, 61).addBox(-1.44F, -5.5F, -0.5F, 2.88F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.76F));

        // Spoke group at z -15.7, between the outer ring's depth (-15.6) and the inner ring's
        // (-15.8). Its zRot is the one animated in setupAnim.
        PartDefinition iris_rays = orb.addOrReplaceChild("iris_rays", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.7F, 0.0F, 0.0F, 0.0F));

        // Template for 20 spokes stepped 0.314 rad (2π/20). Each runs from radius 5.0 to 8.4. That
        // overlaps the inner band, which reaches out to 5.5, and the outer band, which starts at
        // 8.25, so the spokes join the two rings.
        iris_rays.addOrReplaceChild("iris_rays_0", CubeListBuilder.create().texOffs(10, 24).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        iris_rays.addOrReplaceChild("iris_rays_1", CubeListBuilder.create().texOffs(252, 24).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.314F));
        iris_rays.addOrReplaceChild("iris_rays_2", CubeListBuilder.create().texOffs(252, 29).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.628F));
        iris_rays.addOrReplaceChild("iris_rays_3", CubeListBuilder.create().texOffs(250, 34).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.942F));
        iris_rays.addOrReplaceChild("iris_rays_4", CubeListBuilder.create().texOffs(230, 38).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.257F));
        iris_rays.addOrReplaceChild("iris_rays_5", CubeListBuilder.create().texOffs(234, 38).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.571F));
        iris_rays.addOrReplaceChild("iris_rays_6", CubeListBuilder.create().texOffs(0, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.885F));
        iris_rays.addOrReplaceChild("iris_rays_7", CubeListBuilder.create().texOffs(4, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.199F));
        iris_rays.addOrReplaceChild("iris_rays_8", CubeListBuilder.create().texOffs(8, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.513F));
        iris_rays.addOrReplaceChild("iris_rays_9", CubeListBuilder.create().texOffs(12, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.827F));
        iris_rays.addOrReplaceChild("iris_rays_10", CubeListBuilder.create().texOffs(16, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        iris_rays.addOrReplaceChild("iris_rays_11", CubeListBuilder.create().texOffs(20, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.456F));
        iris_rays.addOrReplaceChild("iris_rays_12", CubeListBuilder.create().texOffs(24, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.77F));
        iris_rays.addOrReplaceChild("iris_rays_13", CubeListBuilder.create().texOffs(28, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.084F));
        iris_rays.addOrReplaceChild("iris_rays_14", CubeListBuilder.create().texOffs(32, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.398F));
        iris_rays.addOrReplaceChild("iris_rays_15", CubeListBuilder.create().texOffs(36, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.712F));
        iris_rays.addOrReplaceChild("iris_rays_16", CubeListBuilder.create().texOffs(40, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.027F));
        iris_rays.addOrReplaceChild("iris_rays_17", CubeListBuilder.create().texOffs(44, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.341F));
        iris_rays.addOrReplaceChild("iris_rays_18", CubeListBuilder.create().texOffs(48, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.655F));
        iris_rays.addOrReplaceChild("iris_rays_19", CubeListBuilder.create().texOffs(52, 39).addBox(-0.35F, -8.4F, -0.35F, 0.7F, 3.4F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.969F));

        // Pupil bar at z -16.3, the frontmost iris element, 2 wide and 14 tall around the centre.
        // Its xScale and yScale are driven by focus.
        orb.addOrReplaceChild("pupil", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -7.0F, -0.5F, 2.0F, 14.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, -16.3F, 0.0F, 0.0F, 0.0F));

        // Petal arms carry no cubes; each one sets the angle of one petal around the iris. Angles
        // start at 0.393 (π/8) and step by 0.785 (π/4), so no petal points straight up.
        PartDefinition petal_arm0 = orb.addOrReplaceChild("petal_arm0", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.0F, 0.0F, 0.0F, 0.393F));

        // Petal shape: four boxes 7, 5, 3 and 1 wide, stacked along +y from the pivot to y 14.5.
        // The pivot is at y -11.5 in the arm frame, so at xRot 0 the petal reaches y 3.0. In that
        // pose it lies flat across the iris, past its centre. setupAnim swings it out by setting
        // xRot.
        petal_arm0.addOrReplaceChild("petal0", CubeListBuilder.create().texOffs(134, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(16, 17).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(248, 43).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(136, 39).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Arm depths step 0.12 toward -z per petal, from -15.0 down to -15.84, so no two petals
        // share a depth where they overlap.
        PartDefinition petal_arm1 = orb.addOrReplaceChild("petal_arm1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.12F, 0.0F, 0.0F, 1.178F));

        petal_arm1.addOrReplaceChild("petal1", CubeListBuilder.create().texOffs(150, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(28, 17).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(96, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(252, 55).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition petal_arm2 = orb.addOrReplaceChild("petal_arm2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.24F, 0.0F, 0.0F, 1.963F));

        petal_arm2.addOrReplaceChild("petal2", CubeListBuilder.create().texOffs(166, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(40, 17).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(104, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(208, 58).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition petal_arm3 = orb.addOrReplaceChild("petal_arm3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.36F, 0.0F, 0.0F, 2.749F));

        petal_arm3.addOrReplaceChild("petal3", CubeListBuilder.create().texOffs(182, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(52, 17).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(112, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(212, 58).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition petal_arm4 = orb.addOrReplaceChild("petal_arm4", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.48F, 0.0F, 0.0F, 3.534F));

        petal_arm4.addOrReplaceChild("petal4", CubeListBuilder.create().texOffs(198, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(64, 17).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(120, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(216, 58).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition petal_arm5 = orb.addOrReplaceChild("petal_arm5", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.6F, 0.0F, 0.0F, 4.32F));

        petal_arm5.addOrReplaceChild("petal5", CubeListBuilder.create().texOffs(214, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(16, 23).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(128, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(220, 58).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition petal_arm6 = orb.addOrReplaceChild("petal_arm6", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.72F, 0.0F, 0.0F, 5.105F));

        petal_arm6.addOrReplaceChild("petal6", CubeListBuilder.create().texOffs(230, 16).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(28, 23).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(136, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(224, 58).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition petal_arm7 = orb.addOrReplaceChild("petal_arm7", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -15.84F, 0.0F, 0.0F, 5.89F));

        // Eighth arm: 0.393 + 7 × 0.785 ≈ 5.89 rad, at the deepest z of -15.84.
        petal_arm7.addOrReplaceChild("petal7", CubeListBuilder.create().texOffs(0, 17).addBox(-3.5F, 0.0F, -0.5F, 7.0F, 6.0F, 1.0F).texOffs(40, 23).addBox(-2.5F, 6.0F, -0.5F, 5.0F, 4.5F, 1.0F).texOffs(144, 55).addBox(-1.5F, 10.5F, -0.5F, 3.0F, 2.5F, 1.0F).texOffs(228, 58).addBox(-0.5F, 13.0F, -0.5F, 1.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        // First wheel. Its group is tilted 0.314 rad about x and its segments are spun about z, so
        // the ring lies in the group's tilted x-y plane.
        PartDefinition wheel_a = panoptes.addOrReplaceChild("wheel_a", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.314F, 0.0F, 0.0F));

        // Template segment at y -20.3 to -18.7, radius about 19.5. Segments step 0.242 rad (2π/26)
        // for 26 segments. Six of them, indices 0, 5, 9, 13, 18 and 22, carry an extra 4 by 4 by
        // 0.8 plate at z -1.6 to -0.8.
        wheel_a.addOrReplaceChild("wheel_a_0", CubeListBuilder.create().texOffs(56, 39).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F).texOffs(40, 34).addBox(-2.0F, -21.5F, -1.6F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        wheel_a.addOrReplaceChild("wheel_a_1", CubeListBuilder.create().texOffs(72, 39).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.242F));
        wheel_a.addOrReplaceChild("wheel_a_2", CubeListBuilder.create().texOffs(88, 39).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.483F));
        wheel_a.addOrReplaceChild("wheel_a_3", CubeListBuilder.create().texOffs(104, 39).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.725F));
        wheel_a.addOrReplaceChild("wheel_a_4", CubeListBuilder.create().texOffs(120, 39).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.967F));
        wheel_a.addOrReplaceChild("wheel_a_5", CubeListBuilder.create().texOffs(238, 39).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F).texOffs(50, 34).addBox(-2.0F, -21.5F, -1.6F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.208F));
        wheel_a.addOrReplaceChild("wheel_a_6", CubeListBuilder.create().texOffs(56, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.45F));
        wheel_a.addOrReplaceChild("wheel_a_7", CubeListBuilder.create().texOffs(72, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.692F));
        wheel_a.addOrReplaceChild("wheel_a_8", CubeListBuilder.create().texOffs(88, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.933F));
        wheel_a.addOrReplaceChild("wheel_a_9", CubeListBuilder.create().texOffs(104, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F).texOffs(60, 34).addBox(-2.0F, -21.5F, -1.6F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.175F));
        wheel_a.addOrReplaceChild("wheel_a_10", CubeListBuilder.create().texOffs(120, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.417F));
        wheel_a.addOrReplaceChild("wheel_a_11", CubeListBuilder.create().texOffs(136, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.658F));
        wheel_a.addOrReplaceChild("wheel_a_12", CubeListBuilder.create().texOffs(152, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.9F));
        wheel_a.addOrReplaceChild("wheel_a_13", CubeListBuilder.create().texOffs(168, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F).texOffs(70, 34).addBox(-2.0F, -21.5F, -1.6F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        wheel_a.addOrReplaceChild("wheel_a_14", CubeListBuilder.create().texOffs(184, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.383F));
        wheel_a.addOrReplaceChild("wheel_a_15", CubeListBuilder.create().texOffs(200, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.625F));
        wheel_a.addOrReplaceChild("wheel_a_16", CubeListBuilder.create().texOffs(216, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.867F));
        wheel_a.addOrReplaceChild("wheel_a_17", CubeListBuilder.create().texOffs(232, 43).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.108F));
        wheel_a.addOrReplaceChild("wheel_a_18", CubeListBuilder.create().texOffs(0, 44).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F).texOffs(80, 34).addBox(-2.0F, -21.5F, -1.6F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.35F));
        wheel_a.addOrReplaceChild("wheel_a_19", CubeListBuilder.create().texOffs(16, 44).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.592F));
        wheel_a.addOrReplaceChild("wheel_a_20", CubeListBuilder.create().texOffs(32, 44).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.833F));
        wheel_a.addOrReplaceChild("wheel_a_21", CubeListBuilder.create().texOffs(48, 47).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.075F));
        wheel_a.addOrReplaceChild("wheel_a_22", CubeListBuilder.create().texOffs(64, 47).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F).texOffs(90, 34).addBox(-2.0F, -21.5F, -1.6F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.317F));
        wheel_a.addOrReplaceChild("wheel_a_23", CubeListBuilder.create().texOffs(80, 47).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.558F));
        wheel_a.addOrReplaceChild("wheel_a_24", CubeListBuilder.create().texOffs(96, 47).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.8F));
        // Last wheel A segment at 6.042 rad; adding 0.242 gives 6.284, back on segment 0.
        wheel_a.addOrReplaceChild("wheel_a_25", CubeListBuilder.create().texOffs(112, 47).addBox(-2.592F, -20.3F, -0.8F, 5.184F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 6.042F));

        // Second wheel. Its group is yawed -0.349 rad and its segments are spun about x, like the
        // meridians but at a larger radius.
        PartDefinition wheel_b = panoptes.addOrReplaceChild("wheel_b", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -0.349F, 0.0F));

        // Segment at y -22.8 to -21.2, radius about 22, long along z. Twenty-eight segments at the
        // 0.224 rad step close the ring.
        wheel_b.addOrReplaceChild("wheel_b_0", CubeListBuilder.create().texOffs(86, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_1", CubeListBuilder.create().texOffs(102, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.224F, 0.0F, 0.0F));
        // Plate-bearing segment. Plates appear on indices 2, 7, 12, 16, 21 and 26, six in all,
        // offset to z -2.8 to -2.0.
        wheel_b.addOrReplaceChild("wheel_b_2", CubeListBuilder.create().texOffs(118, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F).texOffs(100, 34).addBox(-2.0F, -24.0F, -2.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.449F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_3", CubeListBuilder.create().texOffs(134, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.673F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_4", CubeListBuilder.create().texOffs(150, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.898F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_5", CubeListBuilder.create().texOffs(166, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.122F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_6", CubeListBuilder.create().texOffs(182, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.346F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_7", CubeListBuilder.create().texOffs(198, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F).texOffs(110, 34).addBox(-2.0F, -24.0F, -2.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.571F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_8", CubeListBuilder.create().texOffs(214, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.795F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_9", CubeListBuilder.create().texOffs(230, 0).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.02F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_10", CubeListBuilder.create().texOffs(86, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.244F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_11", CubeListBuilder.create().texOffs(102, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.468F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_12", CubeListBuilder.create().texOffs(118, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F).texOffs(120, 34).addBox(-2.0F, -24.0F, -2.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.693F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_13", CubeListBuilder.create().texOffs(134, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.917F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_14", CubeListBuilder.create().texOffs(150, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.142F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_15", CubeListBuilder.create().texOffs(166, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.366F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_16", CubeListBuilder.create().texOffs(182, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F).texOffs(130, 34).addBox(-2.0F, -24.0F, -2.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.59F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_17", CubeListBuilder.create().texOffs(198, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.815F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_18", CubeListBuilder.create().texOffs(214, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.039F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_19", CubeListBuilder.create().texOffs(230, 8).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.264F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_20", CubeListBuilder.create().texOffs(6, 9).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.488F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_21", CubeListBuilder.create().texOffs(22, 9).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F).texOffs(240, 34).addBox(-2.0F, -24.0F, -2.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.712F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_22", CubeListBuilder.create().texOffs(38, 9).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.937F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_23", CubeListBuilder.create().texOffs(54, 9).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.161F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_24", CubeListBuilder.create().texOffs(70, 9).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.386F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_25", CubeListBuilder.create().texOffs(86, 16).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.61F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_26", CubeListBuilder.create().texOffs(102, 16).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F).texOffs(140, 38).addBox(-2.0F, -24.0F, -2.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.834F, 0.0F, 0.0F));
        wheel_b.addOrReplaceChild("wheel_b_27", CubeListBuilder.create().texOffs(118, 16).addBox(-0.8F, -22.8F, -2.715F, 1.6F, 1.6F, 5.43F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 6.059F, 0.0F, 0.0F));

        // Third and outermost wheel. Its group is pitched -0.175 rad and rolled 0.14 rad, and its
        // segments are spun about y, so the ring is close to horizontal.
        PartDefinition wheel_c = panoptes.addOrReplaceChild("wheel_c", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.175F, 0.0F, 0.14F));

        // Segments at z -25 to -23.4, radius about 24.2, stepped 0.209 rad (2π/30). Eight of the
        // thirty carry plates, at indices 0, 4, 8, 11, 15, 19, 23 and 26. Radii of about 19.5, 22
        // and 24.2 for wheels A, B and C keep the three rings nested outside the orb.
        wheel_c.addOrReplaceChild("wheel_c_0", CubeListBuilder.create().texOffs(128, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(150, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_1", CubeListBuilder.create().texOffs(144, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.209F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_2", CubeListBuilder.create().texOffs(160, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.419F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_3", CubeListBuilder.create().texOffs(176, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.628F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_4", CubeListBuilder.create().texOffs(192, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(160, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.838F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_5", CubeListBuilder.create().texOffs(208, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.047F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_6", CubeListBuilder.create().texOffs(224, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.257F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_7", CubeListBuilder.create().texOffs(240, 47).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.466F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_8", CubeListBuilder.create().texOffs(0, 48).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(170, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.676F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_9", CubeListBuilder.create().texOffs(16, 48).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.885F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_10", CubeListBuilder.create().texOffs(32, 48).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.094F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_11", CubeListBuilder.create().texOffs(48, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(180, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.304F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_12", CubeListBuilder.create().texOffs(64, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.513F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_13", CubeListBuilder.create().texOffs(80, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.723F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_14", CubeListBuilder.create().texOffs(96, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.932F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_15", CubeListBuilder.create().texOffs(112, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(190, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.142F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_16", CubeListBuilder.create().texOffs(128, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.351F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_17", CubeListBuilder.create().texOffs(144, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.56F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_18", CubeListBuilder.create().texOffs(160, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.77F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_19", CubeListBuilder.create().texOffs(176, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(200, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.979F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_20", CubeListBuilder.create().texOffs(192, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.189F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_21", CubeListBuilder.create().texOffs(208, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.398F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_22", CubeListBuilder.create().texOffs(224, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.608F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_23", CubeListBuilder.create().texOffs(240, 51).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(210, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.817F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_24", CubeListBuilder.create().texOffs(0, 52).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.027F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_25", CubeListBuilder.create().texOffs(16, 52).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.236F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_26", CubeListBuilder.create().texOffs(32, 52).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F).texOffs(220, 38).addBox(-2.0F, -2.0F, -25.8F, 4.0F, 4.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.445F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_27", CubeListBuilder.create().texOffs(48, 55).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.655F, 0.0F));
        wheel_c.addOrReplaceChild("wheel_c_28", CubeListBuilder.create().texOffs(64, 55).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.864F, 0.0F));
        // Last wheel C segment at 6.074 rad; one more 0.209 step gives 6.283, back on segment 0.
        wheel_c.addOrReplaceChild("wheel_c_29", CubeListBuilder.create().texOffs(80, 55).addBox(-2.788F, -0.8F, -25.0F, 5.575F, 1.6F, 1.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 6.074F, 0.0F));

        // Ray group at z +17, behind the orb and opposite the iris. All forty spokes start at
        // radius 17 from this group's centre.
        PartDefinition rays = panoptes.addOrReplaceChild("rays", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 17.0F, 0.0F, 0.0F, 0.0F));

        // Even-numbered spokes are long: they reach radius 24.5, a length of 7.5.
        rays.addOrReplaceChild("rays_0", CubeListBuilder.create().texOffs(6, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Odd-numbered spokes are short: they reach radius 22, a length of 5. Spokes step 0.157
        // rad (2π/40), so long and short alternate all the way round.
        rays.addOrReplaceChild("rays_1", CubeListBuilder.create().texOffs(246, 0).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.157F));
        rays.addOrReplaceChild("rays_2", CubeListBuilder.create().texOffs(10, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.314F));
        rays.addOrReplaceChild("rays_3", CubeListBuilder.create().texOffs(250, 0).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.471F));
        rays.addOrReplaceChild("rays_4", CubeListBuilder.create().texOffs(14, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.628F));
        rays.addOrReplaceChild("rays_5", CubeListBuilder.create().texOffs(246, 6).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.785F));
        rays.addOrReplaceChild("rays_6", CubeListBuilder.create().texOffs(18, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.942F));
        rays.addOrReplaceChild("rays_7", CubeListBuilder.create().texOffs(250, 6).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.1F));
        rays.addOrReplaceChild("rays_8", CubeListBuilder.create().texOffs(22, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.257F));
        rays.addOrReplaceChild("rays_9", CubeListBuilder.create().texOffs(246, 12).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.414F));
        rays.addOrReplaceChild("rays_10", CubeListBuilder.create().texOffs(26, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.571F));
        rays.addOrReplaceChild("rays_11", CubeListBuilder.create().texOffs(250, 12).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.728F));
        rays.addOrReplaceChild("rays_12", CubeListBuilder.create().texOffs(30, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.885F));
        rays.addOrReplaceChild("rays_13", CubeListBuilder.create().texOffs(76, 17).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.042F));
        rays.addOrReplaceChild("rays_14", CubeListBuilder.create().texOffs(34, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.199F));
        rays.addOrReplaceChild("rays_15", CubeListBuilder.create().texOffs(80, 17).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.356F));
        rays.addOrReplaceChild("rays_16", CubeListBuilder.create().texOffs(38, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.513F));
        rays.addOrReplaceChild("rays_17", CubeListBuilder.create().texOffs(246, 18).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.67F));
        rays.addOrReplaceChild("rays_18", CubeListBuilder.create().texOffs(42, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.827F));
        rays.addOrReplaceChild("rays_19", CubeListBuilder.create().texOffs(250, 18).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.985F));
        rays.addOrReplaceChild("rays_20", CubeListBuilder.create().texOffs(46, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        rays.addOrReplaceChild("rays_21", CubeListBuilder.create().texOffs(52, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.299F));
        rays.addOrReplaceChild("rays_22", CubeListBuilder.create().texOffs(50, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.456F));
        rays.addOrReplaceChild("rays_23", CubeListBuilder.create().texOffs(56, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.613F));
        rays.addOrReplaceChild("rays_24", CubeListBuilder.create().texOffs(54, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.77F));
        rays.addOrReplaceChild("rays_25", CubeListBuilder.create().texOffs(60, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.927F));
        rays.addOrReplaceChild("rays_26", CubeListBuilder.create().texOffs(58, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.084F));
        rays.addOrReplaceChild("rays_27", CubeListBuilder.create().texOffs(64, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.241F));
        rays.addOrReplaceChild("rays_28", CubeListBuilder.create().texOffs(62, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.398F));
        rays.addOrReplaceChild("rays_29", CubeListBuilder.create().texOffs(68, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.555F));
        rays.addOrReplaceChild("rays_30", CubeListBuilder.create().texOffs(66, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.712F));
        rays.addOrReplaceChild("rays_31", CubeListBuilder.create().texOffs(72, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.869F));
        rays.addOrReplaceChild("rays_32", CubeListBuilder.create().texOffs(70, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.027F));
        rays.addOrReplaceChild("rays_33", CubeListBuilder.create().texOffs(76, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.184F));
        rays.addOrReplaceChild("rays_34", CubeListBuilder.create().texOffs(74, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.341F));
        rays.addOrReplaceChild("rays_35", CubeListBuilder.create().texOffs(80, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.498F));
        rays.addOrReplaceChild("rays_36", CubeListBuilder.create().texOffs(78, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.655F));
        rays.addOrReplaceChild("rays_37", CubeListBuilder.create().texOffs(134, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.812F));
        rays.addOrReplaceChild("rays_38", CubeListBuilder.create().texOffs(82, 0).addBox(-0.3F, -24.5F, -0.3F, 0.6F, 7.5F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.969F));
        // Last spoke at 6.126 rad; adding 0.157 gives 6.283, back on rays_0.
        rays.addOrReplaceChild("rays_39", CubeListBuilder.create().texOffs(138, 23).addBox(-0.3F, -22.0F, -0.3F, 0.6F, 5.0F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 6.126F));

        // Strand anchor: a 1.5 by 1 by 1.5 cube at y 13.5, near the bottom of the orb. The four
        // anchors sit at different x and z, so the strands hang apart. The anchor's own cube
        // belongs to the solid list, while the chain below it is void.
        PartDefinition strand0 = panoptes.addOrReplaceChild("strand0", CubeListBuilder.create().texOffs(48, 44).addBox(-0.75F, 0.0F, -0.75F, 1.5F, 1.0F, 1.5F), PartPose.offsetAndRotation(-6.0F, 13.5F, -3.0F, 0.0F, 0.0F, 0.0F));

        // Void chain for strand0: segments 4.2 long starting at y 1, 6 and 11, with 0.8 gaps
        // between them. Chain length differs per strand: 3, 4, 3 and 2 segments, ending at y 15.2,
        // 20.2, 15.2 and 10.2.
        strand0.addOrReplaceChild("strand0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.6F, 1.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 6.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 11.0F, -0.6F, 1.2F, 4.2F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition strand1 = panoptes.addOrReplaceChild("strand1", CubeListBuilder.create().texOffs(40, 56).addBox(-0.75F, 0.0F, -0.75F, 1.5F, 1.0F, 1.5F), PartPose.offsetAndRotation(5.0F, 13.5F, 2.0F, 0.0F, 0.0F, 0.0F));

        // strand1 has the longest chain, four segments reaching y 20.2 below its anchor.
        strand1.addOrReplaceChild("strand1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.6F, 1.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 6.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 11.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 16.0F, -0.6F, 1.2F, 4.2F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition strand2 = panoptes.addOrReplaceChild("strand2", CubeListBuilder.create().texOffs(192, 58).addBox(-0.75F, 0.0F, -0.75F, 1.5F, 1.0F, 1.5F), PartPose.offsetAndRotation(-1.0F, 13.5F, 6.0F, 0.0F, 0.0F, 0.0F));

        strand2.addOrReplaceChild("strand2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.6F, 1.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 6.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 11.0F, -0.6F, 1.2F, 4.2F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition strand3 = panoptes.addOrReplaceChild("strand3", CubeListBuilder.create().texOffs(200, 58).addBox(-0.75F, 0.0F, -0.75F, 1.5F, 1.0F, 1.5F), PartPose.offsetAndRotation(7.0F, 13.5F, -5.0F, 0.0F, 0.0F, 0.0F));

        // strand3 has the shortest chain, two segments ending at y 10.2.
        strand3.addOrReplaceChild("strand3_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.6F, 1.0F, -0.6F, 1.2F, 4.2F, 1.2F).texOffs(0, 0).addBox(-0.6F, 6.0F, -0.6F, 1.2F, 4.2F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Texture size of 256 by 256. Every texOffs above is a pixel offset into that sheet, and
        // the void parts all use offset 0,0.
        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public ModelPart root() {
        // HierarchicalModel renders and searches from this part, so render(), getAllParts() and
        // find() all start here.
        return root;
    }

    /**
     * Called before rendering, with the frame's interpolated age. Order inside matters. The reset
     * comes first, later steps add to or subtract from the reset values, and the death shrink is
     * applied last, over the orb.
     */
    @Override
    public void setupAnim(PanoptesEyeEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part's defined offset and rotation. Without it, the += on wheel segments
        // and the -= on petal y would pile up frame after frame.
        root().getAllParts().forEach(ModelPart::resetPose);

        // Fraction of a tick since the last game tick: with ageInTicks 120.35 and tickCount 120,
        // pt is 0.35. It is passed to every entity getter so their values move smoothly between
        // ticks.
        float pt = ageInTicks - entity.tickCount;
        float t = ageInTicks;
        // Death progress from 0 to 1 over 60 ticks of deathTime, with pt added for smoothness.
        // With deathTime 30 and pt 0.5, dying is 30.5 / 60 ≈ 0.51. From deathTime 60 on it stays
        // 1, and it is 0 whenever deathTime is 0.
        float dying = entity.deathTime > 0 ? Math.min(1.0F, (entity.deathTime + pt) / 60.0F) : 0.0F;

        // The orb turns toward the entity's gaze direction.
        orb.yRot = (entity.getGazeYaw(pt)) * Mth.DEG_TO_RAD;
        // Both gaze values are multiplied by DEG_TO_RAD, so they are treated as degrees, while
        // ModelPart rotations are radians. Both replace the reset rotation rather than adding to
        // it.
        orb.xRot = (entity.getGazePitch(pt)) * Mth.DEG_TO_RAD;

        // Petals unfold as the eye opens, with a slow ripple along the ring.
        float open = Math.min(1.0F, entity.getOpenness(pt) + dying * 2.0F);
        // open is the entity's openness plus twice the death progress, capped at 1. So by dying
        // 0.5 the petals are fully open, as long as openness is not negative. Each petal then gets
        // the same fold plus its own ripple.
        for (int i = 0; i < 8; i++) {
            // Ripple phase advances 0.07 rad per tick, a period of about 90 ticks, and each
            // petal's phase is offset by its index in radians. The amplitude is 0.04 rad scaled by
            // open, so a closed eye does not ripple.
            float ripple = Mth.sin(t * 0.07F + i) * 0.04F * open;
            // Fold angle. At open 0 and dying 0 it is just the ripple, which leaves the petal flat
            // across the iris. At open 1 it is -2.1 rad, which turns the petal's +y direction to
            // about (0, -0.50, -0.86) in the arm frame: outward along its arm and toward -z. Dying
            // adds up to -1.2 more, reaching -3.3 at dying 1.
            petals[i].xRot = -2.1F * open + ripple - dying * 1.2F;
            // Subtracting from the reset y of -11.5 pushes the petal's pivot further out along its
            // arm, reaching -25.5 at dying 1.
            petals[i].y -= dying * 14.0F;
        }

        // The pupil widens as the eye focuses.
        float focus = entity.getFocus(pt);
        // At focus 1 the 2-wide bar becomes 6.4 wide (scale 3.2), while its height of 14 grows
        // only to 17.5 (scale 1.25).
        pupil.xScale = 1.0F + focus * 2.2F;
        pupil.yScale = 1.0F + focus * 0.25F;

        // Wheels spin about separate axes and shrink as the eye tucks in.
        float spin = entity.getSpin(pt);
        // Angles come straight from spin times a per-part rate rather than being incremented, so a
        // part turns only while spin changes. For spin 100: the iris spokes get 2.0 rad here,
        // wheel A segments +1.8, wheel B 2.6, wheel C segments -1.1 and the rays -0.6.
        irisRays.zRot = spin * 0.020F;
        // tuck drives the wheel and ray shrink below, and hides the strands once it reaches 0.5.
        float tuck = entity.getTuck(pt);
        // Each wheel spins about the axis its own segments are arranged around (z for wheel_a, x
        // for wheel_b, y for wheel_c), so each ring turns within its own plane. B's x is applied
        // before its group yaw, so the group takes the spin; A and C add it to their segments,
        // which turn inside the group tilt. Each wheel keeps its fixed tilt: 0.314 rad pitch on
        // A, -0.349 rad yaw on B, and -0.175 pitch with 0.14 roll on C.
        wheelA.getAllParts().filter(p -> p != wheelA).forEach(p -> p.zRot += spin * 0.018F);
        // Assigning xRot replaces only the group's pitch, which is 0 in its defined pose, so the
        // -0.349 yaw from createBodyLayer is kept.
        wheelB.xRot = spin * 0.026F;
        // The filter keeps the group itself out, so only the segments get spin. Adding to their
        // own yRot keeps the 0.209 rad spacing between them while the whole ring advances.
        wheelC.getAllParts().filter(p -> p != wheelC).forEach(p -> p.yRot += -spin * 0.011F);
        // One uniform scale per wheel group, applied about the group pivot at the origin so the
        // rings stay concentric. tuck 1 gives 0.58. dying 1 with tuck 0 gives 1.8, so the wheels
        // grow while the eye dies.
        float wheelScale = 1.0F - 0.42F * tuck + dying * 0.8F;
        for (ModelPart w : new ModelPart[]{wheelA, wheelB, wheelC}) {
            // Scaling the group also scales each segment's distance from the origin, so a ring's
            // radius changes with it. Wheel C's 24.2 becomes about 14.0 at tuck 1.
            w.xScale = w.yScale = w.zScale = wheelScale;
        }
        // Rays turn with the opposite sign to the iris spokes, at under a third of their rate.
        rays.zRot = -spin * 0.006F;
        // Uniform ray scale: 0.7 at tuck 1, and 2.5 at dying 1 with tuck 0. It applies about the
        // group's own pivot at z 17. At 2.5, a long spoke's span of radius 17 to 24.5 becomes 42.5
        // to 61.25.
        rays.xScale = rays.yScale = rays.zScale = 1.0F - 0.3F * tuck + dying * 1.5F;

        // Strands sway and are hidden while the eye is tucked.
        for (int i = 0; i < 4; i++) {
            // visible is reassigned every frame, so the strands reappear as soon as tuck drops
            // below 0.5. Hiding an anchor also hides its void chain, because a hidden part skips
            // its children.
            strands[i].visible = tuck < 0.5F;
            // Sway about x with amplitude 0.12 rad and a period of 2π/0.05 ≈ 126 ticks, with each
            // strand's phase 1.7 rad apart. The rotation is about the anchor, so the whole chain
            // swings from its top.
            strands[i].xRot = Mth.sin(t * 0.05F + i * 1.7F) * 0.12F;
            // Sway about z uses 0.043 rad per tick, a period of about 146 ticks. The two sway axes
            // therefore drift out of step and trace changing paths.
            strands[i].zRot = Mth.cos(t * 0.043F + i) * 0.12F;
        }
        // Bob of ±0.6 units with the same 126-tick period as the strands' x sway. resetPose has
        // set y back first, so this value is absolute.
        panoptes.y = Mth.sin(t * 0.05F) * 0.6F;

        // Runs only during death.
        if (dying > 0.0F) {
            // No shrink until dying passes 0.6, then a linear drop to 0 at dying 1. For example,
            // dying 0.8 gives 1 - 0.2 / 0.4 = 0.5.
            float shrink = 1.0F - Math.max(0.0F, (dying - 0.6F) / 0.4F);
            // The 0.001 floor keeps the orb's scale above zero at full death, when shrink reaches
            // 0. Only the orb and its children shrink. The wheels and rays are scaled separately
            // above and grow instead.
            orb.yScale = orb.xScale = orb.zScale = Math.max(0.001F, shrink);
        }
    }

    /**
     * Solid pass, drawn with the caller's packed color.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                               int packedOverlay, int color) {
        // The void parts are drawn separately by renderVoid(); this pass skips them.
        voidParts.forEach(p -> p.skipDraw = true);
        // skipDraw on a part suppresses only its own cubes, and the children of a skipped part
        // still render. The orb shells are leaves under orb. The strand _v chains sit under
        // anchors that stay drawn here.
        root().render(poseStack, consumer, packedLight, packedOverlay, color);
        // The flags must be cleared before returning. renderVoid works on the same ModelPart
        // objects and only sets the solid flags, so a void part left skipped would vanish from the
        // void pass too.
        voidParts.forEach(p -> p.skipDraw = false);
    }

    /** Renders the model with the solid parts skipped, leaving the void parts. */
    public void renderVoid(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                           int packedOverlay) {
        // Mirror of renderToBuffer, with the solid parts skipped. The strand anchors' own cubes
        // drop out, while their _v children, still reached through them, draw.
        solidParts.forEach(p -> p.skipDraw = true);
        // Color -1 has every bit set, which as packed ARGB is opaque white. The void pass
        // therefore uses no tint from the caller.
        root().render(poseStack, consumer, packedLight, packedOverlay, -1);
        // Clearing the flags restores the solid parts for the next renderToBuffer call.
        solidParts.forEach(p -> p.skipDraw = false);
    }
}
