// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;

public class BookModel {
    private final ModelPart root;

    public BookModel(ModelPart root) {
        this.root = root;
    }

    public void setupAnim(float time, float rightPageFlip, float leftPageFlip, float open) {
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                               int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
