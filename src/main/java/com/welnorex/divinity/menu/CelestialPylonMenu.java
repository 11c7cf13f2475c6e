/*
 * Defines the menu for a nine-slot storage block whose slots can hold more than an item's normal
 * stack size. It lays out a 3x3 grid above the player's 27 inventory slots and 9 hotbar slots. The
 * server constructor wraps the block entity, and the client constructor wraps a local nine-slot
 * container whose per-item limits come from the block entity's static capacity rule. A hotbar-key
 * swap on an oversized grid stack moves one normal stack at a time. Shift-clicks into the grid
 * first top up matching stacks, then fill empty slots. While the block is sealed, grid slots
 * refuse both placing and taking.
 */
package com.welnorex.divinity.menu;

import com.welnorex.divinity.block.entity.CelestialPylonBlockEntity;
import com.welnorex.divinity.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CelestialPylonMenu extends AbstractContainerMenu
{
    /**
     * Screen size and slot origins in GUI pixels; every slot position below is derived from these
     * origins in 18-pixel steps.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 168;
    public static final int GRID_X = 62;
    public static final int GRID_Y = 18;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 86;
    public static final int HOTBAR_Y = 144;

    /**
     * Menu slot indices 0..8 are the grid, 9..35 the main inventory and 36..44 the hotbar;
     * INVENTORY_END is exclusive, so the range 9..45 covers every player slot.
     */
    private static final int BASE_SLOTS = 9;
    private static final int INVENTORY_END = 45;

    private final Container base;

    public CelestialPylonMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer)
    {
        // Client path: the grid is backed by a local container that the menu's normal sync fills
        // from the server.
        this(containerId, inventory, new ClientBase());
    }

    public CelestialPylonMenu(int containerId, Inventory inventory, CelestialPylonBlockEntity base)
    {
        this(containerId, inventory, (Container) base);
    }

    private CelestialPylonMenu(int containerId, Inventory inventory, Container base)
    {
        super(ModMenus.CELESTIAL_PYLON.get(), containerId);
        // Throws if the container has fewer than nine slots, because the grid slots below index
        // container slots 0..8.
        checkContainerSize(base, BASE_SLOTS);
        this.base = base;
        // Paired with stopOpen in removed, so each open of the container is matched by one close.
        base.startOpen(inventory.player);

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                // Container index is column + row * 3; for example row 1, column 2 is container
                // slot 5, placed at x 98, y 36.
                addSlot(new BaseSlot(base, column + row * 3, GRID_X + column * 18, GRID_Y + row * 18));
            }
        }

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 9; column++)
            {
                // Inventory indices start at 9 because player slots 0..8 are the hotbar, added
                // last.
                addSlot(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }

        for (int column = 0; column < 9; column++)
        {
            // Added last, so hotbar slot n is menu slot 36 + n.
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player)
    {
        // Number-key swap on a grid slot; for SWAP clicks, button is the hotbar index.
        if (clickType == ClickType.SWAP && slotId >= 0 && slotId < BASE_SLOTS)
        {
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            // Only stacks above their normal max take this path; smaller stacks use the default
            // swap.
            if (!inSlot.isEmpty() && inSlot.getCount() > inSlot.getMaxStackSize())
            {
                // Moves exactly one normal stack, and only into an empty hotbar slot; otherwise
                // the click is consumed and nothing changes. Example: 150 of an item with max 64
                // leaves 86 in the grid and puts 64 in the hotbar.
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
        return base.stillValid(player);
    }

    @Override
    public void removed(Player player)
    {
        super.removed(player);
        base.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        // Shift-click: a grid stack goes to the player slots, and any other stack goes into the
        // grid through moveIntoBase.
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player))
        {
            return ItemStack.EMPTY;
        }

        ItemStack source = slot.getItem();
        ItemStack result = source.copy();
        if (index < BASE_SLOTS)
        {
            // The reversed fill tries the hotbar end of the range first.
            if (!moveItemStackTo(source, BASE_SLOTS, INVENTORY_END, true))
            {
                return ItemStack.EMPTY;
            }
        }
        else if (!moveIntoBase(source))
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

        // An empty return means nothing moved, which stops the caller from repeating the move on
        // this slot.
        if (source.getCount() == result.getCount())
        {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return result;
    }

    private boolean moveIntoBase(ItemStack source)
    {
        // Example with a limit of 128: slot 0 holds 100 of the same item and 40 arrive; pass 0
        // adds min(40, 28) = 28, then pass 1 puts the remaining 12 into the first empty slot.
        int before = source.getCount();
        for (int pass = 0; pass < 2 && !source.isEmpty(); pass++)
        {
            for (int i = 0; i < BASE_SLOTS && !source.isEmpty(); i++)
            {
                Slot target = slots.get(i);
                // Every grid slot refuses items while the block is sealed, so a sealed grid takes
                // nothing.
                if (!target.mayPlace(source))
                {
                    continue;
                }
                ItemStack present = target.getItem();
                // The per-item limit comes from the container and can exceed the item's own max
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
        // True if any items moved, even if some remain in source.
        return source.getCount() != before;
    }

    /**
     * Grid slot whose size limit comes from its container. It counts as sealed only when that
     * container is the block entity, so the client's local container never blocks placing or
     * taking.
     */
    private static final class BaseSlot extends Slot
    {
        private BaseSlot(Container container, int index, int x, int y)
        {
            super(container, index, x, y);
        }

        private boolean sealed()
        {
            return container instanceof CelestialPylonBlockEntity base && base.isSealed();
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

    private static final class ClientBase extends SimpleContainer
    {
        private ClientBase()
        {
            super(BASE_SLOTS);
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
            return CelestialPylonBlockEntity.capacity(stack);
        }
    }
}
