package com.welnorex.divinity.menu;

import com.welnorex.divinity.block.entity.DivineEnchantingTableBlockEntity;
import com.welnorex.divinity.enchantment.DivineEnchanting;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class DivineEnchantingTableMenu extends AbstractContainerMenu {
	/** Slot 0: the item to enchant. Slot 1: the book (books only). */
	public static final int ITEM_SLOT = 0;
	public static final int BOOK_SLOT = 1;
	/**
	 * Menu indices 0-1 are the inputs, 2-28 the 27 main-inventory slots and 29-37 the hotbar.
	 * TOTAL_SLOTS is an exclusive end.
	 */
	private static final int PLAYER_SLOT_START = 2;
	private static final int PLAYER_MAIN_END = 29;
	private static final int TOTAL_SLOTS = 38;

	/** Container-local slot layout, also used by the screen. */
	public static final int ITEM_X = 45, ITEM_Y = 25;
	public static final int BOOK_X = 45, BOOK_Y = 53;
	public static final int RESULT_X = 97, RESULT_Y = 39;
	public static final int INVENTORY_X = 57, INVENTORY_Y = 139;

	/** Menu button bands: start / level-of-create / choice. */
	public static final int START_BUTTON = 50;
	public static final int LEVEL_BUTTON = 100;
	public static final int CHOICE_BUTTON = 1000;

	private final Player player;
	private final ContainerLevelAccess access;
	private final Container inputs;
	private final DataSlot mode = DataSlot.standalone();
	private final DataSlot choice = DataSlot.standalone();
	private final DataSlot level = DataSlot.standalone();
	/** Ticks left on the running work, read from the block entity on the server. */
	private final DataSlot work;

	/** Client-side factory. */
	public DivineEnchantingTableMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
		// The client menu has no level access, so server-only actions and the automation checks do
		// nothing there.
		this(containerId, playerInventory, ContainerLevelAccess.NULL);
	}

	public DivineEnchantingTableMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
		super(ModMenus.DIVINE_ENCHANTING_TABLE.get(), containerId);
		this.player = playerInventory.player;
		this.access = access;

		// Every input change is reported to the menu through slotsChanged.
		this.inputs = new SimpleContainer(2) {
			@Override
			public void setChanged() {
				super.setChanged();
				DivineEnchantingTableMenu.this.slotsChanged(this);
			}
		};

		// On the client the work value only mirrors what the server syncs, while on the server it
		// is read from the block entity at each sync, so writes are ignored.
		this.work = access == ContainerLevelAccess.NULL ? DataSlot.standalone() : new DataSlot() {
			@Override
			public int get() {
				return access.evaluate((level, pos) -> {
					if (level.getBlockEntity(pos) instanceof DivineEnchantingTableBlockEntity table)
						return table.workLeft(level.getGameTime());
					return 0;
				}).orElse(0);
			}

			@Override
			public void set(int value) {} // read-only: the value comes from the block entity
		};
		this.level.set(1);

		addSlot(new Slot(inputs, ITEM_SLOT, ITEM_X, ITEM_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return !stack.is(Items.BOOK);
			}

			@Override
			public int getMaxStackSize() {
				return 1;
			}
		});
		addSlot(new Slot(inputs, BOOK_SLOT, BOOK_X, BOOK_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return stack.is(Items.BOOK);
			}
		});

		// Main-inventory slots are indices 9-35 of the player inventory. For example, row 1, col 2
		// maps to inventory index 20, and the hotbar is indices 0-8.
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++)
				addSlot(new Slot(playerInventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
		for (int col = 0; col < 9; col++)
			addSlot(new Slot(playerInventory, col, INVENTORY_X + col * 18, 197));

		addDataSlot(mode);
		addDataSlot(choice);
		addDataSlot(level);
		addDataSlot(work);
	}

	// --- state --------------------------------------------------------

	public DivineEnchanting.Mode mode() {
		return DivineEnchanting.Mode.of(mode.get());
	}

	/** Selected sub-option: enchantment index for create/upgrade, extractable index for extract. */
	public int choice() {
		return choice.get();
	}

	/** The enchantment level the next creation will produce. */
	public int level() {
		return level.get();
	}

	/** Ticks left on the running work (server-authoritative), 0 when idle. */
	public int workLeft() {
		// Negative values are reported as 0.
		return Math.max(0, work.get());
	}

	public ItemStack item() {
		return inputs.getItem(ITEM_SLOT);
	}

	public ItemStack book() {
		return inputs.getItem(BOOK_SLOT);
	}

	/** The full enchantment list the create mode chooses from. */
	public List<Holder.Reference<Enchantment>> allEnchantments() {
		return DivineEnchanting.all(player.level().registryAccess());
	}

	/** The enchantment selected for creating, or {@code null} if the selection is out of range. */
	public Holder<Enchantment> createChoice() {
		var all = allEnchantments();
		int index = choice.get();
		return index >= 0 && index < all.size() ? all.get(index) : null;
	}

	// --- actions ------------------------------------------------------

	/**
	 * Button protocol: {@link #START_BUTTON} commits; ids below the mode count switch mode;
	 * {@code 101..355} set the creation level to {@code id-100}; {@code >=1000} picks sub-option
	 * {@code id-1000}.
	 */
	@Override
	public boolean clickMenuButton(Player clicker, int id) {
		if (id == START_BUTTON)
			return clicker.level().isClientSide() || start(clicker);
		else if (id >= 0 && id < DivineEnchanting.Mode.values().length) {
			if (mode.get() != id) {
				mode.set(id);
				// Create mode starts with no selection, at -1. createChoice then returns null, so
				// there is no preview and no cost until a choice button is pressed.
				choice.set(id == DivineEnchanting.Mode.CREATE.ordinal() ? -1 : 0);
				level.set(1);
			}
		} else if (id > LEVEL_BUTTON && id <= LEVEL_BUTTON + 255) {
			var selected = mode() == DivineEnchanting.Mode.CREATE ? createChoice() : null;
			if (selected == null)
				return false;
			level.set(Mth.clamp(id - LEVEL_BUTTON, 1, DivineEnchanting.maxCreateLevel(selected)));
		} else if (id >= CHOICE_BUTTON) {
			int index = id - CHOICE_BUTTON;
			if (index >= listSize())
				return false;
			choice.set(index);
			if (mode() == DivineEnchanting.Mode.CREATE) {
				var selected = createChoice();
				// Picking an enchantment to create presets the level to its maximum.
				level.set(selected == null ? 1 : DivineEnchanting.maxCreateLevel(selected));
			}
		} else
			return false;
		return true;
	}

	/** The number of selectable sub-options in the current mode (the list the screen draws). */
	public int listSize() {
		return switch (mode()) {
			// One extra option on top of the item's enchantments.
			case UPGRADE -> item().isEmpty() ? 0 : DivineEnchanting.enchantments(item()).size() + 1;
			case CREATE -> allEnchantments().size();
			case EXTRACT -> DivineEnchanting.canExtractFrom(item()) ? DivineEnchanting.extractable(item()).size() : 0;
			case PURIFY -> 0; // no choices
		};
	}

	/** The item the current inputs and selection would produce: the preview, and what commits. */
	public ItemStack expectedResult() {
		var item = item();
		var book = book();
		return switch (mode()) {
			case UPGRADE -> DivineEnchanting.upgrade(item, choice.get());
			case CREATE -> {
				var selected = createChoice();
				yield selected != null && book.is(Items.BOOK) ? DivineEnchanting.create(selected, level.get()) : ItemStack.EMPTY;
			}
			case EXTRACT -> book.is(Items.BOOK) ? DivineEnchanting.extract(item, choice.get()) : ItemStack.EMPTY;
			case PURIFY -> DivineEnchanting.purify(item);
		};
	}

	/** The experience-level cost for the current selection, or 0 when there is no valid result. */
	public int cost() {
		var result = expectedResult();
		if (result.isEmpty())
			return 0;
		return switch (mode()) {
			case UPGRADE -> DivineEnchanting.upgradeCost(choice.get());
			case CREATE -> {
				var selected = createChoice();
				yield selected == null ? 0 : DivineEnchanting.createCost(selected, level.get());
			}
			case EXTRACT -> {
				var entry = DivineEnchanting.extractEntry(item(), choice.get());
				yield entry == null ? 0 : DivineEnchanting.extractCost(entry.level());
			}
			case PURIFY -> DivineEnchanting.purifyCost(DivineEnchanting.curses(item()));
		};
	}

	/** Whether the player can pay for the current selection right now (ignores the work state). */
	public boolean canAfford(Player who) {
		int cost = cost();
		// A cost of 0 means there is no valid result, so it is never affordable. Creative mode
		// skips the level check.
		return cost > 0 && (who.getAbilities().instabuild || who.experienceLevel >= cost);
	}

	/** Whether the player may start the current selection right now. */
	public boolean canStart(Player who) {
		// workLeft comes from the synced slot, so the client can use this to enable its start
		// control.
		return workLeft() == 0 && canAfford(who) && !expectedResult().isEmpty();
	}

	/**
	 * Starts the work: pays the levels (creative aside), hands the input to the table and
	 * consumes the ingredients.
	 *
	 * @return whether the work was accepted
	 */
	private boolean start(Player starter) {
		var result = expectedResult();
		int cost = cost();
		if (result.isEmpty() || !canAfford(starter))
			return false;
		var mode = mode();
		return access.evaluate((level, pos) -> {
			if (!(level.getBlockEntity(pos) instanceof DivineEnchantingTableBlockEntity table)
					|| table.isWorking(level.getGameTime()))
				return false;

			// Build what the block entity will hold, before any inputs change.
			var input = mode == DivineEnchanting.Mode.CREATE ? book().copyWithCount(1) : item().copy();
			// A creative player pays nothing, so the table is told that zero levels were taken and
			// no refund can follow.
			int paid = starter.getAbilities().instabuild ? 0 : cost;
			// Take levels by delta and record what was actually taken, so a refund adds back
			// exactly that, and a spend that takes nothing is rejected.
			int taken = 0;
			if (paid > 0) {
				int before = starter.experienceLevel;
				starter.giveExperienceLevels(-paid);
				taken = before - starter.experienceLevel;
				if (taken <= 0)
					return false;
			}
			// Consume the ingredients only once the start is accepted; a rejected start
			// refunds the levels taken above.
			if (!table.startWork(starter, mode, taken, input, result)) {
				if (taken > 0) {
					// A refund restores exactly the levels taken. Resetting the sent info makes
					// the restored level reach the client again.
					starter.experienceLevel += taken;
					if (starter instanceof ServerPlayer serverPlayer)
						serverPlayer.resetSentInfo();
				}
				return false;
			}
			// Inputs are replaced with shrunk copies, never shrunk in place. In extract mode the
			// choice goes back to 0 because the item's extractable list has just changed.
			switch (mode) {
				case UPGRADE, PURIFY -> inputs.setItem(ITEM_SLOT, shrunk(item()));
				case CREATE -> inputs.setItem(BOOK_SLOT, shrunk(book()));
				case EXTRACT -> {
					inputs.setItem(ITEM_SLOT, DivineEnchanting.extractRemainder(item(), choice.get()));
					inputs.setItem(BOOK_SLOT, shrunk(book()));
					choice.set(0);
				}
			}
			return true;
		}).orElse(false);
	}

	// --- automation (places a single item) ---

	/**
	 * Places one item into the item slot for automation. Only accepts a stack of exactly
	 * {@code 1}.
	 */
	public boolean receive(Level level, BlockPos at, ItemStack stack) {
		if (!canReceive(level, at, stack))
			return false;
		inputs.setItem(ITEM_SLOT, stack);
		return true;
	}

	/** Whether {@link #receive} would accept this stack at this position. */
	public boolean canReceive(Level level, BlockPos at, ItemStack stack) {
		// Automation is accepted only when this menu is bound to that exact level and position.
		// With the NULL access of a client menu, evaluate yields nothing, so this is false.
		boolean here = access.evaluate((l, p) -> l == level && p.equals(at)).orElse(false);
		// The count must be exactly 1 because the item slot holds at most one item.
		return here && item().isEmpty() && slots.get(ITEM_SLOT).mayPlace(stack) && stack.getCount() == 1;
	}

	/** A copy with one item removed, or empty when only one was left. */
	private static ItemStack shrunk(ItemStack stack) {
		// This returns a new stack and leaves the argument unchanged.
		if (stack.getCount() <= 1)
			return ItemStack.EMPTY;
		var rest = stack.copy();
		rest.shrink(1);
		return rest;
	}

	// --- menu plumbing -------------------------------------------------

	@Override
	public boolean stillValid(Player who) {
		return stillValid(access, who, ModBlocks.DIVINE_ENCHANTMENT_TABLE.get());
	}

	@Override
	public ItemStack quickMoveStack(Player who, int index) {
		if (index < 0 || index >= slots.size())
			return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack source = slot.getItem();
		ItemStack original = source.copy();

		if (index == ITEM_SLOT || index == BOOK_SLOT) {
			// Input slots -> player inventory.
			if (!moveItemStackTo(source, PLAYER_SLOT_START, TOTAL_SLOTS, false))
				return ItemStack.EMPTY;
		} else {
			// Player inventory -> enchanting input: books to the book slot, enchanted items
			// to the item slot when it is empty.
			if (source.is(Items.BOOK)) {
				// A book that does not fit the book slot is moved between inventory sections
				// instead.
				if (!moveItemStackTo(source, BOOK_SLOT, BOOK_SLOT + 1, false) && !moveBetweenInventory(index, source))
					return ItemStack.EMPTY;
			} else if (!slots.get(ITEM_SLOT).hasItem() && !DivineEnchanting.enchantments(source).isEmpty()) {
				if (!moveItemStackTo(source, ITEM_SLOT, ITEM_SLOT + 1, false) && !moveBetweenInventory(index, source))
					return ItemStack.EMPTY;
			} else if (!moveBetweenInventory(index, source))
				return ItemStack.EMPTY;
		}

		if (source.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		// Returning empty when nothing moved stops the quick-move from being repeated.
		if (source.getCount() == original.getCount())
			return ItemStack.EMPTY;
		slot.onTake(who, source);
		return original;
	}

	private boolean moveBetweenInventory(int menuIndex, ItemStack stack) {
		// A click in the main inventory moves the stack to the hotbar, and a click in the hotbar
		// moves it to the main inventory.
		if (menuIndex < PLAYER_MAIN_END)
			return moveItemStackTo(stack, PLAYER_MAIN_END, TOTAL_SLOTS, false);
		return moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_MAIN_END, false);
	}

	@Override
	public void removed(Player who) {
		super.removed(who);
		// On close the inputs are given back to the player. This happens only where the access is
		// bound, so a client menu does nothing.
		access.execute((level, pos) -> clearContainer(who, inputs));
	}
}
