/*
 * One item class serves both sacred-tree maps. Each instance holds a Target constant that picks
 * the locator method, the marker id, the display name, its colour and the sound pitch. In Eden on
 * the server, the item locates the chosen tree's chunk, then builds, locks, marks and names a map
 * before swapping it into the hand or inventory. Elsewhere it fails with a red message.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.worldgen.EdenDimensions;
import com.welnorex.divinity.worldgen.EdenSacredTreeLocator;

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
 * Maps to Eden's two sacred trees. They are locked and point at the tree's
 * chunk center (y=0), and can only be used in Eden.
 */
public final class EdenSacredTreeMapItem extends Item {
	/**
	 * Per-tree data: the translation key for the map's name, the id for its decoration, and the
	 * name colour.
	 */
	public enum Target {
		CREATIVITY("item.divinity.tree_of_creativity_map", "divinity:tree_of_creativity", ChatFormatting.AQUA),
		TRUE_DEITY("item.divinity.tree_of_true_deity_map", "divinity:tree_of_true_deity", ChatFormatting.LIGHT_PURPLE);

		private final String translationKey;
		/**
		 * Used as the decoration key, so each tree's marker has its own entry on the map.
		 */
		private final String decorationId;
		private final ChatFormatting nameColor;

		Target(String translationKey, String decorationId, ChatFormatting nameColor) {
			this.translationKey = translationKey;
			this.decorationId = decorationId;
			this.nameColor = nameColor;
		}
	}

	/**
	 * Fixed at construction, so each registered item instance always makes maps for the same tree.
	 */
	private final Target targetKind;

	public EdenSacredTreeMapItem(Target targetKind, Properties properties) {
		super(properties);
		this.targetKind = targetKind;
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
		if (!serverLevel.dimension().equals(EdenDimensions.EDEN)) {
			player.displayClientMessage(
					Component.translatable("message.divinity.eden_sacred_tree_map.only_eden")
							.withStyle(ChatFormatting.RED), true);
			return InteractionResultHolder.fail(source);
		}
		// Any target other than CREATIVITY falls through to the true-deity locator. A new constant
		// would need its own branch here.
		ChunkPos targetChunk = targetKind == Target.CREATIVITY
				? EdenSacredTreeLocator.locateCreativity(serverLevel)
				: EdenSacredTreeLocator.locateTrueDeity(serverLevel);
		// Centre block of the tree's chunk. For example, chunk (-1, 4) gives X = -8 and Z = 72.
		BlockPos target = new BlockPos(targetChunk.getMiddleBlockX(), 0, targetChunk.getMiddleBlockZ());
		ItemStack map = MapItem.create(serverLevel, target.getX(), target.getZ(), (byte) 4, true, true);
		// The map is locked right after creation, so its pixels stop updating. The marker is added
		// afterwards, on the returned stack.
		MapItem.lockMap(serverLevel, map);
		MapItemSavedData.addTargetDecoration(map, target, targetKind.decorationId, MapDecorationTypes.RED_X);
		map.set(DataComponents.CUSTOM_NAME,
				Component.translatable(targetKind.translationKey).withStyle(targetKind.nameColor));
		// The pitch depends on the tree: 0.82 for creativity and 0.52 for the true-deity tree.
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.PLAYERS, 1.0F, targetKind == Target.CREATIVITY ? 0.82F : 0.52F);
		if (!player.getAbilities().instabuild) {
			source.shrink(1);
		}
		if (source.isEmpty()) {
			player.setItemInHand(hand, map);
		} else if (!player.getInventory().add(map)) {
			player.drop(map, false);
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), false);
	}
}
