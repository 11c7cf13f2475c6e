/*
 * Renders gem block items by choosing a reach and a size from the display context, centring and
 * scaling the pose, and passing the shape to GemDraw.drawItem with the shared clock. Stacks that
 * are not block items for a GemBlock draw nothing. One lazily created instance serves every call.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.gem.GemBlock;
import com.welnorex.divinity.block.gem.GemShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders a gem block item by drawing the same shape the placed block does, sized for each
 * display context.
 */
public final class GemItemRenderer extends BlockEntityWithoutLevelRenderer {
	private static GemItemRenderer instance;

	private GemItemRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
	}

	public static GemItemRenderer get() {
		// Created on first use, because the constructor reads the client's block entity dispatcher
		// and entity models.
		if (instance == null) instance = new GemItemRenderer();
		return instance;
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		if (!(stack.getItem() instanceof BlockItem item) || !(item.getBlock() instanceof GemBlock gem)) return;
		GemShape.Kind kind = gem.kind();

		float reach;
		float size;
		switch (context) {
			case GUI -> {
				// Inventory slots: sized per kind.
				reach = 0.30f;
				// Reach 0.30 is below the 0.5 limit in GemDraw.drawItem, so with no eye position
				// inventory gems reuse one cached mesh per kind; every other context rebuilds its
				// mesh each draw.
				size = switch (kind) {
					case DARKNESS -> 0.85f;
					case VOID -> 1.10f;
					case LIGHT -> 1.00f;
					case PRIMORDIAL -> 0.95f;
				};
			}
			case FIXED -> {
				// Item frames.
				reach = 0.60f;
				size = kind == GemShape.Kind.PRIMORDIAL ? 0.90f : 1.05f;
			}
			// Dropped on the ground.
			case GROUND -> {
				reach = 0.70f;
				size = 1.4f;
			}
			// Worn on the head.
			case HEAD -> {
				reach = 0.80f;
				size = 1.0f;
			}
			// Held.
			default -> {
				reach = 0.55f;
				size = 1.35f;
			}
		}

		// Same clock as placed gems, so items and blocks animate in step.
		double seconds = GemDraw.seconds(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));

		pose.pushPose();
		// Translating before scaling keeps the gem centred in the block's unit space at any size,
		// such as 1.4 on the ground.
		pose.translate(0.5f, 0.5f, 0.5f);
		pose.scale(size, size, size);

		GemDraw.drawItem(kind, seconds, reach, pose, buffers);

		pose.popPose();
	}
}
