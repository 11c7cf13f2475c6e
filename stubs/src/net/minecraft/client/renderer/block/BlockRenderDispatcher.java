// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    public BlockModelShaper getBlockModelShaper() {
        return null;
    }

    public ModelBlockRenderer getModelRenderer() {
        return null;
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                  int packedOverlay) {
    }
}
