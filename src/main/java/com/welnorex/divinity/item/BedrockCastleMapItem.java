/*
 * Turns one map item into a filled map pointing at the nearest tagged structure, but only on the
 * server side of the Abyss dimension. The client returns success at once. The server checks the
 * dimension, runs the structure search, then builds, names and hands over the map with a sound. A
 * failed check shows a red action-bar message and leaves the source stack untouched.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.worldgen.AbyssDimensions;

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
 * Map to the Bedrock Castle. Only usable in the Abyss dimension
 * (guarded server-side): on use it finds the nearest structure in the
 * bedrock-castle target tag (8192-chunk radius) and grants a +-marked map,
 * trading the map slot into the player's hand like {@link TheCubeMapItem}.
 */
public final class BedrockCastleMapItem extends Item {
	private static final TagKey<Structure> TARGETS = TagKey.create(Registries.STRUCTURE,
			ResourceLocation.fromNamespaceAndPath("divinity", "bedrock_castle_map_targets"));
	/**
	 * Radius in chunks passed to the map-structure search. When nothing in the tag lies within it,
	 * the search yields null.
	 */
	private static final int SEARCH_RADIUS_CHUNKS = 8192;

	public BedrockCastleMapItem(Properties properties) {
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
					Component.translatable("message.divinity.bedrock_castle_map.only_abyss")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		// The last argument is vanilla's skip-known-structures flag. A null result is handled just
		// below.
		BlockPos target = serverLevel.findNearestMapStructure(TARGETS, player.blockPosition(), SEARCH_RADIUS_CHUNKS, true);
		if (target == null) {
			player.displayClientMessage(
					Component.translatable("message.divinity.bedrock_castle_map.not_found")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		// Scale 4 is the most zoomed-out map scale, at 16 blocks per pixel. The map is centred on
		// the target so the marker sits in the middle.
		ItemStack map = MapItem.create(serverLevel, target.getX(), target.getZ(), (byte) 4, true, true);
		MapItemSavedData.addTargetDecoration(map, target, "+", MapDecorationTypes.RED_X);
		map.set(DataComponents.CUSTOM_NAME,
				Component.translatable("item.divinity.bedrock_castle_map").withStyle(ChatFormatting.DARK_PURPLE));
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.PLAYERS, 1.0F, 0.62F);
		// Players in creative mode keep the source item.
		if (!player.getAbilities().instabuild) {
			source.shrink(1);
		}
		// If the shrink emptied the slot, the map takes its place in the same hand. Otherwise the
		// map goes into the inventory, and if that is full it is dropped at the player's feet.
		if (source.isEmpty()) {
			player.setItemInHand(hand, map);
		} else if (!player.getInventory().add(map)) {
			player.drop(map, false);
		}
		// Returns what is in the hand now, which is the new map when the source stack was used up.
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), false);
	}
}
