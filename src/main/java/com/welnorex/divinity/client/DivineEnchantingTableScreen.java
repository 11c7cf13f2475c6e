/*
 * Client screen for the divine enchanting table menu. It draws a mode rail, a row list rebuilt
 * from the menu state, a result well with an Initiate bar, and an XP gauge, and turns clicks into
 * numeric button ids. rows() feeds drawing, hover tooltips and clicks alike, so renderBg, rowAt
 * and mouseClicked agree as long as they share listTop(), visibleRows() and scroll. Clicks pass
 * through send(), which applies an id to the local menu and forwards it to the server only when
 * the menu accepts it. containerTick advances the tick-based state (gauge, orbs, flash, mode
 * resets) that the render methods interpolate with partialTick.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineEnchanting;
import com.welnorex.divinity.enchantment.EnchantmentLevelFormatter;
import com.welnorex.divinity.menu.DivineEnchantingTableMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import org.lwjgl.glfw.GLFW;

/**
 * Two-column window for the divine enchanting table: a mode rail on the left edge and, beside it,
 * a list panel whose rows carry a name and a right-aligned level/cost.
 *
 * <p>Messages: {@code 0..3} select a mode; {@code 1000+} click a row; {@code 100+level} set the
 * Create level; {@code 50} starts the work.
 */
public final class DivineEnchantingTableScreen extends AbstractContainerScreen<DivineEnchantingTableMenu> {
    /**
     * A 512 by 256 sheet (TEX_W, TEX_H). The window background is blitted from its origin and the
     * sprites sit from u 280 onward, just right of the 276-pixel-wide background.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("divinity",
            "textures/gui/container/divine_enchanting_table.png");
    /**
     * The XP orb sheet, sampled by renderOrbs as a 64 by 64 image of 16-pixel cells.
     */
    private static final ResourceLocation ORB = ResourceLocation.withDefaultNamespace("textures/entity/experience_orb.png");
    /** Compact font for roman numerals too wide for the default font. */
    private static final ResourceLocation ROMAN_FONT = ResourceLocation.fromNamespaceAndPath("divinity", "roman");

    /** Numerals up to this pixel width stay in the default font; wider ones switch to {@link #ROMAN_FONT}. */
    private static final int ROMAN_NORMAL_MAX = 30;

    /**
     * Every blit from TEXTURE passes these sheet dimensions so that u/v are read in pixels of the
     * 512 by 256 image.
     */
    private static final int TEX_W = 512, TEX_H = 256;

    // Mode rail on the screen's outer edge.
    private static final int TABS_X = 6, TABS_Y = 20, TAB_STEP = 27, TAB = 24;

    /**
     * Panel geometry relative to leftPos/topPos. ROW is both the row height and the hit height, so
     * a full list shows (123 - 20) / 13 = 7 rows.
     */
    private static final int LIST_X = 130, LIST_W = 132, LIST_TOP = 20, LIST_BOTTOM = 123, ROW = 13;
    /**
     * The search strip is drawn at SEARCH_Y only in Create mode, which is why listTop() and
     * listBottom() shift by 15 there.
     */
    private static final int SEARCH_Y = 21;

    /**
     * Vertical position of the Create level stepper. It lies inside the list area, which
     * listBottom() shortens in Create mode to leave room for it.
     */
    private static final int LEVEL_Y = 110;

    // XP gauge: a fill bar + level readout.
    private static final int GAUGE_X = 39, GAUGE_Y = 104, GAUGE_W = 82;

    // The centred Initiate bar.
    private static final int START_X = 40, START_Y = 72, START_W = 80, START_H = 16;
    /**
     * Sprite rows for the Initiate bar's states: idle, hovered, unavailable, and the interior
     * strip revealed as work progresses.
     */
    private static final int START_U = 280, START_V = 60, START_HOVER_V = 76, START_OFF_V = 92, START_FILL_V = 108;

    /**
     * Sheet coordinates of the highlight drawn behind the chosen row, LIST_W by ROW pixels.
     */
    private static final int ROW_SELECTED_U = 280, ROW_SELECTED_V = 0;
    /**
     * Hover highlight, drawn only when the row is clickable, enabled and not already selected.
     */
    private static final int ROW_HOVER_U = 280, ROW_HOVER_V = 13;
    /**
     * Scroll knob sprite, 5 by 15 pixels, drawn beside the list.
     */
    private static final int KNOB_U = 280, KNOB_V = 26;
    /**
     * Stepper button sprite (12 by 12) and its hovered variant at the next u.
     */
    private static final int BUTTON_U = 288, BUTTON_HOVER_U = 300, BUTTON_V = 26;
    /**
     * Raised and pressed mode tab sprites, TAB pixels square; the pressed one marks the current
     * mode.
     */
    private static final int TAB_UP_U = 312, TAB_DOWN_U = 336, TAB_V = 26;
    /**
     * Gauge fill strip, revealed left to right up to the progress width, 5 pixels tall.
     */
    private static final int GAUGE_FILL_U = 280, GAUGE_FILL_V = 52;

    // Palette (ARGB).
    private static final int GOLD = 0xFFFFD98A;
    /**
     * Default row text colour, also used for the search box's typed text.
     */
    private static final int TEXT = 0xFFEDE6FF;
    /**
     * Secondary colour for disabled rows, hints, labels and the unavailable Initiate label.
     */
    private static final int MUTED = 0xFF9E8FC8;
    /**
     * Affordable prices and costs, and the idle gauge number.
     */
    private static final int GREEN = 0xFF80FF20;
    /**
     * Unaffordable prices and costs.
     */
    private static final int RED = 0xFFFF6B6B;

    // Icons for the mode tabs, in Mode order.
    private static final ItemStack[] TAB_ICONS = {
            new ItemStack(Items.EXPERIENCE_BOTTLE),
            new ItemStack(Items.ENCHANTED_BOOK),
            new ItemStack(Items.GRINDSTONE),
            new ItemStack(Items.MILK_BUCKET),
    };

    /**
     * Created in init(). Its text filters the Create list, and its visibility follows the mode.
     */
    private EditBox search;
    /**
     * Index into rows() of the first visible row. renderBg clamps it every frame to 0..rows -
     * visible, which is the only upper bound it gets.
     */
    private int scroll;
    /**
     * Mode seen on the previous tick. containerTick compares it with the menu to reset scroll and
     * search visibility on a change.
     */
    private DivineEnchanting.Mode lastMode;

    // XP drain: the bar chases the player's actual level; levels spill as flying orbs.
    private float shownLevel = -1;
    /**
     * True while shownLevel is above the real level. A drain starts orbs only on the false-to-true
     * edge.
     */
    private boolean draining;
    /**
     * Client tick counter that sets the time base for orb flights, the dot ring spin and the
     * every-other-tick drain sound.
     */
    private int ticks;
    /**
     * flash counts down from 12 after work finishes. lastWork holds the previous tick's workLeft
     * so the 1-to-0 transition can be detected.
     */
    private int flash, lastWork;
    /**
     * Orbs in flight. Entries are dropped in containerTick once their flight time plus one tick
     * has passed.
     */
    private final List<Orb> orbs = new ArrayList<>();

    /** An XP orb flying from the gauge to the result well along a bent curve. */
    private record Orb(float start, float flight, float fromX, float fromY, float toX, float toY,
                       float bend, int icon) {}

    /**
     * The window is 276 by 222, and the label positions are chosen for that layout.
     */
    public DivineEnchantingTableScreen(DivineEnchantingTableMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 276;
        this.imageHeight = 222;
        this.titleLabelX = 36;
        this.titleLabelY = 7;
        this.inventoryLabelX = 57;
        this.inventoryLabelY = 129;
    }

    /**
     * Rebuilds the search box on each init, so its text does not survive a re-init. lastMode is
     * captured here so the first containerTick sees no mode change.
     */
    @Override
    protected void init() {
        super.init();
        // The box sits inside the search strip drawn in renderBg, inset by 2 pixels, 6 pixels
        // narrower than the list and 9 tall.
        this.search = new EditBox(this.font, this.leftPos + LIST_X + 2, this.topPos + SEARCH_Y + 2, LIST_W - 6, 9,
                Component.translatable("gui.divinity.divine_enchanting_table.search"));
        this.search.setBordered(false);
        this.search.setMaxLength(40);
        this.search.setTextColor(TEXT);
        this.search.setHint(Component.translatable("gui.divinity.divine_enchanting_table.search").withColor(MUTED));
        // Any text change jumps back to the top, since the filtered list may be shorter than the
        // current scroll offset.
        this.search.setResponder(text -> this.scroll = 0);
        this.addRenderableWidget(this.search);
        this.lastMode = this.menu.mode();
        // The box only exists visually in Create mode. containerTick keeps this in sync when the
        // server changes mode.
        this.search.visible = this.lastMode == DivineEnchanting.Mode.CREATE;
    }

    // ---- Rows ---------------------------------------------------------------

    /**
     * One list line: a left-hung name, an optional level drawn directly after it, and a
     * right-aligned metric. {@code index} is the choice sent when the row is clicked ({@code -1}
     * for rows that can't be clicked); {@code tooltip} is shown on hover.
     */
    private record Row(Component name, Component level, int levelColor, Component right, int index, int cost,
                       boolean enabled, List<Component> tooltip) {}

    /**
     * Builds the rows for the current mode from the menu state on every call. Each Row's index is
     * the value sent as 1000 + index on click, so it must match what the menu expects for that
     * mode: Upgrade uses 0 for "all" and entry position + 1, Extract uses the position in
     * extractable(), Create uses the position in the unfiltered allEnchantments(), and Purify uses
     * -1 for rows that cannot be clicked.
     */
    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        ItemStack item = this.menu.item();
        switch (this.menu.mode()) {
            case UPGRADE -> {
                if (item.isEmpty()) break;
                List<DivineEnchanting.Entry> entries = DivineEnchanting.enchantments(item);
                if (entries.isEmpty()) break;
                // upgrade(item, 0) returning a non-empty stack decides whether the "upgrade all"
                // row is enabled.
                boolean any = !DivineEnchanting.upgrade(item, 0).isEmpty();
                int allCost = DivineEnchanting.upgradeCost(0);
                Component all = Component.translatable("gui.divinity.divine_enchanting_table.upgrade_all").withStyle(ChatFormatting.GOLD);
                rows.add(new Row(all, Component.empty(), 0,
                        Component.literal("+1").withStyle(ChatFormatting.GREEN), 0, allCost, any,
                        List.of(all, costLine(allCost))));
                // Per-enchantment rows take ids from 1, since id 0 is the "all" row. Levels below
                // 255 can advance. For example, level 4 shows "› V" and costs 40, while level 255
                // shows the max label and is disabled.
                for (int i = 0; i < entries.size(); i++) {
                    DivineEnchanting.Entry entry = entries.get(i);
                    Holder<Enchantment> enchantment = entry.enchantment();
                    boolean can = entry.level() < 255;
                    Component right = can
                            ? Component.literal("› ").append(compact(entry.level() + 1)).withStyle(ChatFormatting.GREEN)
                            : Component.translatable("gui.divinity.divine_enchanting_table.max").withColor(MUTED);
                    List<Component> tooltip = can
                            ? List.of(Enchantment.getFullname(enchantment, entry.level()),
                            Component.translatable("gui.divinity.divine_enchanting_table.next",
                                            EnchantmentLevelFormatter.format(entry.level() + 1)).withStyle(ChatFormatting.GREEN),
                            costLine(40))
                            : List.of(Enchantment.getFullname(enchantment, entry.level()),
                            Component.translatable("gui.divinity.divine_enchanting_table.max").withColor(MUTED));
                    rows.add(new Row(name(enchantment), compact(entry.level()), levelColor(enchantment),
                            right, i + 1, 40, can, tooltip));
                }
            }
            case CREATE -> {
                // search is still null if rows() runs before init(), so an empty filter is used
                // then. Matching is case-insensitive and trimmed.
                String filter = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
                List<Holder.Reference<Enchantment>> all = this.menu.allEnchantments();
                // i counts over the full list even when rows are filtered out, so a filtered row
                // still sends its position in allEnchantments().
                for (int i = 0; i < all.size(); i++) {
                    Holder<Enchantment> enchantment = all.get(i);
                    Component description = enchantment.value().description();
                    // A row stays if the filter is found in the translated name or in the
                    // enchantment key.
                    if (!filter.isEmpty() && !description.getString().toLowerCase(Locale.ROOT).contains(filter)
                            && !DivineEnchanting.key(enchantment).contains(filter)) continue;
                    int max = DivineEnchanting.maxCreateLevel(enchantment);
                    // Right metric: no tier yet — the max level, in the compact numeral font.
                    rows.add(new Row(name(enchantment), Component.empty(), 0, compact(max).withColor(MUTED), i, 0, true,
                            List.of(name(enchantment), Component.translatable(
                                    "gui.divinity.divine_enchanting_table.max_level",
                                    EnchantmentLevelFormatter.format(max)).withStyle(ChatFormatting.GRAY))));
                }
            }
            // Extract rows appear only when canExtractFrom accepts the item. Each row's cost comes
            // from extractCost of its level and is coloured by affordability.
            case EXTRACT -> {
                if (!DivineEnchanting.canExtractFrom(item)) break;
                List<DivineEnchanting.Entry> entries = DivineEnchanting.extractable(item);
                for (int i = 0; i < entries.size(); i++) {
                    DivineEnchanting.Entry entry = entries.get(i);
                    Holder<Enchantment> enchantment = entry.enchantment();
                    int cost = DivineEnchanting.extractCost(entry.level());
                    rows.add(new Row(name(enchantment), compact(entry.level()), levelColor(enchantment),
                            price(cost), i, cost, true,
                            List.of(Enchantment.getFullname(enchantment, entry.level()), costLine(cost))));
                }
            }
            // Purify lists only curses. With index -1 they are never highlighted, hovered or
            // clicked, and the fixed 25 shown is display only.
            case PURIFY -> {
                for (DivineEnchanting.Entry entry : DivineEnchanting.enchantments(item)) {
                    Holder<Enchantment> enchantment = entry.enchantment();
                    if (!DivineEnchanting.isCurse(enchantment)) continue;
                    rows.add(new Row(name(enchantment), compact(entry.level()), levelColor(enchantment),
                            price(25), -1, 0, true, List.of(Enchantment.getFullname(enchantment, entry.level()))));
                }
            }
        }
        return rows;
    }

    /** An enchantment's display name: gradient for divine, red for curses, gray otherwise. */
    private static Component name(Holder<Enchantment> enchantment) {
        Component description = enchantment.value().description();
        if (DivineEnchanting.isDivine(enchantment)) {
            return DivineTextStyle.gradient(description.getString(), Style.EMPTY, 0.0);
        }
        return description.copy().withStyle(DivineEnchanting.isCurse(enchantment) ? ChatFormatting.RED : ChatFormatting.GRAY);
    }

    /** Colour of the optional plain-text level: gold for divine, red for curse, neutral gray otherwise. */
    private static int levelColor(Holder<Enchantment> enchantment) {
        // Divine wins over curse when an enchantment is both.
        return DivineEnchanting.isDivine(enchantment) ? 0xFFFFC94A
                : DivineEnchanting.isCurse(enchantment) ? 0xFFFF5555 : 0xFFAAAAAA;
    }

    /**
     * Compact level label in roman numerals; when the numeral is wider than {@link #ROMAN_NORMAL_MAX}
     * pixels it is drawn in {@link #ROMAN_FONT}.
     */
    private MutableComponent compact(int level) {
        String roman = EnchantmentLevelFormatter.format(level);
        MutableComponent text = Component.literal(roman);
        return this.font.width(roman) <= ROMAN_NORMAL_MAX ? text : text.withStyle(style -> style.withFont(ROMAN_FONT));
    }

    /**
     * Creative instant-build players can always afford a cost. Without a player everything counts
     * as unaffordable.
     */
    private boolean affordable(int levels) {
        return this.minecraft != null && this.minecraft.player != null
                && (this.minecraft.player.getAbilities().instabuild || this.minecraft.player.experienceLevel >= levels);
    }

    /** A bare level price, green when affordable, red when not. */
    private Component price(int levels) {
        // The same test as costLine. The colour is fixed when the row is built, and rows are
        // rebuilt each frame, so it tracks the player's level.
        return Component.literal(Integer.toString(levels)).withColor(affordable(levels) ? GREEN : RED);
    }

    /** A full "Cost: N levels" label, green/red by affordability, for tooltips. */
    private Component costLine(int levels) {
        return Component.translatable("gui.divinity.divine_enchanting_table.cost", levels)
                .withColor(affordable(levels) ? GREEN : RED);
    }

    // ---- Rendering ----------------------------------------------------------

    /** The Create search box sits above the list, so the list starts lower to make room. */
    private int listTop() {
        // 15 pixels is the search strip height (12) plus its 1-pixel rule and spacing.
        return this.menu.mode() == DivineEnchanting.Mode.CREATE ? LIST_TOP + 15 : LIST_TOP;
    }

    /**
     * Create also gives up 15 pixels at the bottom for the level stepper at LEVEL_Y.
     */
    private int listBottom() {
        return this.menu.mode() == DivineEnchanting.Mode.CREATE ? LIST_BOTTOM - 15 : LIST_BOTTOM;
    }

    /**
     * Whole rows only: 7 normally and (108 - 35) / 13 = 5 in Create. Never less than 1, so the
     * scroll clamp and knob maths always have a positive row count.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom() - listTop()) / ROW);
    }

    /**
     * Rows with index -1 never match, even if the menu's choice is -1.
     */
    private boolean selected(Row row) {
        return row.index() >= 0 && row.index() == this.menu.choice();
    }

    /**
     * Draw order matters: the background and slots come first, then orbs on top, then tooltips.
     * Slot, tab, row, preview and cost tooltips are checked in turn and several can draw in one
     * frame.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderOrbs(graphics, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        renderTabTooltip(graphics, mouseX, mouseY);
        Row hovered = rowAt(mouseX, mouseY);
        // Suppressed while an item is carried on the cursor.
        if (hovered != null && !hovered.tooltip().isEmpty() && this.menu.getCarried().isEmpty()) {
            graphics.renderComponentTooltip(this.font, hovered.tooltip(), mouseX, mouseY);
        }
        // While work is running no preview is shown, so neither the well nor its tooltip appears
        // mid-work.
        ItemStack preview = preview();
        if (!preview.isEmpty() && this.menu.getCarried().isEmpty()
                && inside(mouseX, mouseY, this.leftPos + 113 - 16, this.topPos + DivineEnchantingTableMenu.RESULT_Y, 16, 16)) {
            graphics.renderTooltip(this.font, preview, mouseX, mouseY);
        }
        // The "too poor" tooltip appears only when hovering an idle Initiate bar that has a
        // preview but fails canAfford, and it explains why the bar is greyed.
        if (this.menu.getCarried().isEmpty() && inside(mouseX, mouseY, this.leftPos + START_X, this.topPos + START_Y, START_W, START_H)
                && this.menu.workLeft() == 0 && !preview.isEmpty() && this.minecraft != null && this.minecraft.player != null
                && !this.menu.canAfford(this.minecraft.player)) {
            graphics.renderTooltip(this.font,
                    Component.translatable("gui.divinity.divine_enchanting_table.too_poor", this.menu.cost()).withColor(RED),
                    mouseX, mouseY);
        }
    }

    /**
     * Empty while workLeft is above zero, otherwise whatever the menu predicts the result will be.
     */
    private ItemStack preview() {
        return this.menu.workLeft() > 0 ? ItemStack.EMPTY : this.menu.expectedResult();
    }

    /**
     * Rebuilds rows() each frame, clamps scroll against the fresh row count, and draws the panel,
     * list, stepper, work area, gauge and finish flash in that order.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        graphics.blit(TEXTURE, x, y, 0, 0, this.imageWidth, this.imageHeight, TEX_W, TEX_H);

        DivineEnchanting.Mode mode = this.menu.mode();

        // Mode rail.
        for (int i = 0; i < DivineEnchanting.Mode.values().length; i++) {
            // Tabs are stacked TAB_STEP (27) pixels apart. TAB_ICONS needs one entry per Mode
            // constant, because it is indexed by the same loop.
            int tx = x + TABS_X, ty = y + TABS_Y + i * TAB_STEP;
            boolean on = mode.ordinal() == i;
            graphics.blit(TEXTURE, tx, ty, on ? TAB_DOWN_U : TAB_UP_U, TAB_V, TAB, TAB, TEX_W, TEX_H);
            graphics.renderItem(TAB_ICONS[i], tx + 4, ty + 4);
        }

        // Plain list panel: borderless, just the search-box rule in Create.
        List<Row> rows = rows();
        int top = listTop(), visible = visibleRows();
        // For example, 10 rows with 7 visible allow scroll 0 to 3. An empty or short list forces
        // 0.
        this.scroll = Mth.clamp(this.scroll, 0, Math.max(0, rows.size() - visible));
        if (mode == DivineEnchanting.Mode.CREATE) {
            // A dark 12-pixel band behind the search box, then a 1-pixel rule under it, both 6
            // pixels wider than the list so they reach the knob column.
            graphics.fill(x + LIST_X, y + SEARCH_Y, x + LIST_X + LIST_W + 6, y + SEARCH_Y + 12, 0xFF120A1F);
            graphics.fill(x + LIST_X, y + SEARCH_Y + 12, x + LIST_X + LIST_W + 6, y + SEARCH_Y + 13, 0xFF9B6B1F);
        }

        // Stops at the last row even when fewer rows than fit remain.
        for (int r = 0; r < visible && (this.scroll + r) < rows.size(); r++) {
            Row row = rows.get(this.scroll + r);
            int ry = y + top + r * ROW;
            // Only clickable rows react to hover. The selected sprite takes priority, and disabled
            // rows get no hover sprite.
            boolean hover = row.index() >= 0 && inside(mouseX, mouseY, x + LIST_X, ry, LIST_W, ROW);
            if (selected(row)) graphics.blit(TEXTURE, x + LIST_X, ry, ROW_SELECTED_U, ROW_SELECTED_V, LIST_W, ROW, TEX_W, TEX_H);
            else if (hover && row.enabled()) graphics.blit(TEXTURE, x + LIST_X, ry, ROW_HOVER_U, ROW_HOVER_V, LIST_W, ROW, TEX_W, TEX_H);

            // The name gets the width left over by the level and the right metric, and truncates
            // with an ellipsis; the level follows the name, the metric is right-aligned.
            int rightW = this.font.width(row.right());
            // A non-empty level is prefixed with a space so it reads "Name IV" right after the
            // clipped name.
            Component level = row.level().getString().isEmpty() ? Component.empty() : Component.literal(" ").append(row.level());
            int levelW = this.font.width(level);
            // The name budget is 132 - 9 - rightW - levelW. For example, a 10-pixel metric and a
            // 14-pixel level leave 99 pixels. The returned width positions the level text.
            int nameW = drawClipped(graphics, row.name(), x + LIST_X + 3, ry + 3, LIST_W - 9 - rightW - levelW,
                    row.enabled() ? TEXT : MUTED);
            if (levelW > 0) graphics.drawString(this.font, level, x + LIST_X + 3 + nameW, ry + 3, row.levelColor(), false);
            graphics.drawString(this.font, row.right(), x + LIST_X + LIST_W - 3 - rightW, ry + 3, TEXT, false);
        }
        // Scroll knob.
        if (rows.size() > visible) {
            // The track runs from top to 15 pixels (the knob height) above the bottom. Normally
            // that is 103 - 15 = 88, so with 10 rows, 7 visible and scroll 3 the knob sits at top
            // + round(88 * 3 / 3) = top + 88.
            int track = listBottom() - top - 15;
            int knob = top + Math.round((float) (track * this.scroll) / (rows.size() - visible));
            graphics.blit(TEXTURE, x + LIST_X + LIST_W + 1, y + knob, KNOB_U, KNOB_V, 5, 15, TEX_W, TEX_H);
        }

        if (rows.isEmpty()) {
            // With no rows, a mode-specific hint is wrapped to the list width in its place, at 10
            // pixels per line.
            Component hint = Component.translatable("gui.divinity.divine_enchanting_table.hint." + mode.name().toLowerCase(Locale.ROOT));
            List<FormattedCharSequence> lines = this.font.split(hint, LIST_W - 4);
            for (int i = 0; i < lines.size(); i++) {
                graphics.drawString(this.font, lines.get(i), x + LIST_X + 2, y + top + 6 + i * 10, MUTED, false);
            }
        }

        // Create: the level stepper.
        if (mode == DivineEnchanting.Mode.CREATE) {
            // The stepper is drawn only once an enchantment has been chosen in Create mode.
            Holder<Enchantment> chosen = this.menu.createChoice();
            if (chosen != null) {
                // These hit boxes must match the ones in mouseClicked, which tests the same
                // rectangles.
                boolean minus = inside(mouseX, mouseY, x + LIST_X, y + LEVEL_Y, 12, 12);
                boolean plus = inside(mouseX, mouseY, x + LIST_X + LIST_W - 6, y + LEVEL_Y, 12, 12);
                graphics.blit(TEXTURE, x + LIST_X, y + LEVEL_Y, minus ? BUTTON_HOVER_U : BUTTON_U, BUTTON_V, 12, 12, TEX_W, TEX_H);
                graphics.blit(TEXTURE, x + LIST_X + LIST_W - 6, y + LEVEL_Y, plus ? BUTTON_HOVER_U : BUTTON_U, BUTTON_V, 12, 12, TEX_W, TEX_H);
                graphics.drawCenteredString(this.font, "-", x + LIST_X + 6, y + LEVEL_Y + 2, GOLD);
                graphics.drawCenteredString(this.font, "+", x + LIST_X + LIST_W, y + LEVEL_Y + 2, GOLD);
                // Shows "current / max" as numerals using maxCreateLevel of the chosen
                // enchantment.
                Component level = Component.translatable("gui.divinity.divine_enchanting_table.level",
                        EnchantmentLevelFormatter.format(this.menu.level()),
                        EnchantmentLevelFormatter.format(DivineEnchanting.maxCreateLevel(chosen)));
                // The text sits centred between the two buttons.
                graphics.drawCenteredString(this.font, level,
                        x + LIST_X + (LIST_W + 6) / 2, y + LEVEL_Y + 2, TEXT);
            }
        }

        // The work area and gauge are drawn after the list so they overlay it.
        renderWork(graphics, x, y, mouseX, mouseY, partialTick);
        renderGauge(graphics, x, y, partialTick);

        // Finish flash: an expanding frame around the result once work completes.
        if (this.flash > 0) {
            // k falls from 1 to 0 over 12 ticks. At flash 12 the frame is 26 pixels with alpha
            // 220; at flash 6 it has grown 3 pixels per side to 32 pixels with alpha 110.
            float k = (this.flash - partialTick) / 12f;
            int grow = Math.round(6 * (1 - k));
            int alpha = Math.round(220 * k);
            int rx = x + 113 - 16 - 5 - grow, ry = y + DivineEnchantingTableMenu.RESULT_Y - 5 - grow, size = 26 + grow * 2;
            // The alpha is shifted into the top byte of an ARGB colour. k can dip slightly below 0
            // only if flash were 0, which the guard above excludes.
            int color = (alpha << 24) | 0xFFF0B8;
            // Four 1-pixel fills draw a hollow square frame around the well: top, bottom, left and
            // right.
            graphics.fill(rx, ry, rx + size, ry + 1, color);
            graphics.fill(rx, ry + size - 1, rx + size, ry + size, color);
            graphics.fill(rx, ry, rx + 1, ry + size, color);
            graphics.fill(rx + size - 1, ry, rx + size, ry + size, color);
        }
    }

    /** The item well + the centred Initiate bar (which fills like a progress bar while working). */
    private void renderWork(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, float partialTick) {
        // The well is placed by the menu's RESULT_X/RESULT_Y so the preview lines up with the
        // result slot.
        int rx = x + DivineEnchantingTableMenu.RESULT_X, ry = y + DivineEnchantingTableMenu.RESULT_Y;
        int left = this.menu.workLeft();
        ItemStack preview = preview();
        if (!preview.isEmpty()) {
            graphics.renderItem(preview, rx, ry);
            graphics.renderItemDecorations(this.font, preview, rx, ry);
        } else if (left > 0) {
            // A ring of dots that light up as the work progresses.
            float done = 1f - (left - partialTick) / 64f;
            // The ring turns a quarter radian per tick, interpolated with partialTick.
            float spin = (this.ticks + partialTick) * 0.25f;
            for (int k = 0; k < 8; k++) {
                double a = spin + k * Math.PI / 4;
                // Dots sit on a 6-pixel radius around the well's centre, 45 degrees apart.
                int px = rx + 8 + (int) Math.round(Math.cos(a) * 6), py = ry + 8 + (int) Math.round(Math.sin(a) * 6);
                boolean lit = k < Math.round(done * 8);
                graphics.fill(px - 1, py - 1, px + 1, py + 1, lit ? 0xFFFFE9A8 : 0x669E8FC8);
            }
        }

        // Initiate bar: button + a filling interior while working.
        boolean can = this.minecraft != null && this.minecraft.player != null && this.menu.canStart(this.minecraft.player);
        boolean hover = inside(mouseX, mouseY, x + START_X, y + START_Y, START_W, START_H);
        // While working, the normal sprite is used regardless of hover or availability, and the
        // fill shows progress instead.
        int v = left > 0 ? START_V : (!can ? START_OFF_V : hover ? START_HOVER_V : START_V);
        graphics.blit(TEXTURE, x + START_X, y + START_Y, START_U, v, START_W, START_H, TEX_W, TEX_H);
        Component label;
        int color;
        if (left > 0) {
            // Clamped here, unlike the ring, so the fill never exceeds the 78-pixel interior. For
            // example, 16 ticks left gives done 0.75 and a fill of 59 pixels.
            float done = Mth.clamp(1f - (left - partialTick) / 64f, 0f, 1f);
            int fill = Math.round((START_W - 2) * done);
            if (fill > 0) {
                RenderSystem.enableBlend();
                // Blending is enabled just for this strip so any transparency in the fill sprite
                // is respected, then disabled again.
                graphics.blit(TEXTURE, x + START_X + 1, y + START_Y + 1, START_U + 1f, (float) (START_FILL_V + 1), fill, START_H - 2, TEX_W, TEX_H);
                RenderSystem.disableBlend();
            }
            label = Component.translatable("gui.divinity.divine_enchanting_table.working");
            color = GOLD;
        } else {
            // The idle label depends on the mode, keyed by its lower-cased name.
            label = Component.translatable("gui.divinity.divine_enchanting_table.start." + this.menu.mode().name().toLowerCase(Locale.ROOT));
            color = can ? (hover ? 0xFFFFFFFF : GOLD) : MUTED;
        }
        graphics.drawCenteredString(this.font, label, x + START_X + START_W / 2, y + START_Y + 4, color);
    }

    /** Level readout plus a bar that visibly drains while levels spill out as orbs. */
    private void renderGauge(GuiGraphics graphics, int x, int y, float partialTick) {
        // Nothing is drawn without a player, because the number, fill and affordability all read
        // from it.
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        // While draining, fill counts DOWNWARD: it empties as the level falls.
        float progress = this.draining
                ? this.shownLevel - (float) Math.floor(this.shownLevel)
                : this.minecraft.player.experienceProgress;
        int fill = Math.round(GAUGE_W * Mth.clamp(progress, 0f, 1f));
        if (fill > 0) {
            graphics.blit(TEXTURE, x + GAUGE_X, y + GAUGE_Y, GAUGE_FILL_U, GAUGE_FILL_V, fill, 5, TEX_W, TEX_H);
        }
        // The smoothed level readout: ticks down alongside the spilling orbs.
        int shown = Math.round(this.shownLevel < 0 ? this.minecraft.player.experienceLevel : this.shownLevel);
        String number = Integer.toString(shown);
        int nx = x + GAUGE_X + (GAUGE_W - this.font.width(number)) / 2;
        int ny = y + GAUGE_Y - 11;
        // An outlined number stays legible over any background.
        graphics.drawString(this.font, number, nx + 1, ny, 0xFF000000, false);
        graphics.drawString(this.font, number, nx - 1, ny, 0xFF000000, false);
        graphics.drawString(this.font, number, nx, ny + 1, 0xFF000000, false);
        graphics.drawString(this.font, number, nx, ny - 1, 0xFF000000, false);
        graphics.drawString(this.font, number, nx, ny, this.draining ? 0xFFDFFFB0 : GREEN, false);
        // "Cost: N" per the recipe, green while affordable and red underfunded.
        int cost = this.menu.cost();
        Component line = cost > 0
                ? Component.translatable("gui.divinity.divine_enchanting_table.cost", cost)
                : Component.translatable("gui.divinity.divine_enchanting_table.no_work");
        // Muted when there is nothing to do, otherwise green or red by the menu's affordability
        // check.
        int color = cost <= 0 ? MUTED : this.menu.canAfford(this.minecraft.player) ? GREEN : RED;
        graphics.drawCenteredString(this.font, line, x + GAUGE_X + GAUGE_W / 2, y + GAUGE_Y + 8, color);
    }

    /**
     * Coordinates here are relative to the window. The mode name is right-aligned 8 pixels from
     * the right edge on the title line.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, GOLD, false);
        Component mode = Component.translatable("gui.divinity.divine_enchanting_table.mode." + this.menu.mode().name().toLowerCase(Locale.ROOT));
        graphics.drawString(this.font, mode, this.imageWidth - 8 - this.font.width(mode), this.titleLabelY, MUTED, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, MUTED, false);
    }

    /** Draws {@code text} clipped to {@code width}, adding an ellipsis; returns the drawn width. */
    private int drawClipped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        if (this.font.width(text) <= width) {
            graphics.drawString(this.font, text, x, y, color, false);
            return this.font.width(text);
        }
        // substrByWidth keeps styling, so gradient names stay coloured up to the cut.
        FormattedText cut = FormattedText.composite(this.font.substrByWidth(text, Math.max(0, width - this.font.width("…"))), Component.literal("…"));
        // getVisualOrder turns the composite text into something drawString can render, with
        // bidirectional ordering applied.
        graphics.drawString(this.font, Language.getInstance().getVisualOrder(cut), x, y, color, false);
        return this.font.width(cut);
    }

    // ---- Interaction --------------------------------------------------------

    private Row rowAt(double mouseX, double mouseY) {
        // Only the visible row band counts. Outside it null is returned, and no tooltip appears.
        if (!inside(mouseX, mouseY, this.leftPos + LIST_X, this.topPos + listTop(), LIST_W, visibleRows() * ROW)) {
            return null;
        }
        List<Row> rows = rows();
        // The division is done in double. A mouse 30 pixels below the list top gives floor(30 /
        // 13) = 2, the third visible row.
        int r = (int) Math.floor((mouseY - this.topPos - listTop()) / ROW);
        return r >= 0 && r < visibleRows() && this.scroll + r < rows.size() ? rows.get(this.scroll + r) : null;
    }

    /**
     * Shows the mode name in gold and its description wrapped at 180 pixels for whichever tab is
     * under the cursor.
     */
    private void renderTabTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int i = 0; i < DivineEnchanting.Mode.values().length; i++) {
            if (!inside(mouseX, mouseY, this.leftPos + TABS_X, this.topPos + TABS_Y + i * TAB_STEP, TAB, TAB)) continue;
            String key = DivineEnchanting.Mode.values()[i].name().toLowerCase(Locale.ROOT);
            List<FormattedCharSequence> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.divinity.divine_enchanting_table.mode." + key).withStyle(ChatFormatting.GOLD).getVisualOrderText());
            lines.addAll(this.font.split(Component.translatable("gui.divinity.divine_enchanting_table.desc." + key).withStyle(ChatFormatting.GRAY), 180));
            graphics.renderTooltip(this.font, lines, mouseX, mouseY);
        }
    }

    /**
     * Runs once per client tick. Besides timers, it makes the gauge chase the player's real level,
     * detects work completion and reacts to mode changes made through the menu.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        this.ticks++;
        if (this.flash > 0) this.flash--;
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        // CHASE the player's real XP: the gauge always approaches the true level, and levels
        // don't pop away — they spill out as orbs that fly into the well.
        int target = this.minecraft.player.experienceLevel;
        // The first tick adopts the real level, so opening the screen never triggers a drain.
        if (this.shownLevel < 0) this.shownLevel = target;
        if (target < this.shownLevel - 0.01f) {
            // A fresh cost only spills NEW orbs; chasing a standing deficit must not re-spawn them,
            // or a single cost would fill the whole screen with orbs.
            if (!this.draining) startDrain(this.shownLevel - target);
            this.draining = true;
            // Eases out: steady roll that slows as it nears its new value.
            float step = Math.max(1f, (this.shownLevel - target) * 0.16f);
            this.shownLevel = Math.max(target, this.shownLevel - step);
            if (this.ticks % 2 == 0) {
                // Every other tick a pickup sound plays. The pitch rises with the remaining gap,
                // from 0.6 with no gap up to 1.4 at a gap of 60 or more.
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP,
                        0.6f + 0.8f * Mth.clamp((this.shownLevel - target) / 60f, 0f, 1f), 0.18f));
            }
        } else {
            // A rising or equal level snaps immediately and ends any drain, so the next drop
            // spawns fresh orbs.
            this.draining = false;
            // Otherwise follow the real value directly.
            this.shownLevel = target;
        }
        // The extra tick lets the final frame render the orb at u = 1 before it is removed.
        this.orbs.removeIf(orb -> this.ticks - orb.start() > orb.flight() + 1f);
        int work = this.menu.workLeft();
        // Work that counted down to 0 since the last tick triggers the 12-tick flash and a chime.
        // Opening with workLeft already 0 does not, because lastWork starts at 0.
        if (this.lastWork > 0 && work == 0) {
            this.flash = 12;
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.7f));
        }
        this.lastWork = work;
        // A mode change from any source resets scroll and hides and unfocuses the search box
        // outside Create, so typing no longer goes into a hidden box.
        if (this.lastMode != this.menu.mode()) {
            this.lastMode = this.menu.mode();
            this.scroll = 0;
            this.search.visible = this.lastMode == DivineEnchanting.Mode.CREATE;
            if (!this.search.visible) this.search.setFocused(false);
        }
    }

    /**
     * Spawns about one orb per 4 levels lost, between 6 and 28. For example, 30 levels gives
     * round(7.5) = 8 orbs, and 10 levels gives 3, raised to 6. Start times are staggered by 0.7
     * ticks and flights last 9 to 12 ticks.
     */
    private void startDrain(float levels) {
        int count = Mth.clamp(Math.round(levels / 4f), 6, 28);
        // Endpoints are window-relative pixels. renderOrbs adds leftPos/topPos when drawing.
        float fromX = 80, fromY = 98, toX = 105, toY = 47;
        for (int i = 0; i < count; i++) {
            float bend = (float) Math.sin(i * 2.399) * 14;
            // Bigger drains use bigger orb sprites.
            int icon = levels >= 60 ? 9 + i % 2 : levels >= 20 ? 6 + i % 3 : 3 + i % 3;
            // The start x is fanned out by (i % 5 - 2) * 4, that is -8 to +8 pixels, so orbs don't
            // overlap at launch.
            this.orbs.add(new Orb(this.ticks + i * 0.7f, 9f + (i % 4), fromX + (i % 5 - 2) * 4f, fromY, toX, toY, bend, icon));
        }
    }

    /**
     * Draws each orb in flight on a quadratic curve. u is the elapsed fraction of its flight, and
     * orbs not yet launched or already landed are skipped.
     */
    private void renderOrbs(GuiGraphics graphics, float partialTick) {
        if (this.orbs.isEmpty()) return;
        float now = this.ticks + partialTick;
        RenderSystem.enableBlend();
        graphics.pose().pushPose();
        // Above the items in the well.
        graphics.pose().translate(0, 0, 300);
        for (Orb orb : this.orbs) {
            float u = (now - orb.start()) / orb.flight();
            if (u < 0 || u > 1) continue;
            // Smoothstep along a quadratic curve that arcs overhead from the gauge into the well.
            float e = u * u * (3 - 2 * u);
            float cx = (orb.fromX() + orb.toX()) / 2f + orb.bend();
            // The control point is 22 pixels above the higher endpoint and shifted sideways by
            // bend, so each orb arcs upward along its own path.
            float cy = Math.min(orb.fromY(), orb.toY()) - 22f;
            float inv = 1 - e;
            float px = inv * inv * orb.fromX() + 2 * inv * e * cx + e * e * orb.toX();
            float py = inv * inv * orb.fromY() + 2 * inv * e * cy + e * e * orb.toY();
            // Red and blue pulse over full green with a per-orb phase; the size swells mid-flight.
            float shift = (now + orb.icon() * 3f) / 2f;
            float r = (Mth.sin(shift) + 1f) * 0.5f;
            float b = (Mth.sin(shift + 4.1887903f) + 1f) * 0.1f;
            // Size grows from 8 pixels at launch to 12 at mid-flight and back to 8 on arrival.
            int size = Math.round(8 + 4 * Mth.sin((float) Math.PI * u));
            graphics.setColor(r, 1f, b, 0.9f);
            // The cell is picked as column icon % 4 and row icon / 4. For example, icon 6 reads u
            // 32, v 16, scaled to size.
            graphics.blit(ORB, Math.round(this.leftPos + px - size / 2f), Math.round(this.topPos + py - size / 2f),
                    size, size, (orb.icon() % 4) * 16, (orb.icon() / 4) * 16, 16, 16, 64, 64);
        }
        // The shader colour is global, so it must be reset to white before other drawing, and the
        // pose pop must match the push above.
        graphics.setColor(1, 1, 1, 1);
        graphics.pose().popPose();
        RenderSystem.disableBlend();
    }

    /**
     * clickMenuButton runs on the local menu first, and only ids it accepts are sent to the server
     * with handleInventoryButtonClick. Both sides then apply the same id.
     */
    private void send(int id) {
        if (this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null) {
            if (this.menu.clickMenuButton(this.minecraft.player, id)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
            }
        }
    }

    /**
     * Left clicks are checked in order: tabs, list rows, Initiate, then the Create stepper. Each
     * hit consumes the click, and anything else falls through to slot handling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (int i = 0; i < DivineEnchanting.Mode.values().length; i++) {
                if (inside(mouseX, mouseY, this.leftPos + TABS_X, this.topPos + TABS_Y + i * TAB_STEP, TAB, TAB)) {
                    // Clicking the current tab consumes the click but sends nothing. A real switch
                    // sends the ordinal as the message id and clears the search text.
                    if (this.menu.mode().ordinal() != i) {
                        send(i);
                        this.search.setValue("");
                        click();
                    }
                    return true;
                }
            }
            List<Row> rows = rows();
            int top = listTop();
            for (int r = 0; r < visibleRows() && (this.scroll + r) < rows.size(); r++) {
                Row row = rows.get(this.scroll + r);
                // Hit-testing walks the same rows and geometry as renderBg, so the row clicked is
                // the row drawn there. Disabled rows and rows with index -1 are ignored.
                if (row.index() >= 0 && row.enabled() && inside(mouseX, mouseY, this.leftPos + LIST_X, this.topPos + top + r * ROW, LIST_W, ROW)) {
                    send(1000 + row.index());
                    click();
                    return true;
                }
            }
            // The bar consumes clicks even when it can't start, so they never reach slots beneath
            // it.
            if (inside(mouseX, mouseY, this.leftPos + START_X, this.topPos + START_Y, START_W, START_H)) {
                if (this.minecraft != null && this.minecraft.player != null && this.menu.canStart(this.minecraft.player)) {
                    send(50);
                    if (this.minecraft != null) this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ENCHANTMENT_TABLE_USE, 1.3f, 0.5f));
                }
                return true;
            }
            if (this.menu.mode() == DivineEnchanting.Mode.CREATE && this.menu.createChoice() != null) {
                int max = DivineEnchanting.maxCreateLevel(this.menu.createChoice());
                // Levels are sent as 100 + the new level. Minus needs a level above 1 and plus
                // needs one below maxCreateLevel, so the range stays 1..max. For example, from
                // level 3, minus sends 102.
                if (inside(mouseX, mouseY, this.leftPos + LIST_X, this.topPos + LEVEL_Y, 12, 12) && this.menu.level() > 1) {
                    send(100 + this.menu.level() - 1);
                    click();
                    return true;
                }
                if (inside(mouseX, mouseY, this.leftPos + LIST_X + LIST_W - 6, this.topPos + LEVEL_Y, 12, 12) && this.menu.level() < max) {
                    send(100 + this.menu.level() + 1);
                    click();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void click() {
        if (this.minecraft != null) this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_HIT, 1.4f, 0.6f));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The scroll area is measured from LIST_TOP in every mode and is 8 pixels wider to include
        // the knob column. Positive scrollY (wheel up) moves toward the top, and the upper limit
        // is applied by renderBg's clamp.
        if (inside(mouseX, mouseY, this.leftPos + LIST_X, this.topPos + LIST_TOP, LIST_W + 8, LIST_BOTTOM - LIST_TOP)) {
            this.scroll = Math.max(0, this.scroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes, even while the search box has focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.onClose();
            return true;
        }
        // While the box is focused, keys stay in it instead of reaching the container screen's own
        // key handling.
        if (this.search.visible && this.search.isFocused()) {
            return this.search.keyPressed(keyCode, scanCode, modifiers) || this.search.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
