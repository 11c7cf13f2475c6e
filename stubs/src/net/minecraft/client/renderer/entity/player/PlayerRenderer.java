// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim),
            0.5F);
    }

    /**
     * Null here; the game's returns the player's skin texture.
     */
    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer entity) {
        return null;
    }

    /**
     * Both hand methods draw nothing; the game's draw the first-person arm.
     */
    public void renderRightHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                AbstractClientPlayer player) {
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                               AbstractClientPlayer player) {
    }
}
