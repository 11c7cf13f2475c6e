/*
 * Keeps a nine-slot item store whose per-slot cap can run past the usual stack size, and reaches
 * it through two doors: the vanilla Container methods used by hoppers and menus, and the inner
 * Handler for item-handler capabilities. Both doors check isSealed, which asks
 * CelestialForgeBlockEntity.activeForgeOf for a claiming forge, and refuse access while one
 * answers. Forge code instead calls consume, sample and distinctContents, which skip that check.
 * Every mutation funnels into the overridden setChanged, which also pushes a block update to
 * clients carrying the full update tag. On its first server tick after loading, the block entity
 * places the upper pylon half if it is absent.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.block.CelestialPylonBlock;
import com.welnorex.divinity.menu.CelestialPylonMenu;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.ritual.altar.RitualIngredient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Lower half of a Celestial Pylon: a hopper-feedable 9-slot inventory that serves as an
 * ingredient pool for a Celestial Forge. While an active forge claims it, the pylon is sealed
 * and refuses all insertion, extraction and menu access.
 */
public final class CelestialPylonBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int SLOTS = 9;

    /**
     * Slot order matters: consume drains from the highest index, while sample and distinctContents
     * scan from the lowest.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * One Handler instance is shared by every caller of itemHandler, and it reads and writes this
     * same list.
     */
    private final IItemHandler handler = new Handler();

    public CelestialPylonBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CELESTIAL_PYLON.get(), pos, state);
    }

    // ---- the store (at least 64 per stackable slot, damageable items keep their own limit) ----

    /** Deep storage cap for a slot holding this stack. */
    public static int capacity(ItemStack stack) {
        // Stackable items get at least 64 per slot, so ender pearls (max 16) get 64 and a 99-stack
        // item keeps 99, while a damageable sword stays at 1.
        return stack.isDamageableItem() ? stack.getMaxStackSize() : Math.max(64, stack.getMaxStackSize());
    }

    /** The live slot list; do NOT mutate. */
    public List<ItemStack> contents() { return items; }

    /** Sealed while an active Celestial Forge claims this pylon. */
    public boolean isSealed() {
        // Computed on every call rather than cached, so sealing follows the forge's state with no
        // flag to persist or reset.
        return level != null && CelestialForgeBlockEntity.activeForgeOf(level, worldPosition) != null;
    }

    /** True when the upper pylon stands above this one. */
    public boolean hasPillar() {
        // With no level, as before the block entity is placed, the pillar counts as missing.
        if (level == null) return false;
        var above = level.getBlockState(worldPosition.above());
        return above.getBlock() instanceof CelestialPylonBlock
                && CelestialPylonBlock.isUpper(above);
    }

    public IItemHandler itemHandler() {
        return handler;
    }

    // ---- the forge-facing API ----

    /** Removes up to {@code amount} matching items, searching from the last slot backwards. */
    public void consume(RitualIngredient ingredient, int amount) {
        int remaining = amount;
        for (int i = SLOTS - 1; i >= 0 && remaining > 0; i--) {
            ItemStack slot = items.get(i);
            if (slot.isEmpty() || !ingredient.matches(slot)) continue;
            // Example: amount 10, slot 8 holding 4 and slot 5 holding 20 of a match; slot 8 is
            // emptied and slot 5 drops to 14. If fewer matches exist, the rest is simply not
            // removed and nothing is returned.
            int take = Math.min(remaining, slot.getCount());
            slot.shrink(take);
            // Replacing a drained stack with the shared EMPTY keeps slots uniform for the isEmpty
            // checks elsewhere.
            if (slot.isEmpty()) items.set(i, ItemStack.EMPTY);
            remaining -= take;
        }
        // Syncs even when nothing matched.
        setChangedAndSync();
    }

    /** A copy of the first stored matching stack, count clamped to 1..99; empty when none is here. */
    public ItemStack sample(RitualIngredient ingredient, int count) {
        for (ItemStack slot : items) {
            if (!slot.isEmpty() && ingredient.matches(slot)) {
                // Example: count 150 yields 99, and count 0 or negative yields 1.
                return slot.copyWithCount(Math.max(1, Math.min(count, 99)));
            }
        }
        return ItemStack.EMPTY;
    }

    /** Up to {@code max} stored stacks with distinct item and components. */
    public List<ItemStack> distinctContents(int max) {
        ArrayList<ItemStack> out = new ArrayList<>(max);
        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;
            boolean seen = false;
            for (ItemStack existing : out) {
                // Two stacks count as duplicates only if item and data components match, so
                // differently enchanted swords both appear.
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    seen = true;
                    break;
                }
            }
            if (seen) continue;
            // The stored stack itself is added, not a copy, so callers that change it change the
            // pylon.
            out.add(stack);
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Spills the stored items into the world and empties the pylon. */
    public void dropContents(Level level) {
        Containers.dropContents(level, worldPosition, items);
        // Clearing after the drop keeps the pylon from spilling the same items twice if it is
        // dropped again.
        clearContent();
    }

    // ---- Container (external inventory: hoppers, menus) ----

    @Override public int getContainerSize() { return SLOTS; }
    /**
     * Scans all nine slots on each call.
     */
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Only a real removal triggers a sync, so a call on an empty slot sends nothing.
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) setChangedAndSync();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Skips setChangedAndSync, so the caller is responsible for marking the change.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stored stack is the caller's own object, and an over-cap count is cut down in place:
        // a 200-count 64-cap stack becomes 64.
        if (!stack.isEmpty() && stack.getCount() > capacity(stack)) stack.setCount(capacity(stack));
        setChangedAndSync();
    }

    @Override public int getMaxStackSize() { return 64; }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Any slot accepts any item; only sealing blocks placement.
        return !isSealed();
    }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return !isSealed();
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return capacity(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // The open menu becomes invalid as soon as a forge seals the pylon.
        return Container.stillValidBlockEntity(this, player) && !isSealed();
    }

    @Override
    public void clearContent() {
        items.clear();
        setChangedAndSync();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.divinity.celestial_pylon");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CelestialPylonMenu(containerId, playerInventory, this);
    }

    // ---- IItemHandler (pipes, hoppers): same slots and capacity, closed while sealed ----

    private final class Handler implements IItemHandler {
        @Override public int getSlots() { return SLOTS; }
        @Override public ItemStack getStackInSlot(int slot) { return items.get(slot); }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the input unchanged tells the caller nothing was accepted.
            if (stack.isEmpty() || isSealed()) return stack;
            ItemStack current = items.get(slot);
            // Mixing items in one slot is refused, unlike the Container path, which accepts
            // whatever setItem is given.
            if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
                return stack;
            }
            // Example: cap 64, slot holding 50, offered 20; accepted is 14, take is 14, and a
            // 6-count remainder is returned.
            int accepted = capacity(stack) - current.getCount();
            if (accepted <= 0) return stack;
            int take = Math.min(accepted, stack.getCount());
            if (!simulate) {
                if (current.isEmpty()) items.set(slot, stack.copyWithCount(take));
                else current.grow(take);
                setChangedAndSync();
            }
            // The remainder is a fresh copy, so the caller's stack is never altered.
            return take == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - take);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack current = items.get(slot);
            if (amount <= 0 || current.isEmpty() || isSealed()) return ItemStack.EMPTY;
            // One extraction never exceeds the item's own max stack size: 64 stored pearls, asked
            // for 64, yield 16.
            int take = Math.min(amount, Math.min(current.getCount(), current.getMaxStackSize()));
            ItemStack out = current.copyWithCount(take);
            if (!simulate) {
                current.shrink(take);
                if (current.isEmpty()) items.set(slot, ItemStack.EMPTY);
                setChangedAndSync();
            }
            return out;
        }

        @Override public int getSlotLimit(int slot) { return 64; }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return !isSealed();
        }
    }

    /**
     * Sending happens inside the overridden setChanged, so this is only a named entry point for
     * it.
     */
    private void setChangedAndSync() {
        setChanged();
    }

    // Every change is also pushed to clients.
    @Override
    public void setChanged() {
        super.setChanged();
        // On the client, no block update is sent, so client-side edits stay local.
        if (level != null && !level.isClientSide()) {
            var state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    // ---- ServerTick: make sure the upper pylon exists, once after loading ----

    private boolean checkedPillar;

    public static void serverTick(Level level, BlockPos pos, BlockState state, CelestialPylonBlockEntity base) {
        // The flag is not saved, so the check runs once per block entity instance after each load.
        if (base.checkedPillar) return;
        base.checkedPillar = true;
        base.ensurePillar();
    }

    /**
     * Places the matching upper pylon above this one when it is missing. False when the space
     * above is taken or out of bounds.
     */
    public boolean ensurePillar() {
        // The client never places blocks; it only reports what it sees.
        if (level == null || level.isClientSide()) return hasPillar();
        if (hasPillar()) return true;
        BlockPos above = worldPosition.above();
        // A replaceable block such as air or grass can be overwritten; anything else or an
        // out-of-bounds position makes this return false.
        if (!level.isInWorldBounds(above) || !level.getBlockState(above).canBeReplaced()) return false;
        // The upper half's state comes from this block's current state through upperOf.
        level.setBlock(above, CelestialPylonBlock.upperOf(getBlockState()),
                Block.UPDATE_ALL);
        return true;
    }

    // ---- NBT + sync ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The true flag writes the item list even when all slots are empty, so a sync of an empty
        // pylon clears the client copy.
        ContainerHelper.saveAllItems(tag, items, true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first makes slots missing from the tag end up empty rather than keeping stale
        // stacks.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the whole inventory plus a Sync marker that loadAdditional here
        // does not read.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putBoolean("Sync", true);
        return tag;
    }

}
