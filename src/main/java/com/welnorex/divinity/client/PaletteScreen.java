/*
 * Client screen that shows the palette catalog of allowed items in a 9-by-5 grid with category
 * tabs, a search box, a scrollbar and a trash well, above the player inventory slots of
 * PaletteMenu. init builds the tabs once, then refresh chooses the list held in shown. Rendering,
 * hit testing and input handling all read the shared fields tab, tabPage, scroll and shown. Clicks
 * on grid cells and the trash well never change item state on the client; they send a
 * PaletteTakePayload and play a click sound. Clicks on player inventory slots fall through to the
 * superclass.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.menu.PaletteMenu;
import com.welnorex.divinity.miracle.PaletteRules;
import com.welnorex.divinity.network.PaletteTakePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.CreativeModeTabRegistry;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The palette GUI: a creative-style browser over the items PaletteRules allows.
 *
 * <p>Tabs are built from the creative categories with the same enabled-features/op-tab
 * flags the creative screen applies, filtered through PaletteRules. The search box answers
 * name queries by contains-match and "@modid" queries by id prefix, over the full
 * catalog regardless of the open tab. Every cell click goes to the server as a
 * PaletteTakePayload.</p>
 */
public final class PaletteScreen extends AbstractContainerScreen<PaletteMenu> {
    /**
     * COLUMNS and ROWS set the visible grid in 18-pixel cells; COLUMNS also caps how many tabs fit
     * in the row before paging starts.
     */
    private static final int COLUMNS = 9;
    private static final int ROWS = 5;
    /**
     * All positions are offsets from leftPos and topPos: the tab row spans y 18 to 37, and the
     * grid starts at y 42 and is 90 pixels tall.
     */
    private static final int GRID_X = 8;
    private static final int GRID_Y = 42;
    private static final int TABS_Y = 18;
    private static final int TAB_W = 20;
    private static final int SCROLL_X = 175;
    private static final int TRASH_X = 176;
    /**
     * ARGB colours; PANEL's 0xF0 alpha leaves the background slightly see-through.
     */
    private static final int PANEL = 0xF0161420;
    private static final int PEARL = 0xFFE6EEF8;
    private static final int GOLD = 0xFFE8B84A;
    private static final int SLOT = 0xFF0C0B12;
    private static final int SLOT_EDGE = 0xFF3A3852;

    private record Tab(ItemStack icon, Component title, List<ItemStack> items) {}

    /**
     * Once built, index 0 is always the All tab; search reads that tab's items.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Caches the search text per catalog stack object; the same objects are reused on every
     * search, so each text is built once.
     */
    private final Map<ItemStack, String> names = new HashMap<>();
    /**
     * Either the open tab's own list, which is not copied, or a new list of search results;
     * neither is modified here.
     */
    private List<ItemStack> shown = List.of();
    private int tab;
    private int tabPage;
    /**
     * Measured in grid rows, not pixels: the first visible cell is scroll * COLUMNS.
     */
    private int scroll;
    private boolean dragging;
    private EditBox search;
    /**
     * 89 is only the starting value; init recomputes it from the title width.
     */
    private int searchX = 89;

    public PaletteScreen(PaletteMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 195;
        this.imageHeight = 232;
        this.inventoryLabelY = 139;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is resized, and this guard keeps the tabs from being
        // added twice.
        if (tabs.isEmpty()) {
            buildTabs();
        }
        // The search box opens right after the title, in whatever width stays.
        this.searchX = Math.max(89, Math.min(124, 8 + this.font.width(this.title) + 5));
        this.search = new EditBox(this.font, this.leftPos + searchX + 3, this.topPos + 5,
                185 - searchX - 2, 10, Component.translatable("gui.divinity.palette.search"));
        search.setMaxLength(50);
        search.setBordered(false);
        search.setTextColor(0xFFFFFFFF);
        search.setHint(Component.translatable("gui.divinity.palette.search")
                .withStyle(s -> s.withColor(0x8A88A0)));
        // Each edit re-filters the grid immediately.
        search.setResponder(text -> refresh());
        addRenderableWidget(search);
        refresh();
    }

    /**
     * The vanilla creative catalog, filtered through PaletteRules. The flags are the
     * creative screen's own, and the leading "All" tab is the union of every category's
     * search-tab items.
     */
    private void buildTabs() {
        // The catalog contents are rebuilt for this player's enabled features and operator-tab
        // setting before any tab is read.
        LocalPlayer player = this.minecraft.player;
        CreativeModeTabs.tryRebuildTabContents(player.connection.enabledFeatures(),
                player.canUseGameMasterBlocks() && this.minecraft.options.operatorItemsTab().get(),
                player.level().registryAccess());
        // Deduplicates by item type and components, so a stack that appears in several categories
        // shows up once in All, in first-seen order.
        Set<ItemStack> all = ItemStackLinkedSet.createTypeAndComponentsSet();
        List<Tab> categories = new ArrayList<>();
        for (CreativeModeTab creative : CreativeModeTabRegistry.getSortedCreativeModeTabs()) {
            if (creative.getType() != CreativeModeTab.Type.CATEGORY) continue;
            // The operator blocks tab is skipped outright, even when the operator flag above is
            // set.
            if (BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(creative)
                    .map(k -> k == CreativeModeTabs.OP_BLOCKS).orElse(false)) continue;
            List<ItemStack> items = new ArrayList<>();
            for (ItemStack stack : creative.getDisplayItems()) {
                if (PaletteRules.allowed(stack, player.level())) items.add(stack);
            }
            // All is filled from each category's search-tab items, not from its display items, so
            // it can differ from the union of the category tabs.
            for (ItemStack stack : creative.getSearchTabDisplayItems()) {
                if (PaletteRules.allowed(stack, player.level())) all.add(stack);
            }
            // Categories left empty by PaletteRules get no tab.
            if (!items.isEmpty()) categories.add(new Tab(creative.getIconItem(), creative.getDisplayName(), items));
        }
        tabs.add(new Tab(new ItemStack(Items.NETHER_STAR), Component.translatable("gui.divinity.palette.all"),
                new ArrayList<>(all)));
        tabs.addAll(categories);
    }

    /**
     * Builds a lowercase display name, a NUL character and the registry id, for example "diamond
     * sword\0minecraft:diamond_sword", so refresh can split the two halves at the NUL.
     */
    private String name(ItemStack stack) {
        return names.computeIfAbsent(stack, s -> s.getHoverName().getString().toLowerCase(Locale.ROOT)
                + '\0' + BuiltInRegistries.ITEM.getKey(s.getItem())); // registry id after \0
    }

    /** The grid source: the open tab, or a search across the whole catalog. */
    private void refresh() {
        // Before the box exists, search is null and counts as an empty query, which shows the open
        // tab.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            this.shown = tabs.get(tab).items;
        } else {
            List<ItemStack> found = new ArrayList<>();
            // "@mine" matches ids that start with "mine", such as minecraft:stone. A plain query
            // like "sword" matches if either the name or the id contains it. A lone "@" leaves an
            // empty needle, which matches every item.
            boolean mod = query.startsWith("@");
            String needle = mod ? query.substring(1) : query;
            for (ItemStack stack : tabs.get(0).items) {
                String text = name(stack);
                int cut = text.indexOf('\0');
                boolean match = mod ? text.substring(cut + 1).startsWith(needle)
                        : text.substring(0, cut).contains(needle) || text.substring(cut + 1).contains(needle);
                if (match) found.add(stack);
            }
            this.shown = found;
        }
        // The new list may be shorter, so the old scroll is clamped back into range.
        this.scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private int maxScroll() {
        // Rounds the row count up and subtracts the visible rows. For example, 50 items gives (50
        // + 8) / 9 = 6 rows, so 1 row of scroll; 45 items gives exactly 5 rows, so none.
        return Math.max(0, (shown.size() + COLUMNS - 1) / COLUMNS - ROWS);
    }

    private boolean paged() {
        // Past nine tabs, arrows take 10 pixels at each end, together one tab's width, so eight
        // tabs fit per page.
        return tabs.size() > COLUMNS;
    }

    private int tabsPerPage() {
        return paged() ? COLUMNS - 1 : COLUMNS;
    }

    /**
     * Returns a tab index; -1 for nothing; -2 and -3 for the left and right page arrows. Example
     * when paged: tabPage 1 and lx 50 give (50 - 18) / 20 = 1, so index 8 + 1 = 9.
     */
    private int tabAt(double x, double y) {
        double lx = x - this.leftPos, ly = y - this.topPos;
        if (ly < TABS_Y || ly >= TABS_Y + TAB_W || lx < GRID_X || lx >= GRID_X + COLUMNS * TAB_W) return -1;
        if (paged()) {
            if (lx < GRID_X + 10) return -2;                          // scroll left
            if (lx >= GRID_X + COLUMNS * TAB_W - 10) return -3;       // scroll right
            int i = tabPage * tabsPerPage() + (int) ((lx - GRID_X - 10) / TAB_W);
            return i < tabs.size() ? i : -1;
        }
        int i = (int) ((lx - GRID_X) / TAB_W);
        return i < tabs.size() ? i : -1;
    }

    private int tabX(int index) {
        // The inverse of tabAt: the page's first tab sits just right of the left arrow when paged.
        int slot = index - tabPage * tabsPerPage();
        return this.leftPos + GRID_X + (paged() ? 10 : 0) + slot * TAB_W;
    }

    private int cellAt(double x, double y) {
        double lx = x - this.leftPos - GRID_X, ly = y - this.topPos - GRID_Y;
        if (lx < 0 || ly < 0 || lx >= COLUMNS * 18 || ly >= ROWS * 18) return -1;
        // Scroll shifts the row: with scroll 2, a click in visible row 1, column 3 gives (2 + 1) *
        // 9 + 3 = 30.
        int index = (scroll + (int) (ly / 18)) * COLUMNS + (int) (lx / 18);
        return index < shown.size() ? index : -1;
    }

    /**
     * Unlike cellAt, this is also true over empty cells past the end of the list, which lets a
     * carried stack be returned there.
     */
    private boolean inGrid(double x, double y) {
        double lx = x - this.leftPos - GRID_X, ly = y - this.topPos - GRID_Y;
        return lx >= 0 && ly >= 0 && lx < COLUMNS * 18 && ly < ROWS * 18;
    }

    private boolean inTrash(double x, double y) {
        double lx = x - this.leftPos - TRASH_X, ly = y - this.topPos - 208;
        return lx >= 0 && ly >= 0 && lx < 16 && ly < 16;
    }

    private boolean inScrollbar(double x, double y) {
        double lx = x - this.leftPos - SCROLL_X, ly = y - this.topPos - GRID_Y;
        return lx >= 0 && lx < 12 && ly >= 0 && ly < ROWS * 18;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL);
        graphics.renderOutline(x, y, imageWidth, imageHeight, 0x90E6EEF8);
        graphics.renderOutline(x + 2, y + 2, imageWidth - 4, imageHeight - 4, 0x50E8B84A);
        // The search well, right after the title.
        graphics.fill(x + searchX, y + 3, x + 188, y + 15, SLOT);
        graphics.renderOutline(x + searchX, y + 3, 188 - searchX, 12,
                search != null && search.isFocused() ? GOLD : SLOT_EDGE);
        // Tabs.
        int first = tabPage * tabsPerPage();
        int last = Math.min(tabs.size(), first + tabsPerPage());
        int hoveredTab = tabAt(mouseX, mouseY);
        // Only the current page's tabs are drawn, and they use the same first-to-last range as the
        // icon pass further down.
        for (int i = first; i < last; i++) {
            int tx = tabX(i);
            // No tab is highlighted while a search is active, because results come from the whole
            // catalog and not from the open tab.
            boolean selected = i == tab && (search == null || search.getValue().isBlank());
            graphics.fill(tx, y + TABS_Y, tx + TAB_W - 1, y + TABS_Y + TAB_W,
                    selected ? 0xFF2E2A48 : i == hoveredTab ? 0xFF221F34 : 0xFF14121E);
            if (selected) graphics.fill(tx, y + TABS_Y + TAB_W - 2, tx + TAB_W - 1, y + TABS_Y + TAB_W, GOLD);
        }
        if (paged()) {
            // Page arrows, dimmed when there is no page that way.
            boolean left = tabPage > 0, right = (tabPage + 1) * tabsPerPage() < tabs.size();
            graphics.drawString(font, "<", x + GRID_X + 2, y + TABS_Y + 6, left ? PEARL : 0xFF4A4860, false);
            graphics.drawString(font, ">", x + GRID_X + 172, y + TABS_Y + 6, right ? PEARL : 0xFF4A4860, false);
        }
        // Grid wells and the player inventory's slots.
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                slotBox(graphics, x + GRID_X + column * 18, y + GRID_Y + row * 18);
            }
        }
        for (Slot slot : this.menu.slots) {
            slotBox(graphics, x + slot.x, y + slot.y);
        }
        // The scrollbar well and thumb.
        graphics.fill(x + SCROLL_X, y + GRID_Y, x + SCROLL_X + 12, y + GRID_Y + ROWS * 18 - 2, SLOT);
        int max = maxScroll();
        // The thumb is 14 pixels tall in an 88-pixel well, which leaves 73 pixels of travel.
        // Example: max 4 and scroll 2 gives Math.round(36.5f) = 37.
        int thumb = max == 0 ? 0 : Math.round(73f * scroll / max);
        graphics.fill(x + SCROLL_X + 1, y + GRID_Y + thumb + 1, x + SCROLL_X + 11, y + GRID_Y + thumb + 15,
                max == 0 ? SLOT_EDGE : dragging ? GOLD : 0xC0E6EEF8);
        // The trash well for carried stacks.
        int tx = x + TRASH_X, ty = y + 208;
        graphics.fill(tx - 1, ty - 1, tx + 17, ty + 17, inTrash(mouseX, mouseY) ? 0xFF3A1A2A : 0xFF100A14);
        graphics.renderOutline(tx - 1, ty - 1, 18, 18, 0xFF5A3048);
        graphics.drawCenteredString(font, "\u2715", tx + 8, ty + 4, 0xFFB07090);
        // Contents last: tab icons, grid items, hover tints.
        for (int i = first; i < last; i++) {
            graphics.renderItem(tabs.get(i).icon, tabX(i) + 1, y + TABS_Y + 1);
        }
        int hovered = cellAt(mouseX, mouseY);
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                int index = (scroll + row) * COLUMNS + column;
                // Once an index runs past the list, every later index in the grid does too, so the
                // remaining rows also stop at once.
                if (index >= shown.size()) break;
                int ix = x + GRID_X + column * 18, iy = y + GRID_Y + row * 18;
                graphics.renderItem(shown.get(index), ix, iy);
                if (index == hovered) graphics.fill(ix, iy, ix + 16, iy + 16, 0x60E6EEF8);
            }
        }
    }

    private static void slotBox(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_EDGE);
        graphics.fill(x, y, x + 16, y + 16, SLOT);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is cut to end 13 pixels before the search well so the two do not overlap.
        graphics.drawString(this.font, this.font.width(this.title) <= searchX - 13
                ? this.title.getVisualOrderText() : Language.getInstance().getVisualOrder(
                        this.font.substrByWidth(this.title, searchX - 13)), 8, 6, GOLD, false);
        graphics.drawString(this.font, this.playerInventoryTitle, 8, this.inventoryLabelY, 0xFFB8B4D0, false);
        if (shown.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("gui.divinity.palette.nothing"),
                    89, 83, 0xFF8A88A0);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // While a stack is carried, no tooltip of any kind is drawn.
        if (!this.menu.getCarried().isEmpty()) return; // no tooltips while carrying
        int hovered = cellAt(mouseX, mouseY);
        if (hovered >= 0) {
            graphics.renderTooltip(this.font, shown.get(hovered), mouseX, mouseY);
            return;
        }
        int hoveredTab = tabAt(mouseX, mouseY);
        if (hoveredTab >= 0) {
            graphics.renderTooltip(this.font, tabs.get(hoveredTab).title, mouseX, mouseY);
        } else if (inTrash(mouseX, mouseY)) {
            graphics.renderTooltip(this.font, Component.translatable("gui.divinity.palette.trash"), mouseX, mouseY);
        } else {
            // Otherwise the superclass draws tooltips for the player inventory slots.
            this.renderTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Any click in the drawn well focuses the box, including the 3-pixel margin outside the
        // EditBox's own bounds; a right click also clears it.
        if (this.search.isMouseOver(x, y) || (x >= this.leftPos + searchX && x < this.leftPos + 188
                && y >= this.topPos + 3 && y < this.topPos + 15)) {
            this.search.setFocused(true);
            this.setFocused(this.search);
            if (button == 1) this.search.setValue("");
            return true;
        }
        // Any click elsewhere takes focus away from the search box.
        this.search.setFocused(false);
        int t = tabAt(x, y);
        if (t == -2 || t == -3) {
            // Page count rounds up: 12 tabs at 8 per page makes 2 pages.
            int pages = (tabs.size() + tabsPerPage() - 1) / tabsPerPage();
            tabPage = Mth.clamp(tabPage + (t == -2 ? -1 : 1), 0, pages - 1);
            click();
            return true;
        } else if (t >= 0) {
            this.tab = t;
            // A new tab starts at the top and drops any search, so the grid shows that tab.
            this.scroll = 0;
            this.search.setValue("");
            refresh();
            click();
            return true;
        } else if (inScrollbar(x, y)) {
            this.dragging = true;
            scrollTo(y);
            return true;
        }
        boolean carrying = !this.menu.getCarried().isEmpty();
        if (inTrash(x, y) && carrying) {
            // The trash only acts while something is carried; with an empty hand, the click falls
            // through the grid test to the superclass.
            send(ItemStack.EMPTY, PaletteTakePayload.TRASH); // trash the carried stack
            return true;
        } else if (inGrid(x, y)) {
            int cell = cellAt(x, y);
            if (cell < 0) {
                // The click is consumed even with an empty hand, so empty grid cells never reach
                // the superclass.
                if (carrying) send(ItemStack.EMPTY, PaletteTakePayload.RETURN); // drop into an empty grid cell
                return true;
            }
            ItemStack stack = shown.get(cell);
            // 2: shift-click with empty hand, 1: right click, 0: left click
            int mode = hasShiftDown() && !carrying ? PaletteTakePayload.INVENTORY
                    : button == 1 ? PaletteTakePayload.ONE : PaletteTakePayload.STACK;
            if (button == 0 || button == 1) send(stack, mode);
            return true;
        }
        return super.mouseClicked(x, y, button); // the player-inventory slots
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging) {
            scrollTo(y);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // The wheel pages the tabs while over the tab row or its arrows. Over blank tab space past
        // the last tab, and everywhere else, it scrolls the grid by one row per event, whatever
        // the scroll amount.
        if (tabAt(x, y) != -1 && paged()) {
            int pages = (tabs.size() + tabsPerPage() - 1) / tabsPerPage();
            tabPage = Mth.clamp(tabPage - (int) Math.signum(scrollY), 0, pages - 1);
            return true;
        }
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
        return true;
    }

    private void scrollTo(double y) {
        // Maps the cursor to the thumb's centre over its 73-pixel travel.
        float f = (float) ((y - this.topPos - GRID_Y - 7) / 73);
        scroll = Mth.clamp(Math.round(f * maxScroll()), 0, maxScroll());
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (this.search.isFocused()) {
            // Key 256 is the GLFW escape key.
            if (key == 256) {
                this.search.setFocused(false); // esc defocuses instead of closing
                return true;
            }
            this.search.keyPressed(key, scanCode, modifiers);
            // Consuming every key keeps the inventory key and escape from closing the screen while
            // the user is typing.
            return true; // everything types, including the inventory keys
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters reach the box only while it is focused.
        return this.search.isFocused() ? this.search.charTyped(c, modifiers) : super.charTyped(c, modifiers);
    }

    private void send(ItemStack stack, int mode) {
        // The stack always goes out with a count of 1; how much to take is carried by the mode.
        PacketDistributor.sendToServer(new PaletteTakePayload(this.menu.containerId, stack.copyWithCount(1), mode));
        click();
    }

    private void click() {
        // forUI takes pitch then volume, so this is a high-pitched hit at 0.35 volume.
        this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_HIT, 1.6f, 0.35f));
    }
}
