/*
 * Builds the void guardian's geometry in two bakings from one builder: a base with robe panels,
 * and a shell inflated by 0.7 without them. The constructor finds parts by name and leaves the
 * robe fields null when the baking has none. setupAnim ignores the vanilla limb and head inputs
 * and calls applyPose, which resets every part and copies rotations from the pose object. Callers
 * therefore set pose fields before rendering. copyPoseFrom lets one model take the body, head and
 * arm rotations of another.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.VoidGuardianEntity;

import java.util.EnumSet;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Robed void guardian. The base layer carries the robe panels; the shell layer
 * is the same skeleton inflated, without them. All animated rotations come
 * from {@link #pose}.
 */
public final class VoidGuardianModel extends HierarchicalModel<VoidGuardianEntity> {
    /**
     * Both layers share one model location and differ only by layer name. Each must be registered
     * with its matching definition below.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "void_guardian"), "main");
    public static final ModelLayerLocation SHELL_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "void_guardian"), "shell");

    /**
     * Root of the baked tree, returned by root() and walked by applyPose to reset every part.
     */
    private final ModelPart root;
    /**
     * The body is the parent of the head, the arms and the robe panels, so its rotation carries
     * all of them.
     */
    public final ModelPart body;
    public final ModelPart head;
    public final ModelPart rightArm;
    public final ModelPart leftArm;

    /* All null on the shell baking, which omits them entirely. */
    private final ModelPart skirtFront;
    /**
     * All five robe fields come from the same robe flag, so they are either all set or all null.
     * applyPose relies on this by checking only skirtFront.
     */
    private final ModelPart skirtBack;
    private final ModelPart skirtRight;
    private final ModelPart skirtLeft;
    private final ModelPart tabard;

    /** Pose values copied onto the parts by {@link #applyPose}. */
    public final VoidGuardianAnim pose = new VoidGuardianAnim();

    /**
     * The child names must match those used in create. getChild is used for the parts both bakings
     * have, and hasChild guards the robe panels.
     */
    public VoidGuardianModel(final ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.rightArm = this.body.getChild("right_arm");
        this.leftArm = this.body.getChild("left_arm");
        this.skirtFront = this.body.hasChild("skirt_front") ? this.body.getChild("skirt_front") : null;
        this.skirtBack = this.body.hasChild("skirt_back") ? this.body.getChild("skirt_back") : null;
        this.skirtRight = this.body.hasChild("skirt_right") ? this.body.getChild("skirt_right") : null;
        this.skirtLeft = this.body.hasChild("skirt_left") ? this.body.getChild("skirt_left") : null;
        this.tabard = this.body.hasChild("tabard") ? this.body.getChild("tabard") : null;
    }

    /**
     * Undeformed cubes with the robe panels, baked for LAYER.
     */
    public static LayerDefinition createBodyLayer() {
        return create(CubeDeformation.NONE, true);
    }

    /**
     * The same parts inflated by 0.7, without the robe panels.
     */
    public static LayerDefinition createShellLayer() {
        // Each cube face is pushed outward by 0.7 units, so the shell encloses the base parts of
        // the same shape.
        return create(new CubeDeformation(0.7F), false);
    }

    /**
     * Texture size 128x64. With {@code robe} the single-faced skirt panels and
     * the tabard are added.
     */
    private static LayerDefinition create(final CubeDeformation deformation, final boolean robe) {
        final MeshDefinition mesh = new MeshDefinition();
        // Every part hangs from the body, so body rotation moves the whole figure.
        final PartDefinition root = mesh.getRoot();

        /* torso */
        final PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-5.0F, 0.0F, -3.0F, 10.0F, 12.0F, 6.0F, deformation)
                /* waist band */
                .texOffs(0, 36).addBox(-4.5F, 11.0F, -3.5F, 9.0F, 3.0F, 7.0F, deformation)
                /* lower body */
                .texOffs(0, 46).addBox(-3.5F, 14.0F, -2.5F, 7.0F, 9.0F, 5.0F, deformation)
                /* collar */
                .texOffs(64, 40).addBox(-4.0F, -1.5F, -4.0F, 8.0F, 2.0F, 8.0F, deformation),
                PartPose.ZERO);

        // With PartPose.ZERO the head pivots at the body's origin, the top of the torso. The head
        // box rises 8 units above it, and the tallest spine reaches 14.
        body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation)
                /* spines on top of the head */
                .texOffs(32, 0).addBox(-0.5F, -14.0F, -1.5F, 1.0F, 6.0F, 1.0F, deformation)
                .texOffs(32, 0).addBox(1.7F, -12.5F, -1.5F, 1.0F, 5.0F, 1.0F, deformation)
                .texOffs(32, 0).addBox(-2.7F, -12.5F, -1.5F, 1.0F, 5.0F, 1.0F, deformation)
                .texOffs(32, 0).addBox(3.1F, -10.5F, -1.0F, 1.0F, 3.0F, 1.0F, deformation)
                .texOffs(32, 0).addBox(-4.1F, -10.5F, -1.0F, 1.0F, 3.0F, 1.0F, deformation),
                PartPose.ZERO);

        /* arms pivot at the shoulders, beside the torso */
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                /* shoulder pad */
                .texOffs(40, 0).addBox(-3.0F, -3.0F, -3.5F, 5.0F, 4.0F, 7.0F, deformation)
                /* shoulder spike */
                .texOffs(32, 0).addBox(-2.0F, -6.0F, -0.5F, 1.0F, 3.0F, 1.0F, deformation)
                /* arm */
                .texOffs(40, 16).addBox(-1.5F, -1.0F, -1.5F, 3.0F, 16.0F, 3.0F, deformation)
                /* hand */
                .texOffs(52, 16).addBox(-2.0F, 9.0F, -2.0F, 4.0F, 5.0F, 4.0F, deformation)
                /* fingers */
                .texOffs(36, 0).addBox(-1.4F, 15.0F, -1.3F, 1.0F, 5.0F, 1.0F, deformation)
                .texOffs(36, 0).addBox(0.4F, 15.0F, -1.3F, 1.0F, 5.0F, 1.0F, deformation)
                .texOffs(36, 0).addBox(-0.5F, 15.0F, 0.4F, 1.0F, 4.0F, 1.0F, deformation),
                PartPose.offset(-6.5F, 1.5F, 0.0F));

        // mirror() flips the texture on each following box. The boxes mirror the right arm in x:
        // its shoulder spike spans x -2 to -1, this one 1 to 2, and the pivot sits at +6.5 instead
        // of -6.5.
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .mirror()
                .texOffs(40, 0).addBox(-2.0F, -3.0F, -3.5F, 5.0F, 4.0F, 7.0F, deformation)
                .texOffs(32, 0).addBox(1.0F, -6.0F, -0.5F, 1.0F, 3.0F, 1.0F, deformation)
                .texOffs(40, 16).addBox(-1.5F, -1.0F, -1.5F, 3.0F, 16.0F, 3.0F, deformation)
                .texOffs(52, 16).addBox(-2.0F, 9.0F, -2.0F, 4.0F, 5.0F, 4.0F, deformation)
                .texOffs(36, 0).addBox(0.4F, 15.0F, -1.3F, 1.0F, 5.0F, 1.0F, deformation)
                .texOffs(36, 0).addBox(-1.4F, 15.0F, -1.3F, 1.0F, 5.0F, 1.0F, deformation)
                .texOffs(36, 0).addBox(-0.5F, 15.0F, 0.4F, 1.0F, 4.0F, 1.0F, deformation),
                PartPose.offset(6.5F, 1.5F, 0.0F));

        // Only the base baking gets the robe; the shell omits it entirely.
        if (robe) {
            /* Skirt panels: flat planes with a single visible face each. */
            body.addOrReplaceChild("skirt_front", CubeListBuilder.create()
                            .texOffs(64, 0).addBox(-4.5F, 0.0F, 0.0F, 9.0F, 12.0F, 0.0F, EnumSet.of(Direction.NORTH)),
                    PartPose.offset(0.0F, 13.5F, -3.6F));
            // A zero-depth plane 3.6 units behind the body origin, showing only its north face.
            body.addOrReplaceChild("skirt_back", CubeListBuilder.create()
                            .texOffs(80, 0).addBox(-5.0F, 0.0F, 0.0F, 10.0F, 13.0F, 0.0F, EnumSet.of(Direction.NORTH)),
                    PartPose.offset(0.0F, 13.5F, 3.6F));
            // A zero-width plane at x = -4.6, showing only its east face.
            body.addOrReplaceChild("skirt_right", CubeListBuilder.create()
                            .texOffs(100, 10).addBox(0.0F, 0.0F, -3.0F, 0.0F, 11.0F, 6.0F, EnumSet.of(Direction.EAST)),
                    PartPose.offset(-4.6F, 13.5F, 0.0F));
            // Same texture region and face as the right panel, mirrored, at x = +4.6.
            body.addOrReplaceChild("skirt_left", CubeListBuilder.create()
                            .texOffs(100, 10).mirror().addBox(0.0F, 0.0F, -3.0F, 0.0F, 11.0F, 6.0F, EnumSet.of(Direction.EAST)),
                    PartPose.offset(4.6F, 13.5F, 0.0F));
            /* Narrow front strip hanging over the skirt. */
            body.addOrReplaceChild("tabard", CubeListBuilder.create()
                            .texOffs(96, 0).addBox(-2.0F, 0.0F, 0.0F, 4.0F, 15.0F, 0.0F, EnumSet.of(Direction.NORTH)),
                    PartPose.offset(0.0F, 12.0F, -3.9F));
        }

        // The texture offsets above, up to u = 100, are laid out for a 128 by 64 texture.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(final VoidGuardianEntity entity, final float limbSwing, final float limbSwingAmount,
                          final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Only ageInTicks is used, as the sway clock; limb swing and head angles are ignored.
        applyPose(ageInTicks);
    }

    /**
     * Resets every part, then copies {@link #pose} onto them. The robe panels
     * also get a small sway driven by {@code time}.
     */
    public void applyPose(final float time) {
        // Resetting restores each part's baked pose. Rotations not set below, such as the head's
        // z, cannot carry over from an earlier frame or another entity.
        root().getAllParts().forEach(ModelPart::resetPose);

        final VoidGuardianAnim s = this.pose;
        this.body.xRot = s.bodyX;
        this.body.yRot = s.bodyY;
        this.body.zRot = s.bodyZ;
        this.head.xRot = s.headX;
        this.head.yRot = s.headY;
        this.rightArm.xRot = s.rArmX;
        this.rightArm.yRot = s.rArmY;
        this.rightArm.zRot = s.rArmZ;
        this.leftArm.xRot = s.lArmX;
        this.leftArm.yRot = s.lArmY;
        this.leftArm.zRot = s.lArmZ;

        /* The panels counter the body's tilt and lean (in degrees) so they keep hanging down. */
        final float hang = -s.bodyX - s.lean * ((float) Math.PI / 180F);
        // A sine of time times 0.09 repeats about every 70 ticks (2π / 0.09).
        final float stir = net.minecraft.util.Mth.sin(time * 0.09F);
        // Absent on the shell baking, so the shell skips all panel sway.
        if (this.skirtFront != null) {
            this.skirtFront.xRot = hang + s.skirt + 0.05F * stir;
            // The back panel takes 1.2 times the skirt value and sways out of phase with the front
            // by 1.1 radians.
            this.skirtBack.xRot = hang + s.skirt * 1.2F + 0.06F * net.minecraft.util.Mth.sin(time * 0.09F + 1.1F);
            this.skirtRight.xRot = hang + s.skirt;
            // The side panels get base z tilts of opposite sign (±0.06) plus a ±0.04 wobble
            // repeating about every 90 ticks, with the left one offset by 0.8 radians.
            this.skirtRight.zRot = 0.06F + 0.04F * net.minecraft.util.Mth.sin(time * 0.07F);
            this.skirtLeft.xRot = hang + s.skirt;
            this.skirtLeft.zRot = -0.06F - 0.04F * net.minecraft.util.Mth.sin(time * 0.07F + 0.8F);
            // The tabard follows the skirt at 0.8 times its value, on its own phase and rate.
            this.tabard.xRot = hang + s.skirt * 0.8F + 0.04F * net.minecraft.util.Mth.sin(time * 0.11F + 2.0F);
        }
    }

    /** Copies the body, head and arm poses from another model. */
    public void copyPoseFrom(final VoidGuardianModel other) {
        // Only the four parts both bakings share are copied. The robe panels, absent on the shell,
        // keep the poses applyPose gave them.
        this.body.copyFrom(other.body);
        this.head.copyFrom(other.head);
        this.rightArm.copyFrom(other.rightArm);
        this.leftArm.copyFrom(other.leftArm);
    }
}
