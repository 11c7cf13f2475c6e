/*
 * All checks and item changes happen on the server; the client side only reports success. A failed
 * search keeps the source stack intact and shows a not-found message. On success the item is
 * consumed unless the player is in creative mode. The finished map goes into the hand, or else the
 * inventory, or else it is dropped.
 */
package com.welnorex.divinity.item;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Only usable in the End. On use, finds the nearest structure in the
 * end-treasure target tag with vanilla's own map-structure search and grants
 * a +-marked map, trading the map slot into the player's hand.
 */
public final class EndTreasureMapItem extends Item {
	/**
	 * The candidate structures come from this tag, so the targets can change through data without
	 * touching this class.
	 */
	private static final TagKey<Structure> TARGETS = TagKey.create(Registries.STRUCTURE,
			ResourceLocation.fromNamespaceAndPath("divinity", "end_treasure_map_targets"));
	private static final int SEARCH_RADIUS_CHUNKS = 256;

	public EndTreasureMapItem(Properties properties) {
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
		if (!serverLevel.dimension().equals(Level.END)) {
			player.displayClientMessage(
					Component.translatable("message.divinity.end_treasure_map.only_end")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		BlockPos target = serverLevel.findNearestMapStructure(TARGETS, player.blockPosition(), SEARCH_RADIUS_CHUNKS, true);
		if (target == null) {
			player.displayClientMessage(
					Component.translatable("message.divinity.end_treasure_map.not_found")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		// Scale 2 is 4 blocks per pixel, so a 128-pixel map spans 512 blocks. This is closer than
		// the 2048-block span of the scale-4 maps.
		ItemStack map = MapItem.create(serverLevel, target.getX(), target.getZ(), (byte) 2, true, true);
		// Fills the map with biome colours at once, so terrain shows before the player has
		// explored it.
		MapItem.renderBiomePreviewMap(serverLevel, map);
		MapItemSavedData.addTargetDecoration(map, target, "+", MapDecorationTypes.RED_X);
		map.set(DataComponents.CUSTOM_NAME,
				Component.translatable("item.divinity.end_treasure_map").withStyle(ChatFormatting.GOLD));
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.PLAYERS, 1.0F, 1.0F);
		// Players in creative mode keep the source item.
		if (!player.getAbilities().instabuild) {
			source.shrink(1);
		}
		// An emptied slot receives the map. Otherwise the map goes into the inventory, or is
		// dropped when the inventory is full.
		if (source.isEmpty()) {
			player.setItemInHand(hand, map);
		} else if (!player.getInventory().add(map)) {
			player.drop(map, false);
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), false);
	}
}
