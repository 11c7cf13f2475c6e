/*
 * Runs on the server in the Abyss. It asks TheCubeLocator for a chunk and builds a scale-4 map
 * centred on that chunk's middle. It paints a biome preview, locks the map, adds a named marker,
 * and hands the map over by the same hand-or-inventory rule. Outside the Abyss it fails with a red
 * message and keeps the item. There is no not-found branch.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.TheCubeLocator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Only usable in the Abyss. Locates The Cube with {@code TheCubeLocator} and
 * grants a locked map, trading the map slot into the player's hand like
 * {@link EndTreasureMapItem}.
 */
public final class TheCubeMapItem extends Item {
	public TheCubeMapItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack source = player.getItemInHand(hand);
		if (level.isClientSide()) {
			return InteractionResultHolder.success(source);
		}
		if (!(level instanceof ServerLevel serverLevel)) {
			return InteractionResultHolder.pass(source);
		}
		if (!serverLevel.dimension().equals(AbyssDimensions.THE_ABYSS)) {
			player.displayClientMessage(
					Component.translatable("message.divinity.the_cube_map.only_abyss")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		ChunkPos targetChunk = TheCubeLocator.locate(serverLevel);
		// Fixed height of -544; the map uses only X and Z. For example, chunk (2, 5) gives X = 40
		// and Z = 88.
		BlockPos target = new BlockPos(targetChunk.getMiddleBlockX(), -544, targetChunk.getMiddleBlockZ());
		// Biome-preview map at scale 4, locked so it no longer updates.
		ItemStack map = MapItem.create(serverLevel, target.getX(), target.getZ(), (byte) 4, true, true);
		// The preview is painted before locking, so the locked copy keeps the biome colours
		// instead of a blank canvas.
		MapItem.renderBiomePreviewMap(serverLevel, map);
		MapItem.lockMap(serverLevel, map);
		// The namespaced id keys this marker, where the other Abyss maps use a plain "+".
		MapItemSavedData.addTargetDecoration(map, target, "divinity:the_cube", MapDecorationTypes.RED_X);
		map.set(DataComponents.CUSTOM_NAME,
				Component.translatable("item.divinity.the_cube_map").withStyle(ChatFormatting.DARK_PURPLE));
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.PLAYERS, 1.0F, 0.65F);
		// Players in creative mode keep the source item.
		if (!player.getAbilities().instabuild) {
			source.shrink(1);
		}
		// An emptied slot takes the map. Otherwise the map goes into the inventory, or is dropped
		// when that is full.
		if (source.isEmpty()) {
			player.setItemInHand(hand, map);
		} else if (!player.getInventory().add(map)) {
			player.drop(map, false);
		}
		// Returns the hand's current stack, which is the map when the source was used up.
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), false);
	}
}
