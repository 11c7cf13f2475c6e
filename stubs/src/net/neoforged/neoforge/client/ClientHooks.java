// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public class ClientHooks {
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model,
                                                    ItemDisplayContext cameraTransformType, boolean applyLeftHandTransform) {
        return model;
    }
}
