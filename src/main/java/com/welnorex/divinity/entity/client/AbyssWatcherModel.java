/*
 * Builds, animates and draws the AbyssWatcherEntity model in two separate passes. createBodyLayer
 * defines the part tree and texture size. The constructor looks up named parts in the baked tree
 * and sorts each cube-bearing part into a solid list or a void list. setupAnim resets the pose,
 * stacks keyframed clips and procedural motion on top, and leaves that pose on the parts. Both
 * renderToBuffer, which draws only solid cubes, and renderVoid, which draws only void cubes, read
 * that pose, so setupAnim must run before either pass for the two layers to line up.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AbyssWatcherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// Void parts are skipped in the normal pass and drawn separately through renderVoid.
public class AbyssWatcherModel extends HierarchicalModel<AbyssWatcherEntity> {

    /**
     * Layer key pairing the divinity:abyss_watcher id with the "main" layer. The ModelPart handed
     * to the constructor has to come from the createBodyLayer definition, because each find call
     * there needs a part name that only that definition creates.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "abyss_watcher"), "main");

    /**
     * Top of the baked tree. It must be assigned before any find call, because
     * getAnyDescendantWithName searches from root().
     */
    private final ModelPart root;
    /**
     * Parts moved by the procedural step in setupAnim. head, ringA, ringB, sunburst, crown, wingL
     * and wingR are empty pivots, so rotating one carries all of its segment or feather children
     * with it. halo, drift and tendril carry their own cubes.
     */
    private final ModelPart head, ringA, ringB, sunburst, crown, halo, drift, tendril, wingL, wingR;
    /**
     * Parts whose visible flag follows entity.isElite() each frame. visible=false hides a part
     * together with its whole subtree, so the crown segments and the upper and lower wing
     * feathers, including their void fillers, vanish from both passes.
     */
    private final List<ModelPart> eliteOnly;
    /**
     * Parts drawn only by renderVoid. All of them are leaves, and all use texture offset 0,0.
     * skipDraw suppresses only a part's own cubes, so each of these can sit under a solid parent
     * and still be reached when that parent is skipped.
     */
    private final List<ModelPart> voidParts;
    /**
     * Parts drawn only by renderToBuffer. Together with voidParts, this list covers each part that
     * carries cubes exactly once. The pivots left out of both lists have no cubes, so they draw
     * nothing in either pass. A new cube-bearing part added to neither list would be drawn in both
     * passes.
     */
    private final List<ModelPart> solidParts;

    /**
     * Resolves each needed part by name once, so setupAnim and the render passes work on fixed
     * references instead of searching the tree every frame. Any name missing from the baked tree
     * makes construction fail through find.
     */
    public AbyssWatcherModel(ModelPart root) {
        this.root = root;
        // Each find runs after root is set above. Moving these lookups before that assignment
        // would break, because the search starts from root().
        this.head = find("head");
        this.ringA = find("ring_a");
        this.ringB = find("ring_b");
        this.sunburst = find("sunburst");
        this.crown = find("crown");
        this.halo = find("halo");
        this.drift = find("drift");
        this.tendril = find("tendril");
        this.wingL = find("wing_l");
        this.wingR = find("wing_r");
        // crown is looked up a second time here. Both lookups return the same part, so the crown
        // field and this list refer to one object.
        this.eliteOnly = List.of(find("crown"),
                find("wing_up_l"), find("wing_up_r"), find("wing_low_l"), find("wing_low_r"));
        // tendril sits in this list while setupAnim also flips its visibility. In the void pass it
        // therefore shows only while tendrilState is started.
        this.voidParts = List.of(find("chest_void"), find("head_void"), find("tendril"),
                find("veil_low_void"), find("veil_tip_void"), find("veil_void"),
                find("wing_l0_v"), find("wing_l1_v"), find("wing_l2_v"), find("wing_l3_v"),
                find("wing_low_l0_v"), find("wing_low_l1_v"), find("wing_low_l2_v"),
                find("wing_low_r0_v"), find("wing_low_r1_v"), find("wing_low_r2_v"),
                find("wing_r0_v"), find("wing_r1_v"), find("wing_r2_v"), find("wing_r3_v"),
                find("wing_up_l0_v"), find("wing_up_l1_v"), find("wing_up_l2_v"),
                find("wing_up_r0_v"), find("wing_up_r1_v"), find("wing_up_r2_v"));
        // This list holds containers such as body, chest, veil and the feather parts, whose
        // children are void parts. skipDraw on them hides only their own cubes, so renderVoid
        // still walks down to chest_void, veil_void and each feather's _v filler.
        this.solidParts = List.of(find("arm_l"), find("arm_r"), find("body"), find("chest"),
                find("crown_0"), find("crown_1"), find("crown_2"), find("crown_3"),
                find("crown_4"), find("crown_5"), find("crown_6"), find("crown_7"),
                find("drift"), find("eye"), find("forearm_l"), find("forearm_r"), find("halo"),
                find("hand_l"), find("hand_r"), find("pauldron_l"), find("pauldron_r"),
                find("ring_a_0"), find("ring_a_1"), find("ring_a_10"), find("ring_a_11"),
                find("ring_a_2"), find("ring_a_3"), find("ring_a_4"), find("ring_a_5"),
                find("ring_a_6"), find("ring_a_7"), find("ring_a_8"), find("ring_a_9"),
                find("ring_b_0"), find("ring_b_1"), find("ring_b_10"), find("ring_b_11"),
                find("ring_b_12"), find("ring_b_13"), find("ring_b_2"), find("ring_b_3"),
                find("ring_b_4"), find("ring_b_5"), find("ring_b_6"), find("ring_b_7"),
                find("ring_b_8"), find("ring_b_9"),
                find("sunburst_0"), find("sunburst_1"), find("sunburst_10"), find("sunburst_11"),
                find("sunburst_12"), find("sunburst_13"), find("sunburst_14"), find("sunburst_15"),
                find("sunburst_16"), find("sunburst_17"), find("sunburst_18"), find("sunburst_19"),
                find("sunburst_2"), find("sunburst_3"), find("sunburst_4"), find("sunburst_5"),
                find("sunburst_6"), find("sunburst_7"), find("sunburst_8"), find("sunburst_9"),
                find("veil"), find("veil_low"), find("veil_tip"),
                find("wing_l0"), find("wing_l1"), find("wing_l2"), find("wing_l3"),
                find("wing_low_l0"), find("wing_low_l1"), find("wing_low_l2"),
                find("wing_low_r0"), find("wing_low_r1"), find("wing_low_r2"),
                find("wing_r0"), find("wing_r1"), find("wing_r2"), find("wing_r3"),
                find("wing_up_l0"), find("wing_up_l1"), find("wing_up_l2"),
                find("wing_up_r0"), find("wing_up_r1"), find("wing_up_r2"));
    }

    /**
     * Returns the part with the given name anywhere below the root. orElseThrow raises
     * NoSuchElementException when no descendant matches, so a misspelled name or a mismatched
     * layer fails when the model is created rather than leaving a part silently missing.
     */
    private ModelPart find(String name) {
        return getAnyDescendantWithName(name).orElseThrow();
    }

    /**
     * Builds the static part tree. Offsets are relative to the parent pivot, in sixteenths of a
     * block, with y growing downward; rotations are in radians. Worked example: the head pivot
     * ends up at 24 − 22 − 1 − 20 = −19 in model space, following watcher, body, chest and head.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The watcher pivot at y 24 puts the origin on the ground line of standard entity model
        // space. Every other part hangs from it.
        PartDefinition watcher = root.addOrReplaceChild("watcher", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition body = watcher.addOrReplaceChild("body", CubeListBuilder.create().texOffs(224, 0).addBox(-4.0F, -1.0F, -3.0F, 8.0F, 2.0F, 6.0F), PartPose.offsetAndRotation(0.0F, -22.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // veil, veil_low and veil_tip form a tapering skirt. Each level is a flat rim plate with a
        // void child filling the space beneath it. Each next level's pivot starts where that
        // filler ends: 6 units down, then 7, then 6.5 for drift.
        PartDefinition veil = body.addOrReplaceChild("veil", CubeListBuilder.create().texOffs(160, 13).addBox(-3.75F, 0.0F, -2.75F, 7.5F, 1.0F, 5.5F).texOffs(76, 31).addBox(-2.5F, 2.5F, -3.0F, 2.0F, 1.0F, 1.0F).texOffs(242, 31).addBox(1.0F, 4.0F, 2.0F, 2.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The filler spans y 1 to 6, ending exactly at veil_low's pivot. It is inset 0.25 on x and
        // z from the 7.5 by 5.5 rim: −3.5..3.5 inside −3.75..3.75.
        veil.addOrReplaceChild("veil_void", CubeListBuilder.create().texOffs(0, 0).addBox(-3.5F, 1.0F, -2.5F, 7.0F, 5.0F, 5.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition veil_low = veil.addOrReplaceChild("veil_low", CubeListBuilder.create().texOffs(48, 17).addBox(-2.75F, 0.0F, -2.25F, 5.5F, 1.0F, 4.5F).texOffs(8, 32).addBox(0.0F, 3.0F, -2.6F, 2.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        veil_low.addOrReplaceChild("veil_low_void", CubeListBuilder.create().texOffs(0, 0).addBox(-2.5F, 1.0F, -2.0F, 5.0F, 6.0F, 4.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition veil_tip = veil_low.addOrReplaceChild("veil_tip", CubeListBuilder.create().texOffs(70, 17).addBox(-1.75F, 0.0F, -1.75F, 3.5F, 1.0F, 3.5F), PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        veil_tip.addOrReplaceChild("veil_tip_void", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5F, 1.0F, -1.5F, 3.0F, 5.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // drift carries three loose one-unit cubes below the veil tip. setupAnim spins it on y and
        // bobs its pivot up and down, so the cubes drift around the skirt's lower end.
        veil_tip.addOrReplaceChild("drift", CubeListBuilder.create().texOffs(122, 27).addBox(-2.5F, 0.0F, -1.0F, 1.0F, 1.0F, 1.0F).texOffs(244, 27).addBox(1.0F, 1.0F, 0.5F, 1.0F, 1.0F, 1.0F).texOffs(62, 28).addBox(-0.5F, 2.0F, -2.0F, 1.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 6.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Four 12-tall corner posts, a 10 by 7 top slab at y −14 to −12 and three front bars at y
        // −9, −6 and −3 frame the chest. chest_void fills the core between the posts: x −3..3 and
        // z −2..2 sit just inside the posts' inner faces at ±3 and ±1.5.
        PartDefinition chest = body.addOrReplaceChild("chest", CubeListBuilder.create().texOffs(128, 0).addBox(-4.5F, -12.0F, -3.0F, 1.5F, 12.0F, 1.5F).texOffs(136, 0).addBox(3.0F, -12.0F, -3.0F, 1.5F, 12.0F, 1.5F).texOffs(144, 0).addBox(-4.5F, -12.0F, 1.5F, 1.5F, 12.0F, 1.5F).texOffs(152, 0).addBox(3.0F, -12.0F, 1.5F, 1.5F, 12.0F, 1.5F).texOffs(192, 11).addBox(-5.0F, -14.0F, -3.5F, 10.0F, 2.0F, 7.0F).texOffs(230, 27).addBox(-3.0F, -9.0F, -3.3F, 6.0F, 1.0F, 1.0F).texOffs(10, 28).addBox(-3.0F, -6.0F, -3.3F, 6.0F, 1.0F, 1.0F).texOffs(24, 28).addBox(-3.0F, -3.0F, -3.3F, 6.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        chest.addOrReplaceChild("chest_void", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -11.5F, -2.0F, 6.0F, 11.0F, 4.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // head is an empty pivot 20 above the chest. Look rotations from setupAnim therefore turn
        // the eye, head_void, both rings, the sunburst and the crown together.
        PartDefinition head = chest.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -20.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("eye", CubeListBuilder.create().texOffs(226, 8).addBox(-3.0F, -3.0F, -1.0F, 6.0F, 6.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 0.0F, -2.5F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("head_void", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.0F, -2.0F, 6.0F, 6.0F, 5.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // ring_a has twelve segments. Each is a 3.744-long bar at y −7 to −6, turned about z in
        // steps of about 0.524 rad (30°), so the ring lies in the head's x–y plane and a zRot
        // spins it within that plane. ring_a_0 at 0 and ring_a_6 at 3.142 (180°) add a 3 by 3
        // plate at the top and bottom of the ring.
        PartDefinition ring_a = head.addOrReplaceChild("ring_a", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        ring_a.addOrReplaceChild("ring_a_0", CubeListBuilder.create().texOffs(100, 28).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F).texOffs(238, 16).addBox(-1.5F, -8.0F, -1.3F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        ring_a.addOrReplaceChild("ring_a_1", CubeListBuilder.create().texOffs(220, 28).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.524F));
        ring_a.addOrReplaceChild("ring_a_2", CubeListBuilder.create().texOffs(0, 29).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.047F));
        ring_a.addOrReplaceChild("ring_a_3", CubeListBuilder.create().texOffs(230, 29).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.571F));
        ring_a.addOrReplaceChild("ring_a_4", CubeListBuilder.create().texOffs(10, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.094F));
        ring_a.addOrReplaceChild("ring_a_5", CubeListBuilder.create().texOffs(20, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.618F));
        ring_a.addOrReplaceChild("ring_a_6", CubeListBuilder.create().texOffs(30, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F).texOffs(248, 22).addBox(-1.5F, -8.0F, -1.3F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        ring_a.addOrReplaceChild("ring_a_7", CubeListBuilder.create().texOffs(40, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.665F));
        ring_a.addOrReplaceChild("ring_a_8", CubeListBuilder.create().texOffs(50, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.189F));
        ring_a.addOrReplaceChild("ring_a_9", CubeListBuilder.create().texOffs(82, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.712F));
        ring_a.addOrReplaceChild("ring_a_10", CubeListBuilder.create().texOffs(92, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.236F));
        ring_a.addOrReplaceChild("ring_a_11", CubeListBuilder.create().texOffs(102, 30).addBox(-1.872F, -7.0F, -0.5F, 3.744F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.76F));
        // ring_b has fourteen segments, turned about x in steps of about 0.449 rad, roughly 2π/14.
        // The ring therefore stands in the y–z plane, crossing ring_a at right angles. ring_b_0
        // and ring_b_7 (3.142 rad) carry the plates.
        PartDefinition ring_b = head.addOrReplaceChild("ring_b", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_0", CubeListBuilder.create().texOffs(86, 17).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F).texOffs(230, 23).addBox(-1.5F, -9.5F, -2.3F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_1", CubeListBuilder.create().texOffs(32, 18).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.449F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_2", CubeListBuilder.create().texOffs(16, 19).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.898F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_3", CubeListBuilder.create().texOffs(0, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.346F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_4", CubeListBuilder.create().texOffs(160, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.795F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_5", CubeListBuilder.create().texOffs(170, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.244F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_6", CubeListBuilder.create().texOffs(180, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.693F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_7", CubeListBuilder.create().texOffs(190, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F).texOffs(180, 25).addBox(-1.5F, -9.5F, -2.3F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.142F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_8", CubeListBuilder.create().texOffs(200, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.59F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_9", CubeListBuilder.create().texOffs(210, 20).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.039F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_10", CubeListBuilder.create().texOffs(128, 21).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.488F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_11", CubeListBuilder.create().texOffs(138, 21).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 4.937F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_12", CubeListBuilder.create().texOffs(148, 21).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.386F, 0.0F, 0.0F));
        ring_b.addOrReplaceChild("ring_b_13", CubeListBuilder.create().texOffs(70, 22).addBox(-0.5F, -8.5F, -1.975F, 1.0F, 1.0F, 3.949F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 5.834F, 0.0F, 0.0F));
        // Twenty rays, set 4.5 behind the head pivot, step about 0.314 rad (π/10) around z.
        // Even-indexed rays run 5.5 long from y −15, and odd ones 3 long from y −12.5. Both end at
        // y −9.5, so long and short rays alternate around a shared inner circle.
        PartDefinition sunburst = head.addOrReplaceChild("sunburst", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 4.5F, 0.0F, 0.0F, 0.0F));
        sunburst.addOrReplaceChild("sunburst_0", CubeListBuilder.create().texOffs(246, 8).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        sunburst.addOrReplaceChild("sunburst_1", CubeListBuilder.create().texOffs(42, 18).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.314F));
        sunburst.addOrReplaceChild("sunburst_2", CubeListBuilder.create().texOffs(250, 8).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.628F));
        sunburst.addOrReplaceChild("sunburst_3", CubeListBuilder.create().texOffs(26, 19).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.942F));
        sunburst.addOrReplaceChild("sunburst_4", CubeListBuilder.create().texOffs(188, 13).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.257F));
        sunburst.addOrReplaceChild("sunburst_5", CubeListBuilder.create().texOffs(10, 20).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.571F));
        sunburst.addOrReplaceChild("sunburst_6", CubeListBuilder.create().texOffs(148, 14).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.885F));
        sunburst.addOrReplaceChild("sunburst_7", CubeListBuilder.create().texOffs(66, 23).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.199F));
        sunburst.addOrReplaceChild("sunburst_8", CubeListBuilder.create().texOffs(152, 14).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.513F));
        sunburst.addOrReplaceChild("sunburst_9", CubeListBuilder.create().texOffs(110, 23).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.827F));
        sunburst.addOrReplaceChild("sunburst_10", CubeListBuilder.create().texOffs(156, 14).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.142F));
        sunburst.addOrReplaceChild("sunburst_11", CubeListBuilder.create().texOffs(22, 24).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.456F));
        sunburst.addOrReplaceChild("sunburst_12", CubeListBuilder.create().texOffs(116, 15).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.77F));
        sunburst.addOrReplaceChild("sunburst_13", CubeListBuilder.create().texOffs(248, 26).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.084F));
        sunburst.addOrReplaceChild("sunburst_14", CubeListBuilder.create().texOffs(120, 15).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.398F));
        sunburst.addOrReplaceChild("sunburst_15", CubeListBuilder.create().texOffs(252, 26).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.712F));
        sunburst.addOrReplaceChild("sunburst_16", CubeListBuilder.create().texOffs(124, 15).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.027F));
        sunburst.addOrReplaceChild("sunburst_17", CubeListBuilder.create().texOffs(66, 27).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.341F));
        sunburst.addOrReplaceChild("sunburst_18", CubeListBuilder.create().texOffs(246, 15).addBox(-0.25F, -15.0F, -0.25F, 0.5F, 5.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.655F));
        sunburst.addOrReplaceChild("sunburst_19", CubeListBuilder.create().texOffs(70, 27).addBox(-0.25F, -12.5F, -0.25F, 0.5F, 3.0F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.969F));
        // The crown pivot sits 10.5 above the head. Its eight segments turn about y in steps of
        // about 0.785 rad (π/4), and each is a bar plus a plate placed 6 units out along −z.
        // Together they form a flat octagon around the vertical axis, which setupAnim spins
        // through yRot.
        PartDefinition crown = head.addOrReplaceChild("crown", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -10.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        crown.addOrReplaceChild("crown_0", CubeListBuilder.create().texOffs(38, 28).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(188, 25).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        crown.addOrReplaceChild("crown_1", CubeListBuilder.create().texOffs(50, 28).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(196, 25).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.785F, 0.0F));
        crown.addOrReplaceChild("crown_2", CubeListBuilder.create().texOffs(88, 28).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(204, 25).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 1.571F, 0.0F));
        crown.addOrReplaceChild("crown_3", CubeListBuilder.create().texOffs(158, 29).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(212, 25).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 2.356F, 0.0F));
        crown.addOrReplaceChild("crown_4", CubeListBuilder.create().texOffs(170, 29).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(126, 26).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.142F, 0.0F));
        crown.addOrReplaceChild("crown_5", CubeListBuilder.create().texOffs(182, 29).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(134, 26).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 3.927F, 0.0F));
        crown.addOrReplaceChild("crown_6", CubeListBuilder.create().texOffs(194, 29).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(142, 26).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 4.712F, 0.0F));
        crown.addOrReplaceChild("crown_7", CubeListBuilder.create().texOffs(206, 29).addBox(-2.376F, -0.5F, -6.0F, 4.752F, 1.0F, 1.0F).texOffs(150, 26).addBox(-1.5F, -1.5F, -6.8F, 3.0F, 3.0F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 5.498F, 0.0F));
        // The halo is centred 8 up and 4.5 back on the chest. It has four 3-long spokes reaching
        // ±5 to ±8 along x and y, and four 2 by 2 studs on the diagonals between ±4 and ±6. All of
        // them lie in one 1-deep slab, so a zRot turns the halo in place.
        chest.addOrReplaceChild("halo", CubeListBuilder.create().texOffs(74, 27).addBox(-0.5F, -8.0F, -0.5F, 1.0F, 3.0F, 1.0F).texOffs(78, 27).addBox(-0.5F, 5.0F, -0.5F, 1.0F, 3.0F, 1.0F).texOffs(238, 20).addBox(-8.0F, -0.5F, -0.5F, 3.0F, 1.0F, 1.0F).texOffs(240, 29).addBox(5.0F, -0.5F, -0.5F, 3.0F, 1.0F, 1.0F).texOffs(220, 20).addBox(-6.0F, -6.0F, -0.5F, 2.0F, 2.0F, 1.0F).texOffs(82, 27).addBox(4.0F, -6.0F, -0.5F, 2.0F, 2.0F, 1.0F).texOffs(110, 27).addBox(-6.0F, 4.0F, -0.5F, 2.0F, 2.0F, 1.0F).texOffs(116, 27).addBox(4.0F, 4.0F, -0.5F, 2.0F, 2.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -8.0F, 4.5F, 0.0F, 0.0F, 0.0F));
        // Each wing group is an empty root, yawed on y, whose feathers fan out through zRot. The
        // left group uses 0.384, 0.768, 1.152 and 1.536 rad, equal steps of 0.384. The right-side
        // roots mirror these with opposite x offsets, yaw signs and zRot signs.
        PartDefinition wing_l = chest.addOrReplaceChild("wing_l", CubeListBuilder.create(), PartPose.offsetAndRotation(2.0F, -10.0F, 3.0F, 0.0F, -0.384F, 0.0F));
        // A feather is two 0.5-wide rails, a cap bar above them and, on some feathers, a 3 by 3
        // gem; the _v child fills the gap between the rails. Worked example: rails at x
        // −1.55..−1.05 and 1.05..1.55 leave −1.05..1.05 open. The 2.1-wide void box fills that gap
        // exactly, 14.8 tall inside the 15-tall rails and 0.6 deep inside their 0.8.
        PartDefinition wing_l0 = wing_l.addOrReplaceChild("wing_l0", CubeListBuilder.create().texOffs(96, 0).addBox(-1.55F, -15.0F, -0.4F, 0.5F, 15.0F, 0.8F).texOffs(100, 0).addBox(1.05F, -15.0F, -0.4F, 0.5F, 15.0F, 0.8F).texOffs(112, 30).addBox(-1.3F, -15.7F, -0.4F, 2.6F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.384F));
        wing_l0.addOrReplaceChild("wing_l0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-1.05F, -14.9F, -0.3F, 2.1F, 14.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_l1 = wing_l.addOrReplaceChild("wing_l1", CubeListBuilder.create().texOffs(16, 0).addBox(-1.55F, -18.0F, -0.4F, 0.5F, 18.0F, 0.8F).texOffs(20, 0).addBox(1.05F, -18.0F, -0.4F, 0.5F, 18.0F, 0.8F).texOffs(120, 30).addBox(-1.3F, -18.7F, -0.4F, 2.6F, 0.8F, 0.8F).texOffs(80, 22).addBox(-1.5F, -16.8F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.768F));
        wing_l1.addOrReplaceChild("wing_l1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-1.05F, -17.9F, -0.3F, 2.1F, 17.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_l2 = wing_l.addOrReplaceChild("wing_l2", CubeListBuilder.create().texOffs(48, 0).addBox(-1.55F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(52, 0).addBox(1.05F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(128, 30).addBox(-1.3F, -16.7F, -0.4F, 2.6F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.152F));
        wing_l2.addOrReplaceChild("wing_l2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-1.05F, -15.9F, -0.3F, 2.1F, 15.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_l3 = wing_l.addOrReplaceChild("wing_l3", CubeListBuilder.create().texOffs(160, 0).addBox(-1.45F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(164, 0).addBox(0.95F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(136, 30).addBox(-1.2F, -12.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(116, 22).addBox(-1.5F, -11.1F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.536F));
        wing_l3.addOrReplaceChild("wing_l3_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -11.9F, -0.3F, 1.9F, 11.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The upper wing root also tilts on x by −0.262 and fans more tightly, at 0.105, 0.279 and
        // 0.471 rad. This group and wing_low_l are elite-only, so their feathers and fillers show
        // only while isElite is true.
        PartDefinition wing_up_l = chest.addOrReplaceChild("wing_up_l", CubeListBuilder.create(), PartPose.offsetAndRotation(1.5F, -12.0F, 3.5F, -0.262F, -0.209F, 0.0F));
        PartDefinition wing_up_l0 = wing_up_l.addOrReplaceChild("wing_up_l0", CubeListBuilder.create().texOffs(32, 0).addBox(-1.45F, -17.0F, -0.4F, 0.5F, 17.0F, 0.8F).texOffs(36, 0).addBox(0.95F, -17.0F, -0.4F, 0.5F, 17.0F, 0.8F).texOffs(144, 30).addBox(-1.2F, -17.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(238, 22).addBox(-1.5F, -15.95F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.105F));
        wing_up_l0.addOrReplaceChild("wing_up_l0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -16.9F, -0.3F, 1.9F, 16.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_up_l1 = wing_up_l.addOrReplaceChild("wing_up_l1", CubeListBuilder.create().texOffs(0, 0).addBox(-1.45F, -19.0F, -0.4F, 0.5F, 19.0F, 0.8F).texOffs(4, 0).addBox(0.95F, -19.0F, -0.4F, 0.5F, 19.0F, 0.8F).texOffs(218, 30).addBox(-1.2F, -19.7F, -0.4F, 2.4F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.279F));
        wing_up_l1.addOrReplaceChild("wing_up_l1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -18.9F, -0.3F, 1.9F, 18.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_up_l2 = wing_up_l.addOrReplaceChild("wing_up_l2", CubeListBuilder.create().texOffs(56, 0).addBox(-1.45F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(60, 0).addBox(0.95F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(248, 30).addBox(-1.2F, -16.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(26, 23).addBox(-1.5F, -14.3F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.471F));
        wing_up_l2.addOrReplaceChild("wing_up_l2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -15.9F, -0.3F, 1.9F, 15.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The lower wing fans past horizontal, at 1.955, 2.269 and 2.583 rad (steps of 0.314).
        // Angles above about 1.571 rad tip the feathers downward and sideways from the root.
        PartDefinition wing_low_l = chest.addOrReplaceChild("wing_low_l", CubeListBuilder.create(), PartPose.offsetAndRotation(2.0F, -6.0F, 3.0F, 0.0F, -0.436F, 0.0F));
        PartDefinition wing_low_l0 = wing_low_l.addOrReplaceChild("wing_low_l0", CubeListBuilder.create().texOffs(112, 0).addBox(-1.45F, -14.0F, -0.4F, 0.5F, 14.0F, 0.8F).texOffs(116, 0).addBox(0.95F, -14.0F, -0.4F, 0.5F, 14.0F, 0.8F).texOffs(0, 31).addBox(-1.2F, -14.7F, -0.4F, 2.4F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.955F));
        wing_low_l0.addOrReplaceChild("wing_low_l0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -13.9F, -0.3F, 1.9F, 13.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_low_l1 = wing_low_l.addOrReplaceChild("wing_low_l1", CubeListBuilder.create().texOffs(64, 0).addBox(-1.45F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(68, 0).addBox(0.95F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(60, 31).addBox(-1.2F, -16.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(36, 23).addBox(-1.5F, -15.1F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.269F));
        wing_low_l1.addOrReplaceChild("wing_low_l1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -15.9F, -0.3F, 1.9F, 15.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_low_l2 = wing_low_l.addOrReplaceChild("wing_low_l2", CubeListBuilder.create().texOffs(168, 0).addBox(-1.35F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(172, 0).addBox(0.85F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(68, 31).addBox(-1.1F, -12.7F, -0.4F, 2.2F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.583F));
        wing_low_l2.addOrReplaceChild("wing_low_l2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.85F, -11.9F, -0.3F, 1.7F, 11.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Mirrors wing_l: x offset −2 instead of 2, yaw +0.384 instead of −0.384, and each
        // feather's zRot negated. setupAnim's wing beat relies on this mirroring when it subtracts
        // the beat on this side.
        PartDefinition wing_r = chest.addOrReplaceChild("wing_r", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.0F, -10.0F, 3.0F, 0.0F, 0.384F, 0.0F));
        PartDefinition wing_r0 = wing_r.addOrReplaceChild("wing_r0", CubeListBuilder.create().texOffs(104, 0).addBox(-1.55F, -15.0F, -0.4F, 0.5F, 15.0F, 0.8F).texOffs(108, 0).addBox(1.05F, -15.0F, -0.4F, 0.5F, 15.0F, 0.8F).texOffs(152, 31).addBox(-1.3F, -15.7F, -0.4F, 2.6F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.384F));
        wing_r0.addOrReplaceChild("wing_r0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-1.05F, -14.9F, -0.3F, 2.1F, 14.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_r1 = wing_r.addOrReplaceChild("wing_r1", CubeListBuilder.create().texOffs(24, 0).addBox(-1.55F, -18.0F, -0.4F, 0.5F, 18.0F, 0.8F).texOffs(28, 0).addBox(1.05F, -18.0F, -0.4F, 0.5F, 18.0F, 0.8F).texOffs(160, 31).addBox(-1.3F, -18.7F, -0.4F, 2.6F, 0.8F, 0.8F).texOffs(46, 23).addBox(-1.5F, -16.8F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.768F));
        wing_r1.addOrReplaceChild("wing_r1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-1.05F, -17.9F, -0.3F, 2.1F, 17.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_r2 = wing_r.addOrReplaceChild("wing_r2", CubeListBuilder.create().texOffs(72, 0).addBox(-1.55F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(76, 0).addBox(1.05F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(168, 31).addBox(-1.3F, -16.7F, -0.4F, 2.6F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.152F));
        wing_r2.addOrReplaceChild("wing_r2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-1.05F, -15.9F, -0.3F, 2.1F, 15.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_r3 = wing_r.addOrReplaceChild("wing_r3", CubeListBuilder.create().texOffs(176, 0).addBox(-1.45F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(180, 0).addBox(0.95F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(176, 31).addBox(-1.2F, -12.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(56, 23).addBox(-1.5F, -11.1F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.536F));
        wing_r3.addOrReplaceChild("wing_r3_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -11.9F, -0.3F, 1.9F, 11.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_up_r = chest.addOrReplaceChild("wing_up_r", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.5F, -12.0F, 3.5F, -0.262F, 0.209F, 0.0F));
        PartDefinition wing_up_r0 = wing_up_r.addOrReplaceChild("wing_up_r0", CubeListBuilder.create().texOffs(40, 0).addBox(-1.45F, -17.0F, -0.4F, 0.5F, 17.0F, 0.8F).texOffs(44, 0).addBox(0.95F, -17.0F, -0.4F, 0.5F, 17.0F, 0.8F).texOffs(184, 31).addBox(-1.2F, -17.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(90, 23).addBox(-1.5F, -15.95F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.105F));
        wing_up_r0.addOrReplaceChild("wing_up_r0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -16.9F, -0.3F, 1.9F, 16.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_up_r1 = wing_up_r.addOrReplaceChild("wing_up_r1", CubeListBuilder.create().texOffs(8, 0).addBox(-1.45F, -19.0F, -0.4F, 0.5F, 19.0F, 0.8F).texOffs(12, 0).addBox(0.95F, -19.0F, -0.4F, 0.5F, 19.0F, 0.8F).texOffs(192, 31).addBox(-1.2F, -19.7F, -0.4F, 2.4F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.279F));
        wing_up_r1.addOrReplaceChild("wing_up_r1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -18.9F, -0.3F, 1.9F, 18.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_up_r2 = wing_up_r.addOrReplaceChild("wing_up_r2", CubeListBuilder.create().texOffs(80, 0).addBox(-1.45F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(84, 0).addBox(0.95F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(200, 31).addBox(-1.2F, -16.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(100, 23).addBox(-1.5F, -14.3F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.471F));
        wing_up_r2.addOrReplaceChild("wing_up_r2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -15.9F, -0.3F, 1.9F, 15.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_low_r = chest.addOrReplaceChild("wing_low_r", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.0F, -6.0F, 3.0F, 0.0F, 0.436F, 0.0F));
        PartDefinition wing_low_r0 = wing_low_r.addOrReplaceChild("wing_low_r0", CubeListBuilder.create().texOffs(120, 0).addBox(-1.45F, -14.0F, -0.4F, 0.5F, 14.0F, 0.8F).texOffs(124, 0).addBox(0.95F, -14.0F, -0.4F, 0.5F, 14.0F, 0.8F).texOffs(208, 31).addBox(-1.2F, -14.7F, -0.4F, 2.4F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.955F));
        wing_low_r0.addOrReplaceChild("wing_low_r0_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -13.9F, -0.3F, 1.9F, 13.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_low_r1 = wing_low_r.addOrReplaceChild("wing_low_r1", CubeListBuilder.create().texOffs(88, 0).addBox(-1.45F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(92, 0).addBox(0.95F, -16.0F, -0.4F, 0.5F, 16.0F, 0.8F).texOffs(226, 31).addBox(-1.2F, -16.7F, -0.4F, 2.4F, 0.8F, 0.8F).texOffs(220, 23).addBox(-1.5F, -15.1F, -1.5F, 3.0F, 3.0F, 1.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.269F));
        wing_low_r1.addOrReplaceChild("wing_low_r1_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, -15.9F, -0.3F, 1.9F, 15.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition wing_low_r2 = wing_low_r.addOrReplaceChild("wing_low_r2", CubeListBuilder.create().texOffs(184, 0).addBox(-1.35F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(188, 0).addBox(0.85F, -12.0F, -0.4F, 0.5F, 12.0F, 0.8F).texOffs(234, 31).addBox(-1.1F, -12.7F, -0.4F, 2.2F, 0.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.583F));
        wing_low_r2.addOrReplaceChild("wing_low_r2_v", CubeListBuilder.create().texOffs(0, 0).addBox(-0.85F, -11.9F, -0.3F, 1.7F, 11.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each arm is a chain of arm, forearm and hand. The forearm pivot sits 10.5 below the
        // shoulder pivot and the hand 10 below the forearm. The pauldron sits 3.5 above the
        // shoulder, tilted outward by 0.2 rad.
        PartDefinition arm_r = chest.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(192, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F), PartPose.offsetAndRotation(-6.5F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08F));
        arm_r.addOrReplaceChild("pauldron_r", CubeListBuilder.create().texOffs(128, 14).addBox(-2.5F, -1.0F, -2.5F, 5.0F, 2.0F, 5.0F), PartPose.offsetAndRotation(-0.5F, -3.5F, 0.0F, 0.0F, 0.0F, -0.2F));
        // CubeDeformation(−0.2) shrinks the 2 by 9 by 2 forearm box by 0.2 on every side, to 1.6
        // by 8.6 by 1.6. The forearm therefore draws thinner than the upper arm while keeping the
        // same UV layout. A 3 by 1 by 3 band wraps it at y 3.
        PartDefinition forearm_r = arm_r.addOrReplaceChild("forearm_r", CubeListBuilder.create().texOffs(200, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(-0.2F)).texOffs(10, 24).addBox(-1.5F, 3.0F, -1.5F, 3.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 10.5F, 0.0F, -0.15F, 0.0F, 0.0F));
        forearm_r.addOrReplaceChild("hand_r", CubeListBuilder.create().texOffs(0, 25).addBox(-1.5F, 0.0F, -1.0F, 3.0F, 2.0F, 2.0F).texOffs(250, 15).addBox(-1.5F, 2.0F, -0.5F, 1.0F, 6.0F, 1.0F).texOffs(252, 0).addBox(-0.5F, 2.0F, -0.5F, 1.0F, 7.0F, 1.0F).texOffs(226, 16).addBox(0.5F, 2.0F, -0.5F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The left arm mirrors the right: x +6.5 instead of −6.5, and zRot and pauldron tilt with
        // the opposite sign.
        PartDefinition arm_l = chest.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(208, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F), PartPose.offsetAndRotation(6.5F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08F));
        arm_l.addOrReplaceChild("pauldron_l", CubeListBuilder.create().texOffs(96, 16).addBox(-2.5F, -1.0F, -2.5F, 5.0F, 2.0F, 5.0F), PartPose.offsetAndRotation(0.5F, -3.5F, 0.0F, 0.0F, 0.0F, 0.2F));
        PartDefinition forearm_l = arm_l.addOrReplaceChild("forearm_l", CubeListBuilder.create().texOffs(216, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(-0.2F)).texOffs(158, 25).addBox(-1.5F, 3.0F, -1.5F, 3.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 10.5F, 0.0F, -0.15F, 0.0F, 0.0F));
        PartDefinition hand_l = forearm_l.addOrReplaceChild("hand_l", CubeListBuilder.create().texOffs(170, 25).addBox(-1.5F, 0.0F, -1.0F, 3.0F, 2.0F, 2.0F).texOffs(230, 16).addBox(-1.5F, 2.0F, -0.5F, 1.0F, 6.0F, 1.0F).texOffs(242, 8).addBox(-0.5F, 2.0F, -0.5F, 1.0F, 7.0F, 1.0F).texOffs(234, 16).addBox(0.5F, 2.0F, -0.5F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The tendril hangs 3 below the left hand pivot. It is a 1 by 10 by 1 strand inflated by
        // 0.1 per side, so it draws as 1.2 by 10.2 by 1.2. It is a void part, and setupAnim ties
        // its visibility to tendrilState.
        hand_l.addOrReplaceChild("tendril", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.1F)), PartPose.offsetAndRotation(0.0F, 3.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Texture size is 256 by 128. Every texOffs above must fall inside it, or faces sample
        // outside the image.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /**
     * Returns the baked tree top. HierarchicalModel uses it for getAnyDescendantWithName,
     * getAllParts and keyframe part lookup, so it must be the same tree the constructor searched.
     */
    public ModelPart root() {
        return root;
    }

    /**
     * Rebuilds the whole pose every frame in a fixed order: reset, visibility, walk blend,
     * keyframed states, procedural offsets, then head look. The order matters because the keyframe
     * clips and the procedural steps all add onto the current pose values rather than replacing
     * them.
     */
    @Override
    public void setupAnim(AbyssWatcherEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Without this reset, the += steps below and the additive keyframe results would pile up
        // from frame to frame, and rings, wings and the head would turn further each frame without
        // bound.
        root().getAllParts().forEach(ModelPart::resetPose);
        boolean elite = entity.isElite();
        // The flag is written each frame in both directions, so an entity that stops being elite
        // loses these parts on the next frame.
        eliteOnly.forEach(p -> p.visible = elite);
        // isStarted stays true from the state's start until it is stopped, so the tendril, and its
        // void draw, show only for that span.
        tendril.visible = entity.tendrilState.isStarted();
        // Read before the clips run and used at the end to decide whether the head may follow the
        // look direction.
        boolean busy = entity.isBusy();
        if (!entity.isDeadOrDying()) {
            // Blends GLIDE by movement. Its time comes from limbSwing scaled with the 2.0 speed
            // cap, and its weight is limbSwingAmount × 2.5 capped at 1, so full strength arrives
            // at limbSwingAmount 0.4. It is skipped while dying so the death pose is not mixed
            // with gliding.
            animateWalk(AbyssWatcherAnimations.GLIDE, limbSwing, limbSwingAmount, 2.0F, 2.5F);
        }
        // Each animate call advances its state's clock to ageInTicks and applies the clip only
        // while that state is started. Clips that run at the same time add together, applied in
        // the order listed here.
        animate(entity.idleState, AbyssWatcherAnimations.IDLE, ageInTicks);
        animate(entity.attackState, AbyssWatcherAnimations.ATTACK, ageInTicks);
        animate(entity.tendrilState, AbyssWatcherAnimations.TENDRIL, ageInTicks);
        animate(entity.slamState, AbyssWatcherAnimations.SLAM, ageInTicks);
        animate(entity.callState, AbyssWatcherAnimations.CALL, ageInTicks);
        animate(entity.signalState, AbyssWatcherAnimations.SIGNAL, ageInTicks);
        animate(entity.guardState, AbyssWatcherAnimations.GUARD, ageInTicks);
        animate(entity.blinkState, AbyssWatcherAnimations.BLINK, ageInTicks);
        animate(entity.stareState, AbyssWatcherAnimations.STARE, ageInTicks);
        animate(entity.mirrorState, AbyssWatcherAnimations.MIRROR, ageInTicks);
        animate(entity.sentenceState, AbyssWatcherAnimations.SENTENCE, ageInTicks);
        animate(entity.gazeState, AbyssWatcherAnimations.GAZE, ageInTicks);
        animate(entity.deathState, AbyssWatcherAnimations.DEATH, ageInTicks);

        // Procedural motion layered on top of the keyframed poses.
        float t = ageInTicks;
        // ageInTicks minus tickCount is the partial tick, between 0 and 1, which lets getSpin
        // interpolate between ticks. Its result turns each ring about the axis its segments were
        // laid out around, so each ring spins within its own plane instead of tumbling.
        float spin = entity.getSpin(ageInTicks - entity.tickCount);
        ringA.zRot += spin * 0.05F;
        ringB.xRot += spin * 0.037F;
        // Sways ringB ±0.35 rad on y. The period is 2π/0.021 ≈ 299 ticks, about 15 seconds at 20
        // ticks a second.
        ringB.yRot += Mth.sin(t * 0.021F) * 0.35F;
        // These angles grow with ageInTicks and never wrap, which gives steady rotation. The
        // sunburst turns backward once about every 524 ticks, the crown every 209 and the halo
        // every 180.
        sunburst.zRot -= t * 0.012F;
        crown.yRot += t * 0.03F;
        halo.zRot += t * 0.035F;
        // drift completes a turn about every 105 ticks. The line after it bobs drift ±0.6 units
        // with a period of about 70 ticks, on top of its 6.5 offset.
        drift.yRot += t * 0.06F;
        drift.y += Mth.sin(t * 0.09F) * 0.6F;
        // beat swings ±0.06 rad with a period of about 57 ticks. The right wing gets the opposite
        // sign because its feathers are fanned with negated angles, so both wings open and close
        // together.
        float beat = Mth.sin(t * 0.11F) * 0.06F;
        wingL.zRot += beat;
        wingR.zRot -= beat;

        // Head tracking is left out while busy or dying, so those clips keep full control of the
        // head.
        if (!busy && !entity.isDeadOrDying()) {
            // Worked example: a netHeadYaw of 100 clamps to 70°, which is 1.222 rad, and × 0.9
            // gives 1.100 rad, about 63°. Pitch tops out at 40 × 0.7 = 28°. Both add on top of any
            // keyframed head rotation.
            head.yRot += Mth.clamp(netHeadYaw, -70.0F, 70.0F) * Mth.DEG_TO_RAD * 0.9F;
            head.xRot += Mth.clamp(headPitch, -40.0F, 40.0F) * Mth.DEG_TO_RAD * 0.7F;
        }
    }

    /**
     * Solid pass: hides the void cubes, draws the rest with the caller's color, then clears the
     * flags. skipDraw stays on a part until changed, so leaving the flags set would make the void
     * parts vanish from renderVoid as well.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        voidParts.forEach(p -> p.skipDraw = true);
        root().render(poseStack, buffer, packedLight, packedOverlay, color);
        voidParts.forEach(p -> p.skipDraw = false);
    }

    // Void pass: draws only the void parts, the solid ones are skipped.
    public void renderVoid(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        // Cleared afterward for the same reason as in renderToBuffer; otherwise solid parts would
        // stay hidden in the next solid pass. Each method restores only its own flags, so the two
        // passes can run in either order on the same pose.
        solidParts.forEach(p -> p.skipDraw = true);
        // −1 is the packed ARGB value 0xFFFFFFFF, opaque white, so void cubes are drawn untinted
        // whatever color the solid pass received.
        root().render(poseStack, buffer, packedLight, packedOverlay, -1);
        solidParts.forEach(p -> p.skipDraw = false);
    }
}
