// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.PrimedTnt;

public class TntRenderer extends EntityRenderer<PrimedTnt> {
    public TntRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Draws nothing; the game's version draws the flashing, swelling TNT block.
     */
    @Override
    public void render(PrimedTnt entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
    }

    @Override
    public ResourceLocation getTextureLocation(PrimedTnt entity) {
        return null;
    }
}
