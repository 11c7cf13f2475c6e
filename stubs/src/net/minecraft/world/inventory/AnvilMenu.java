// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class AnvilMenu extends AbstractContainerMenu {
    protected final Container inputSlots = new SimpleContainer(2);
    protected final Container resultSlots = new SimpleContainer(1);
    protected final ContainerLevelAccess access;
    protected final Player player;
    public int repairItemCountCost;

    public AnvilMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.access = access;
        this.player = playerInventory.player;
        // The two inputs, then the result, as the host's combiner menus number them.
        this.addSlot(new Slot(this.inputSlots, 0, 27, 47));
        this.addSlot(new Slot(this.inputSlots, 1, 76, 47));
        this.addSlot(new Slot(this.resultSlots, 0, 134, 47));
    }

    /**
     * Always 0 here; Minecraft returns twice the old cost plus one, capped at the int maximum, so
     * 3 becomes 7.
     */
    public static int calculateIncreasedRepairCost(int oldRepairCost) { return 0; }

    protected boolean isValidBlock(BlockState state) { return false; }
    protected boolean mayPickup(Player player, boolean hasStack) { return false; }
    /**
     * Does nothing here; Minecraft fills the result slot and cost.
     */
    public void createResult() {}
    public boolean setItemName(@Nullable String itemName) { return false; }
    public int getCost() { return 0; }
    public void setMaximumCost(long cost) {}

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return false; }
}
