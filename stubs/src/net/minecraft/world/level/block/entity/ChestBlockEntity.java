// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** A single chest's 27 slots hold their stacks for real; the rest is plain. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(null, pos, state);
    }

    protected Component getDefaultName() { return null; }

    @Nullable
    public ResourceKey<LootTable> getLootTable() { return null; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable, long seed) {}

    public void unpackLootTable(@Nullable Player player) {}

    @Override
    public int getContainerSize() { return items.size(); }

    /**
     * Always false here; the real chest reports true when every slot is empty.
     */
    @Override
    public boolean isEmpty() { return false; }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    /**
     * Null here, where the real method returns the removed stack or an empty one.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) { return null; }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return null; }

    @Override
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public boolean stillValid(Player player) { return false; }

    @Override
    public void clearContent() {}
}
