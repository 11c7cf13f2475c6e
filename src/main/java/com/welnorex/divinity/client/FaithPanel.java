package com.welnorex.divinity.client;

import com.welnorex.divinity.faith.FaithLevel;

import net.minecraft.network.chat.Component;

/**
 * The faith read-out drawn beside a target: its name with its standing and
 * faith value, a faith bar, and an optional second line naming another patron's
 * standing and/or a cloaked note.
 *
 * <p>Client-side only. {@link #width} and {@link #height} give the layout that
 * {@link #draw} paints.
 */
public final class FaithPanel {

    static final int PAD = 3;
    /** Translucent dark background. */
    static final int BACK = 0xB0 << 24 | 0x101018;

    private FaithPanel() {}

    /** Line 1: name with standing and faith value, or the priest / unknown form. */
    static Component main(Component name, ClientFaith.View view) {
        // A null view reads the same as an unknown one.
        if (view == null || !view.known()) {
            return Component.translatable("divinity.faith.panel.line_unknown", name);
        }
        if (view.priest()) {
            return Component.translatable("divinity.faith.panel.line_priest", name);
        }
        FaithLevel level = FaithLevel.of(view.faith());
        return Component.translatable("divinity.faith.panel.line",
                name, Component.translatable(level.key()), view.faith());
    }

    /**
     * The optional line two: the other patron's standing, the cloaked note, or
     * both. Null when neither applies.
     */
    static Component note(ClientFaith.View view, boolean cloaked) {
        Component patron = null;
        // An empty other() means there is no second patron.
        if (view != null && !view.other().isEmpty()) {
            FaithLevel level = FaithLevel.of(view.otherFaith());
            patron = Component.translatable("divinity.faith.panel.other",
                    view.other(), Component.translatable(level.key()));
        }
        if (cloaked) {
            Component hidden = Component.translatable("divinity.faith.panel.cloaked_short");
            // When both apply, they are joined into one line.
            return patron == null ? hidden
                    : Component.translatable("divinity.faith.panel.both", patron, hidden);
        }
        return patron;
    }

    /** Pixel width: wide enough for every line, plus the icon and margins. */
    public static int width(FaithCanvas canvas, Component name, ClientFaith.View view, boolean cloaked) {
        // The 12 is the 10-pixel icon plus a 2-pixel gap. Line two uses 10, for its 8-pixel icon
        // plus the gap.
        int w = 12 + canvas.width(main(name, view)) + 2 * PAD;
        Component note = note(view, cloaked);
        if (note != null) {
            w = Math.max(w, 10 + canvas.width(note) + 2 * PAD);
        }
        return w;
    }

    /** Pixel height: one row with its bar, plus a second row when there is a note. */
    public static int height(ClientFaith.View view, boolean cloaked) {
        // With PAD 3, this gives 18 pixels for one row and 28 with a note, which matches the row
        // offsets in draw.
        return 16 + (note(view, cloaked) != null ? 10 : 0) + PAD - 1;
    }

    /**
     * Paints the panel with its top-left corner at ({@code x}, {@code y}). The
     * frame wears the target's stance colour when known and not indifferent,
     * a neutral colour otherwise.
     */
    public static void draw(FaithCanvas canvas, int x, int y, Component name,
                            ClientFaith.View view, boolean cloaked) {
        int w = width(canvas, name, view, cloaked);
        int h = height(view, cloaked);
        boolean known = view != null && view.known();
        FaithLevel level = known ? FaithLevel.of(view.faith()) : FaithLevel.INDIFFERENT;
        // The stance colour keeps the level's RGB but swaps in 0x90 alpha.
        int edge = known && level != FaithLevel.INDIFFERENT
                ? (0x90 << 24) | (level.argb & 0xFFFFFF)   // the stance colour, translucent
                : 0x70807888;                              // neutral

        canvas.fill(x, y, x + w, y + h, BACK);
        canvas.frame(x, y, x + w, y + h, edge);

        // Line 1: level icon and main text, then the faith bar below it.
        int row = y + PAD;
        // The icon sits one pixel above the text row.
        canvas.icon(level, x + PAD, row - 1, 10, 1.0f);
        canvas.text(main(name, view), x + PAD + 12, row, known ? level.argb : 0xFFB8B0C0, true);
        row += 10;
        // Unknown targets get no bar, but line two still starts at the same offset.
        if (known) {
            thin(canvas, x + PAD, row, x + w - PAD, view.faith());
        }

        // Line 2: the other patron's icon and the note.
        row += PAD + 1;
        Component note = note(view, cloaked);
        if (note != null) {
            // A cloaked-only note has no icon, yet its text keeps the 10-pixel indent.
            if (view != null && !view.other().isEmpty()) {
                canvas.icon(FaithLevel.of(view.otherFaith()), x + PAD, row, 8, 0.9f);
            }
            canvas.text(note, x + PAD + 10, row, 0xFFA09AAA, false);
        }
    }

    /**
     * A two-pixel faith bar from {@code x0} to {@code x1}: filled from the
     * centre toward the side of the sign, in proportion to faith clamped to
     * -100..100, with a tick marking the centre.
     */
    static void thin(FaithCanvas canvas, int x0, int y, int x1, int faith) {
        int mid = (x0 + x1) / 2;
        canvas.fill(x0, y, x1, y + 2, 0xFF2A2630);
        // Faith is clamped to -100..100. For example, x0 = 0 and x1 = 100 give mid 50; faith 40
        // lands at 70, and faith -150 lands at 0.
        int at = mid + Math.round((x1 - mid) * Math.max(-100, Math.min(100, faith)) / 100.0F);
        int colour = FaithLevel.of(faith).argb;
        // Zero faith fills nothing and leaves only the centre tick.
        if (at > mid) {
            canvas.fill(mid, y, at, y + 2, colour);
        } else if (at < mid) {
            canvas.fill(at, y, mid, y + 2, colour);
        }
        // The tick is one pixel wide and stands one pixel above and below the bar.
        canvas.fill(mid, y - 1, mid + 1, y + 3, 0xFF8A8494);
    }
}
