package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusEntity;
import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.ColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Model of the colossi: it is built from data (ColossusShape) and renders a
 * ColossusEntity by applying the pose of its rig to the baked parts.
 */
public class ColossusModel<T extends ColossusEntity> extends EntityModel<T> {

    private final ModelPart root;
    private final ModelPart[] parts;
    private final ColossusRig rig;
    private float partialTick;

    /**
     * Each model owns its rig, and the entity writes its pose into it on every setupAnim.
     */
    public ColossusModel(ColossusShape shape) {
        this.root = layer(shape).bakeRoot();
        this.parts = parts(root, shape);
        this.rig = new ColossusRig(shape);
    }

    /**
     * Builds the layer of a shape: every part is added under its parent, which
     * comes earlier in the list.
     */
    public static LayerDefinition layer(ColossusShape shape) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        List<ColossusShape.Part> list = shape.parts();
        PartDefinition[] defs = new PartDefinition[list.size()];
        for (ColossusShape.Part p : list) {
            CubeListBuilder cubes = CubeListBuilder.create();
            for (ColossusShape.Box b : p.boxes()) {
                cubes.texOffs(b.u(), b.v()).mirror(b.mirror())
                    .addBox(b.x(), b.y(), b.z(), b.w(), b.h(), b.d(),
                        new CubeDeformation(b.gx(), b.gy(), b.gz()));
            }
            // A negative parent means the root. A parent must come before its children in the
            // list, or defs[p.parent] is still null here. p.index must lie in 0..size-1.
            PartDefinition parent = p.parent < 0 ? root : defs[p.parent];
            // Under one parent, a repeated name replaces the earlier child.
            defs[p.index] = parent.addOrReplaceChild(p.name, cubes,
                PartPose.offsetAndRotation(p.px, p.py, p.pz, p.rx, p.ry, p.rz));
        }
        return LayerDefinition.create(mesh, shape.texWidth, shape.texHeight);
    }

    public static ModelPart[] parts(ModelPart root, ColossusShape shape) {
        List<ColossusShape.Part> list = shape.parts();
        ModelPart[] out = new ModelPart[list.size()];
        for (ColossusShape.Part p : list) {
            ModelPart parent = p.parent < 0 ? root : out[p.parent];
            // Parts are found by the same names and parent order the layer used. getChild throws
            // for a name missing from the baked tree.
            out[p.index] = parent.getChild(p.name);
        }
        return out;
    }

    /** Applies the rig to the baked parts: position, rotation, scale and visibility. */
    public static void apply(ColossusRig rig, ModelPart[] parts) {
        for (ColossusShape.Part p : rig.shape.parts()) {
            ModelPart m = parts[p.index];
            int i = p.index;
            // Offsets add to the rest pivot, but rotation and scale replace the rest pose. The
            // rig's angles are absolute, and p.rx, p.ry and p.rz play no part here.
            m.x = p.px + rig.dx[i];
            m.y = p.py + rig.dy[i];
            m.z = p.pz + rig.dz[i];
            m.xRot = rig.xRot[i];
            m.yRot = rig.yRot[i];
            m.zRot = rig.zRot[i];
            m.xScale = rig.sx[i];
            m.yScale = rig.sy[i];
            m.zScale = rig.sz[i];
            m.visible = rig.visible[i];
        }
    }

    /** The rig the poses are written to. */
    public ColossusRig rig() { return rig; }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // setupAnim gets no partial tick, so it is kept from here. This must run before setupAnim
        // in the same frame.
        this.partialTick = partialTick;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // The entity writes its pose of this instant on the rig.
        entity.poseForDrawing(this.rig, this.partialTick);
        // Then blends it with its transitions before the rig is applied to the parts.
        entity.blend(this.rig, this.partialTick);
        apply(this.rig, this.parts);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, int color) {
        this.root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
