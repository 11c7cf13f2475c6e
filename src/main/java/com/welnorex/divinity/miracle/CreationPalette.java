package com.welnorex.divinity.miracle;

import com.welnorex.divinity.menu.PaletteMenu;
import com.welnorex.divinity.network.PaletteTakePayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The deity's hand in the Palette of Creation: free copies of what the palette allows, taken
 * like in the creative inventory. See {@link PaletteRules} for what is allowed.
 */
public final class CreationPalette {
    private CreationPalette() {}

    /** Open the palette. Does nothing when {@link PaletteRules#canUse} refuses the player. */
    public static void open(ServerPlayer player) {
        if (!PaletteRules.canUse(player)) return;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new PaletteMenu(id, inventory),
                Component.translatable("container.divinity.creation_palette")));
    }

    /** The most takes a player can bank at once. */
    private static final int BURST = 64;

    /** Player → [window start (gameTime), takes left]. Weak keys: logged-out players leave. */
    private static final Map<Player, long[]> BUDGET = new WeakHashMap<>();

    /**
     * A token bucket of up to BURST takes, refilled by one take every two game ticks. For example,
     * a budget of [100, 0] read at tick 105 gives back 2 takes and moves the start to 104, so the
     * odd tick still counts toward the next refill.
     */
    private static boolean spend(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        // A player's first take starts with a full burst.
        long[] budget = BUDGET.computeIfAbsent(player, p -> new long[] {now, BURST});
        if (now < budget[0]) {
            budget[0] = now; // the clock went backwards: start over with a full burst
            budget[1] = BURST;
        } else {
            long refill = (now - budget[0]) / 2; // 1 take back every two ticks, up to the burst
            if (refill > 0) {
                budget[1] = Math.min(BURST, budget[1] + refill);
                // The start moves on only by the ticks already turned into takes, not to now, so
                // leftover ticks are kept.
                budget[0] += refill * 2;
            }
        }
        if (budget[1] <= 0) return false;
        budget[1]--;
        return true;
    }

    /**
     * Take from the grid: 1 = a single item, 2 = a full stack straight into the inventory,
     * 3 = clear what's held, 4 = give back what's held, anything else = pick up a full stack.
     */
    public static void take(ServerPlayer player, int containerId, ItemStack stack, int mode) {
        // Stale container ids and other open menus are ignored. Use of the palette is checked
        // again on every take, not only when it opens.
        if (!(player.containerMenu instanceof PaletteMenu menu)
                || menu.containerId != containerId
                || !PaletteRules.canUse(player)) return;
        ItemStack carried = menu.getCarried();
        // Clearing and giving back cost no budget and need no allowed check.
        if (mode == PaletteTakePayload.TRASH) {
            menu.setCarried(ItemStack.EMPTY); // creations vanish back into the palette
            menu.broadcastChanges();
            return;
        }
        if (mode == PaletteTakePayload.RETURN) {
            giveBack(player, menu, carried);
            return;
        }
        // The requested stack comes from the client: refuse what the palette doesn't allow,
        // and meter every take.
        if (!PaletteRules.allowed(stack, player.level()) || !spend(player)) {
            // Resyncs the client, which may already show the refused take.
            menu.broadcastChanges();
            return;
        }
        if (mode == PaletteTakePayload.INVENTORY) {
            player.getInventory().add(PaletteRules.give(stack, stack.getMaxStackSize()));
        } else if (carried.isEmpty()) {
            menu.setCarried(PaletteRules.give(stack, mode == PaletteTakePayload.ONE ? 1 : stack.getMaxStackSize()));
        } else if (ItemStack.isSameItemSameComponents(carried, stack)) {
            // Mode 1 adds one item, the other modes a full stack, capped at the max. For example,
            // holding 60 of 64 with mode 0 ends at 64.
            int more = mode == PaletteTakePayload.ONE ? 1 : carried.getMaxStackSize();
            carried.setCount(Math.min(carried.getMaxStackSize(), carried.getCount() + more));
            menu.setCarried(carried);
        } else {
            // The take was already counted by spend above.
            giveBack(player, menu, carried); // a different item is held: give it back instead
            return;
        }
        menu.broadcastChanges();
    }

    /**
     * Give-back into the palette — honoured only when the held stack is allowed; anything else
     * stays on the cursor.
     */
    private static void giveBack(ServerPlayer player, PaletteMenu menu, ItemStack carried) {
        // Only an allowed stack is cleared, so an item the palette can't make again is never
        // destroyed here.
        if (!carried.isEmpty() && PaletteRules.allowed(carried, player.level())) {
            menu.setCarried(ItemStack.EMPTY);
        }
        menu.broadcastChanges();
    }

    /** The middle-click shortcut: creative-pick a palette stack into a hotbar slot. */
    public static void pick(ServerPlayer player, ItemStack stack) {
        if (!PaletteRules.canUse(player)
                || player.isCreative()
                || !PaletteRules.allowed(stack, player.level())
                || !spend(player)) return;
        Inventory inventory = player.getInventory();
        // -1 when no inventory slot holds a matching stack.
        int found = inventory.findSlotMatchingItem(stack);
        if (Inventory.isHotbarSlot(found)) {
            inventory.selected = found;
        } else if (found >= 0) {
            inventory.pickSlot(found);
        } else {
            int slot = inventory.getSuitableHotbarSlot();
            ItemStack there = inventory.items.get(slot);
            if (!there.isEmpty()) {
                int free = inventory.getFreeSlot();
                // The budget was already spent when this returns.
                if (free == -1) return; // no room for what's in the slot: don't overwrite it
                inventory.items.set(free, there);
            }
            inventory.selected = slot;
            inventory.items.set(slot, PaletteRules.give(stack, stack.getMaxStackSize()));
        }
        // tell the client which hotbar slot is selected
        player.connection.send(new ClientboundSetCarriedItemPacket(inventory.selected));
        player.inventoryMenu.broadcastChanges(); // the actual sync of changed inventory slots
    }
}
