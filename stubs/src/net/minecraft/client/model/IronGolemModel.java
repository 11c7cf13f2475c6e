// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemModel<T extends IronGolem> extends HierarchicalModel<T> {
    private final ModelPart root;
    private final ModelPart rightArm;

    public IronGolemModel(ModelPart root) {
        this.root = root;
        this.rightArm = root.getChild("right_arm");
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Does nothing here; the game's model swings the golem's limbs and head.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
    }

    public ModelPart getFlowerHoldingArm() {
        return rightArm;
    }
}
