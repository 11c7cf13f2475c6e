package com.welnorex.divinity.amplification;

import com.welnorex.divinity.item.AmplificationAmuletItem;
import com.welnorex.divinity.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The gem slots of the amulet held in one hand, over the player's inventory. The gems live in the
 * amulet stack's CONTAINER component, one to a slot, through {@link AmplificationGemItemHandler};
 * the held amulet's own slot is locked while the menu is open.
 */
public final class AmplificationAmuletMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 133;
    public static final int GEMS_Y = 20;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 51;
    public static final int HOTBAR_Y = 109;

    private final InteractionHand hand;
    private final int capacity;

    /** Server side, opened by the amulet itself. */
    public AmplificationAmuletMenu(int containerId, Inventory inventory, InteractionHand hand) {
        this(containerId, inventory, hand,
                inventory.player.getItemInHand(hand).getItem() instanceof AmplificationAmuletItem amulet
                        ? amulet.getGemCapacity() : 0);
    }

    /** Client side: the buffer carries the hand, true for the main hand, then the capacity. */
    public AmplificationAmuletMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND,
                buffer.readVarInt());
    }

    private AmplificationAmuletMenu(int containerId, Inventory inventory, InteractionHand hand, int capacity) {
        super(ModMenus.AMPLIFICATION_AMULET.get(), containerId);
        this.hand = hand;
        this.capacity = capacity;
        AmplificationGemItemHandler gems = new AmplificationGemItemHandler(inventory.player.getItemInHand(hand), capacity);
        // The gem row is centred: 4 slots start at x 53, 8 at x 17.
        int gemsX = WIDTH / 2 - capacity * 9 + 1;
        for (int i = 0; i < capacity; i++) {
            addSlot(new SlotItemHandler(gems, i, gemsX + i * 18, GEMS_Y));
        }
        int locked = hand == InteractionHand.MAIN_HAND ? inventory.selected : -1;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(column == locked
                    ? new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y) {
                        @Override
                        public boolean mayPickup(Player player) {
                            return false;
                        }
                    }
                    : new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    /** Shift-click moves a gem between the amulet and the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack result = source.copy();
        boolean moved = index < capacity
                ? moveItemStackTo(source, capacity, slots.size(), true)
                : moveItemStackTo(source, 0, capacity, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    /** Valid while the hand still holds an amulet. */
    @Override
    public boolean stillValid(Player player) {
        return player.getItemInHand(hand).getItem() instanceof AmplificationAmuletItem;
    }
}
