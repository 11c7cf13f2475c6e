/*
 * Hands every render call to a wrapped TntRenderer built from the same context, so the primed
 * entity looks like vanilla's primed block. This class adds only its own shadow size and texture
 * answer.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PrimedAncientTnt;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.TntRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Draws primed ancient TNT through vanilla's TNT renderer.
 */
public final class AncientTntRenderer extends EntityRenderer<PrimedAncientTnt> {
    private final TntRenderer tnt;

    public AncientTntRenderer(EntityRendererProvider.Context c) {
        super(c);
        // Built once and reused for every frame; the entity can be passed to it because
        // PrimedAncientTnt fits its entity type.
        this.tnt = new TntRenderer(c);
        this.shadowRadius = 0.5f;
    }

    @Override
    public void render(PrimedAncientTnt entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        tnt.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(PrimedAncientTnt entity) {
        // The block atlas, since the drawn TNT block model takes its textures from there.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
