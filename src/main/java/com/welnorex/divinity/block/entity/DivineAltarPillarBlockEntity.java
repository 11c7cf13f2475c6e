package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.block.DivineAltarPillarBlock;
import com.welnorex.divinity.block.PillarSection;
import com.welnorex.divinity.menu.DivineAltarPillarMenu;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.ritual.altar.AltarSanctuary;
import com.welnorex.divinity.ritual.altar.RitualIngredient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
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
 * The pillar's container: it holds 9 stacks of offerings for nearby altars. Each stack holds up to
 * {@link #capacity} items, checked at the moment of insertion.
 *
 * <p>While an active altar claims this pillar it is sealed: every insertion and extraction is refused
 * and the menu closes until it is released again.
 */
public final class DivineAltarPillarBlockEntity extends BlockEntity implements Container, MenuProvider {

    public static final int SLOTS = 9;
    /** The stack limit the slots report as a whole. */
    public static final int SLOT_CAPACITY = 64;

    /** How many of this stack a slot may hold: damageable items keep their own stack size, others at least 64. */
    public static int capacity(ItemStack stack) {
        // Damageable items keep their own stack size, so a tool with limit 1 stays at 1. Other
        // items are raised to at least 64: a 16-stack item may hold 64, and a 99-stack item keeps
        // 99.
        return stack.isDamageableItem() ? stack.getMaxStackSize() : Math.max(64, stack.getMaxStackSize());
    }

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /** The single item-handler instance for this block entity. */
    private final IItemHandler handler = new Handler();

    public DivineAltarPillarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DIVINE_ALTAR_PILLAR.get(), pos, state);
    }

    /** The live stacks held by this pillar. */
    public List<ItemStack> contents() {
        return items;
    }

    /**
     * True only while every section above the base is this block in its expected section, so the pillar
     * stands at its full height.
     */
    public boolean isStanding() {
        if (level == null) return false;
        Block pillar = getBlockState().getBlock();
        for (PillarSection section : PillarSection.values()) {
            // The base is this block itself; each other section must sit at its own height above
            // it.
            if (section == PillarSection.BASE) continue;
            BlockState above = level.getBlockState(worldPosition.above(section.height()));
            if (!above.is(pillar) || DivineAltarPillarBlock.section(above) != section) return false;
        }
        return true;
    }

    /** True while an active altar claims this pillar - its contents are then locked. */
    public boolean isSealed() {
        return level != null && DivineAltarBlockEntity.activeAltarOf(level, worldPosition) != null;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Only the server pushes updates; sendBlockUpdated sends the getUpdatePacket contents to
        // clients.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        // Each of the 8 altar positions this pillar could serve is told about the change. The
        // isLoaded check keeps this from reaching into unloaded chunks.
        for (int p = 0; p < 8; p++) {
            BlockPos sanctuary = AltarSanctuary.altarFrom(worldPosition, p);
            if (level.isLoaded(sanctuary) && level.getBlockEntity(sanctuary) instanceof DivineAltarBlockEntity altar) {
                altar.onPillarChanged();
            }
        }
    }

    /** True while any slot holds something. */
    public boolean hasAnything() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return true;
        return false;
    }

    /** Removes up to {@code amount} matching items, working from the last slot backward. */
    public void consume(RitualIngredient ingredient, int amount) {
        int need = amount;
        for (int i = SLOTS - 1; i >= 0 && need > 0; i--) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty() || !ingredient.matches(stack)) continue;

            int taken = Math.min(need, stack.getCount());
            stack.shrink(taken);
            // Emptied slots get EMPTY back so that no zero-count stack stays behind.
            if (stack.isEmpty()) items.set(i, ItemStack.EMPTY);
            need -= taken;
        }
        // This runs even when nothing matched, so altars are still notified.
        setChanged();
    }

    /**
     * A copy of the first stack matching this ingredient, its count clamped to 1..99; empty if nothing matches.
     */
    public ItemStack sample(RitualIngredient ingredient, int window) {
        for (ItemStack stack : items) {
            // The count comes from the window, not from what is held: window 0 gives 1, 200 gives
            // 99.
            if (!stack.isEmpty() && ingredient.matches(stack)) return stack.copyWithCount(Math.max(1, Math.min(window, 99)));
        }
        return ItemStack.EMPTY;
    }

    /** Up to {@code max} distinct kinds held here, in slot order. */
    public List<ItemStack> distinctContents(int max) {
        List<ItemStack> out = new ArrayList<>(max);
        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;
            boolean seen = false;
            for (ItemStack kept : out) if (ItemStack.isSameItemSameComponents(kept, stack)) { seen = true; break; }
            if (seen) continue;
            // The live stack is added, not a copy, so changing a returned stack changes the slot.
            out.add(stack);
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Drops everything held here above the block and empties the slots. */
    public void dropContents(Level level) {
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 1.0;
        double z = worldPosition.getZ() + 0.5;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = items.get(i);
            while (!stack.isEmpty()) {
                // A slot may hold more than one normal stack, so it drops in pieces of the item's
                // own stack size. For example, 64 of a 16-stack item drop as four stacks of 16.
                // The max(1, ...) keeps the loop from stalling on a zero split.
                Containers.dropItemStack(level, x, y, z, stack.split(Math.max(1, stack.getMaxStackSize())));
            }
            items.set(i, ItemStack.EMPTY);
        }
    }

    // -- Container --

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return !hasAnything();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        // Nothing is marked changed when the slot yielded nothing.
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // This does not call setChanged, so neither clients nor altars hear of the removal.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is stored first and then clamped in place, so 100 of a 16-stack item ends up
        // as 64.
        if (!stack.isEmpty() && stack.getCount() > capacity(stack)) stack.setCount(capacity(stack));
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        return SLOT_CAPACITY;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return capacity(stack);
    }

    /** Nothing may be placed while the pillar is sealed. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return !isSealed();
    }

    /** Nothing may be taken while the pillar is sealed. */
    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return !isSealed();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only within 6 blocks, and closes as soon as an altar seals the
        // pillar.
        return Container.stillValidBlockEntity(this, player, 6.0F) && !isSealed();
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    // -- Menu --

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.divinity.divine_altar_pillar");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new DivineAltarPillarMenu(id, inventory, this);
    }

    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(worldPosition);
    }

    // -- IItemHandler --

    public IItemHandler itemHandler() {
        return handler;
    }

    /**
     * Item-handler view of the slots: insertion is bounded by the per-item {@link #capacity}, extraction by
     * the item's own stack size, and both are refused while the pillar is sealed.
     */
    private final class Handler implements IItemHandler {
        @Override
        public int getSlots() {
            return SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.get(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || isSealed()) return stack;

            ItemStack current = items.get(slot);
            if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;

            // Room comes from the per-item capacity, not getSlotLimit. With capacity 64 and 50
            // held, room is 14; inserting 20 moves 14 and returns 6.
            int room = capacity(stack) - current.getCount();
            if (room <= 0) return stack;

            int moved = Math.min(room, stack.getCount());
            if (!simulate) {
                // A fresh copy is stored, so the caller's stack is never held by the slot.
                if (current.isEmpty()) items.set(slot, stack.copyWithCount(moved));
                else current.grow(moved);
                setChanged();
            }
            // The argument stack is never changed. The leftover is returned as a new stack, or
            // EMPTY when everything fit.
            return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack current = items.get(slot);
            if (amount <= 0 || current.isEmpty() || isSealed()) return ItemStack.EMPTY;

            // One extraction never exceeds the item's own stack size. Asking for 64 of a 16-stack
            // item when 64 are held yields 16.
            int drawn = Math.min(amount, Math.min(current.getCount(), current.getMaxStackSize()));
            ItemStack out = current.copyWithCount(drawn);
            if (!simulate) {
                current.shrink(drawn);
                if (current.isEmpty()) items.set(slot, ItemStack.EMPTY);
                setChanged();
            }
            return out;
        }

        /** Limit reported for the slot as a whole; insertion itself is bounded by the per-item {@link #capacity}. */
        @Override
        public int getSlotLimit(int slot) {
            return SLOT_CAPACITY;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return !isSealed();
        }
    }

    // -- persistence --

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The item list is written even when every slot is empty, so an emptied pillar reloads and
        // syncs as empty.
        ContainerHelper.saveAllItems(tag, items, true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first matters because loading only fills the slots named in the tag. Without
        // it, stacks from before the load would stay in slots the tag leaves out.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    /** Syncs the contents to the client. */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full slot contents, so clients see what is held.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putBoolean("Sync", true);
        return tag;
    }
}
