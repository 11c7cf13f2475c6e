/*
 * Follows the same flow as the other map items. The client answers success, and the server checks
 * for the Abyss, asks the locator for a chunk, builds a named map with a marker, and swaps it into
 * the hand or inventory. This method has no not-found branch; it uses the returned chunk directly.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.BelowGatewayLocator;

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
 * Unlike other maps it does not search for a structure: the Below Gateway
 * location comes from {@link BelowGatewayLocator}, so a player in the Abyss
 * uses this to get a map with a +-marker pointing to the gateway.
 */
public final class BelowGatewayMapItem extends Item {
	public BelowGatewayMapItem(Properties properties) {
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
					Component.translatable("message.divinity.below_gateway_map.only_abyss")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		ChunkPos targetChunk = BelowGatewayLocator.locate(serverLevel);
		// The target is the centre block of the chunk at a fixed height of 768. For example, chunk
		// (3, -2) gives X = 3*16+8 = 56 and Z = -2*16+8 = -24. The map centre uses only X and Z.
		BlockPos target = new BlockPos(targetChunk.getMiddleBlockX(), 768, targetChunk.getMiddleBlockZ());
		// Unlike the Cube map, this map is neither locked nor given a biome preview, so it stays
		// blank until explored.
		ItemStack map = MapItem.create(serverLevel, target.getX(), target.getZ(), (byte) 4, true, true);
		MapItemSavedData.addTargetDecoration(map, target, "+", MapDecorationTypes.RED_X);
		map.set(DataComponents.CUSTOM_NAME,
				Component.translatable("item.divinity.below_gateway_map").withStyle(ChatFormatting.DARK_PURPLE));
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.PLAYERS, 1.0F, 0.7F);
		// Players in creative mode keep the source item.
		if (!player.getAbilities().instabuild) {
			source.shrink(1);
		}
		// If the source slot is now empty, the map replaces it in the same hand. Otherwise it goes
		// into the inventory, or is dropped when the inventory is full.
		if (source.isEmpty()) {
			player.setItemInHand(hand, map);
		} else if (!player.getInventory().add(map)) {
			player.drop(map, false);
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), false);
	}
}
