/*
 * Defines the menu for a nine-slot reliquary block whose slots can hold more than an item's normal
 * stack size. It lays out a 3x3 grid above the player's inventory and hotbar and exposes the
 * block's position. The client reads that position from the open packet, and the server takes it
 * from the block entity. clicked and quickMoveStack split oversized stacks into normal-sized parts
 * for hotbar swaps, whole-stack drops from a grid slot, drops of the carried stack outside the
 * window and shift-clicks out of the grid. When the menu closes on the server, an oversized
 * carried stack is split the same way. Items enter the grid by topping up matching stacks first,
 * then filling empty slots, and a sealed block refuses both.
 */
package com.welnorex.divinity.menu;

import com.welnorex.divinity.block.entity.DivineAltarPillarBlockEntity;
import com.welnorex.divinity.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DivineAltarPillarMenu extends AbstractContainerMenu
{
    public static final int WIDTH = 176;
    public static final int HEIGHT = 168;
    public static final int GRID_X = 62;
    public static final int GRID_Y = 18;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 86;
    public static final int HOTBAR_Y = 144;

    /**
     * Menu slot indices 0..8 are the grid, 9..35 the main inventory and 36..44 the hotbar;
     * INVENTORY_END is exclusive.
     */
    private static final int RELIQUARY_SLOTS = 9;
    private static final int INVENTORY_END = 45;

    private final Container reliquary;
    private final BlockPos pos;

    public DivineAltarPillarMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer)
    {
        // Client path: the block position must be the first value in the open packet's buffer, and
        // the grid is backed by a local container that the menu sync fills.
        this(containerId, inventory, new ClientReliquary(), buffer.readBlockPos());
    }

    public DivineAltarPillarMenu(int containerId, Inventory inventory, DivineAltarPillarBlockEntity reliquary)
    {
        this(containerId, inventory, reliquary, reliquary.getBlockPos());
    }

    private DivineAltarPillarMenu(int containerId, Inventory inventory, Container reliquary, BlockPos pos)
    {
        super(ModMenus.DIVINE_ALTAR_PILLAR.get(), containerId);
        // Throws if the container has fewer than nine slots, since the grid indexes container
        // slots 0..8.
        checkContainerSize(reliquary, RELIQUARY_SLOTS);
        this.reliquary = reliquary;
        this.pos = pos;
        // Paired with stopOpen in removed.
        reliquary.startOpen(inventory.player);

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                // Container index is column + row * 3; row 2, column 0 is container slot 6 at x
                // 62, y 54.
                addSlot(new ReliquarySlot(reliquary, column + row * 3, GRID_X + column * 18, GRID_Y + row * 18));
            }
        }

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 9; column++)
            {
                // Offset by 9 because player slots 0..8 are the hotbar, added last as menu slots
                // 36..44.
                addSlot(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }

        for (int column = 0; column < 9; column++)
        {
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    public BlockPos pos()
    {
        return pos;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player)
    {
        // Drop-key click with button 1 (the whole-stack drop) on a grid slot while the cursor is
        // empty.
        if (clickType == ClickType.THROW && slotId >= 0 && slotId < RELIQUARY_SLOTS
                && button == 1 && getCarried().isEmpty())
        {
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            // An oversized stack is dropped as a series of normal stacks, for example 150 with max
            // 64 drops 64, 64 and 22; smaller stacks use the default handling.
            if (!inSlot.isEmpty() && inSlot.getCount() > inSlot.getMaxStackSize())
            {
                while (slot.hasItem() && slot.mayPickup(player))
                {
                    ItemStack thrown = slot.safeTake(slot.getItem().getMaxStackSize(),
                            Integer.MAX_VALUE, player);
                    // safeTake returns empty when it takes nothing, and without this check the
                    // loop could spin forever on a stack that never shrinks.
                    if (thrown.isEmpty())
                    {
                        break;
                    }
                    player.drop(thrown, true);
                }
                return;
            }
        }

        // Click outside the window while the cursor holds more than a normal stack.
        if (clickType == ClickType.PICKUP && slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE
                && !getCarried().isEmpty()
                && getCarried().getCount() > getCarried().getMaxStackSize())
        {
            ItemStack carried = getCarried();
            if (button == 0)
            {
                // Left click drops everything in max-size pieces, for example 150 of max 64 drops
                // 64, 64, 22; the cursor is then cleared explicitly.
                while (!carried.isEmpty())
                {
                    player.drop(carried.split(carried.getMaxStackSize()), true);
                }
                setCarried(ItemStack.EMPTY);
            }
            else
            {
                // Any other button drops a single item and keeps the rest on the cursor.
                player.drop(carried.split(1), true);
            }
            return;
        }

        // Number-key swap on a grid slot; button is the hotbar index.
        if (clickType == ClickType.SWAP && slotId >= 0 && slotId < RELIQUARY_SLOTS)
        {
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (!inSlot.isEmpty() && inSlot.getCount() > inSlot.getMaxStackSize())
            {
                // Moves one normal stack, only into an empty hotbar slot; otherwise the click is
                // consumed with no change.
                if (player.getInventory().getItem(button).isEmpty() && slot.mayPickup(player))
                {
                    ItemStack moved = slot.remove(inSlot.getMaxStackSize());
                    slot.onTake(player, moved);
                    player.getInventory().setItem(button, moved);
                    slot.setChanged();
                }
                return;
            }
        }

        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public boolean stillValid(Player player)
    {
        return reliquary.stillValid(player);
    }

    @Override
    public void removed(Player player)
    {
        ItemStack carried = getCarried();
        // Runs only on the server and only for an oversized carried stack. It must finish and
        // clear the cursor before super.removed, so the parent sees an empty cursor.
        if (player instanceof ServerPlayer && !carried.isEmpty()
                && carried.getCount() > carried.getMaxStackSize())
        {
            // A living, connected player gets the parts back into the inventory; otherwise they
            // are dropped in the world.
            boolean back = player.isAlive()
                    && (!(player instanceof ServerPlayer server) || !server.hasDisconnected());
            while (!carried.isEmpty())
            {
                // Each part is at most one normal stack; 130 of max 64 yields 64, 64, 2.
                ItemStack part = carried.split(carried.getMaxStackSize());
                if (back)
                {
                    player.getInventory().placeItemBackInInventory(part);
                }
                else
                {
                    player.drop(part, false);
                }
            }
            setCarried(ItemStack.EMPTY);
        }

        super.removed(player);
        reliquary.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        // Shift-click: a grid stack goes to the player slots, reversed so the hotbar end fills
        // first; any other stack goes into the grid.
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player))
        {
            return ItemStack.EMPTY;
        }

        ItemStack source = slot.getItem();
        ItemStack result = source.copy();
        if (index < RELIQUARY_SLOTS)
        {
            // Only one normal stack leaves per call. Example: 200 of max 64 splits a part of 64;
            // if 50 fit, the part keeps 14 and grow puts the source back at 150.
            if (source.getCount() > source.getMaxStackSize())
            {
                ItemStack part = source.split(source.getMaxStackSize());
                boolean moved = moveItemStackTo(part, RELIQUARY_SLOTS, INVENTORY_END, true);
                // Returns whatever did not fit to the slot's stack, so nothing is lost when the
                // part only partly moves.
                source.grow(part.getCount());
                if (!moved)
                {
                    return ItemStack.EMPTY;
                }
            }
            else if (!moveItemStackTo(source, RELIQUARY_SLOTS, INVENTORY_END, true))
            {
                return ItemStack.EMPTY;
            }
        }
        else if (!moveIntoReliquary(source))
        {
            return ItemStack.EMPTY;
        }

        if (source.isEmpty())
        {
            slot.setByPlayer(ItemStack.EMPTY);
        }
        else
        {
            slot.setChanged();
        }

        // An empty return means nothing moved, which stops the caller from repeating the move.
        if (source.getCount() == result.getCount())
        {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return result;
    }

    private boolean moveIntoReliquary(ItemStack source)
    {
        // Example with a limit of 256: slot 2 holds 250 and 20 arrive; pass 0 adds min(20, 6) = 6,
        // then pass 1 places 14 into the first empty slot.
        int before = source.getCount();
        for (int pass = 0; pass < 2 && !source.isEmpty(); pass++)
        {
            for (int i = 0; i < RELIQUARY_SLOTS && !source.isEmpty(); i++)
            {
                Slot target = slots.get(i);
                // Every grid slot refuses items while the block is sealed.
                if (!target.mayPlace(source))
                {
                    continue;
                }
                ItemStack present = target.getItem();
                // The per-item limit comes from the container and may exceed the item's own max
                // stack size.
                int limit = target.getMaxStackSize(source);
                if (pass == 0 && !present.isEmpty() && ItemStack.isSameItemSameComponents(present, source))
                {
                    int moved = Math.min(source.getCount(), limit - present.getCount());
                    if (moved > 0)
                    {
                        present.grow(moved);
                        source.shrink(moved);
                        target.setChanged();
                    }
                }
                else if (pass == 1 && present.isEmpty())
                {
                    target.setByPlayer(source.split(Math.min(source.getCount(), limit)));
                }
            }
        }
        // True if any items moved, even if some remain.
        return source.getCount() != before;
    }

    /**
     * Grid slot whose limit comes from its container. It counts as sealed only when that container
     * is the block entity, so on the client it never blocks placing or taking.
     */
    private static final class ReliquarySlot extends Slot
    {
        private ReliquarySlot(Container container, int index, int x, int y)
        {
            super(container, index, x, y);
        }

        private boolean sealed()
        {
            return container instanceof DivineAltarPillarBlockEntity reliquary && reliquary.isSealed();
        }

        @Override
        public int getMaxStackSize(ItemStack stack)
        {
            return container.getMaxStackSize(stack);
        }

        @Override
        public boolean mayPlace(ItemStack stack)
        {
            return !sealed();
        }

        @Override
        public boolean mayPickup(Player player)
        {
            return !sealed();
        }
    }

    private static final class ClientReliquary extends SimpleContainer
    {
        private ClientReliquary()
        {
            super(RELIQUARY_SLOTS);
        }

        @Override
        public int getMaxStackSize()
        {
            // Stack-independent limit; per-item limits come from the capacity override below.
            return 64;
        }

        @Override
        public int getMaxStackSize(ItemStack stack)
        {
            return DivineAltarPillarBlockEntity.capacity(stack);
        }
    }
}
