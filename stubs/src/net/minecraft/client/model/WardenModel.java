// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.warden.Warden;

public class WardenModel<T extends Warden> extends HierarchicalModel<T> {
    private final ModelPart root;
    protected final ModelPart bone;
    protected final ModelPart body;
    protected final ModelPart head;
    protected final ModelPart rightTendril;
    protected final ModelPart leftTendril;
    protected final ModelPart leftLeg;
    protected final ModelPart leftArm;
    protected final ModelPart leftRibcage;
    protected final ModelPart rightArm;
    protected final ModelPart rightLeg;
    protected final ModelPart rightRibcage;

    public WardenModel(ModelPart root) {
        this.root = root;
        this.bone = root.getChild("bone");
        this.body = bone.getChild("body");
        this.head = body.getChild("head");
        this.rightTendril = head.getChild("right_tendril");
        this.leftTendril = head.getChild("left_tendril");
        this.leftLeg = bone.getChild("left_leg");
        this.leftArm = body.getChild("left_arm");
        this.leftRibcage = body.getChild("left_ribcage");
        this.rightArm = body.getChild("right_arm");
        this.rightLeg = bone.getChild("right_leg");
        this.rightRibcage = body.getChild("right_ribcage");
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Does nothing here; the game's model animates the walk, head turn, tendrils and the warden's
     * other moves.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
    }
}
