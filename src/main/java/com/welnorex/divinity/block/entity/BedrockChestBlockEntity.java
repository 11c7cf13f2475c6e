package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.worldgen.EndVaults;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Bedrock Chest with the End Vault behavior: when its treasure loot table is rolled,
 * EndVaults.onTreasureDrawn is notified, and a player plundering it in the End earns the
 * vault advancement.
 *
 * <p>The trigger rides {@link #unpackLootTable}: the call that actually rolled the loot is the
 * one that cleared the table - before that, the table is still in place.</p>
 */
public class BedrockChestBlockEntity extends ChestBlockEntity {
    public BedrockChestBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.BEDROCK_CHEST.get(), pos, blockState);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.divinity.bedrock_chest");
    }

    @Override
    public void unpackLootTable(@Nullable Player player) {
        // Read before super, which clears the table once it rolls the loot. Only the call that
        // goes from TREASURE to null reaches the hook.
        ResourceKey<LootTable> before = getLootTable();
        super.unpackLootTable(player);
        if (before != null
                && getLootTable() == null
                && EndVaults.TREASURE.equals(before)
                && getLevel() instanceof ServerLevel end) {
            EndVaults.onTreasureDrawn(end, getBlockPos());
            // EndVaults is notified in any server level, even with no player. The advancement
            // needs a server player and the End.
            if (player instanceof ServerPlayer sp && end.dimension().equals(Level.END)) {
                DivinityAdvancements.vaultPlundered(sp);
            }
        }
    }
}
