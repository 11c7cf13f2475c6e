// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected static void checkContainerSize(Container container, int minSize) {}

    /**
     * Always false here; Minecraft checks the block is still there and the player within range.
     */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) { return false; }

    protected Slot addSlot(Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        return dataSlot;
    }

    public Slot getSlot(int slotId) {
        return this.slots.get(slotId);
    }

    public ItemStack getCarried() {
        return this.carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {}
    public boolean clickMenuButton(Player player, int id) { return false; }
    public void removed(Player player) {}
    public void slotsChanged(Container container) {}
    public void broadcastChanges() {}
    public void sendAllDataToRemote() {}
    protected void clearContainer(Player player, Container container) {}
    /**
     * Moves nothing and returns false here; Minecraft merges the stack into slots in the range.
     */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) { return false; }
}
