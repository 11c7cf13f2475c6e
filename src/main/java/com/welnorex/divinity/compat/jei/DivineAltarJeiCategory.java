/*
 * Builds the JEI page for one altar ritual in two passes. setRecipe places the offering, heart and
 * output slots once, and draw repaints the animated backdrop each frame from JeiFx.time(). Both
 * passes go through slots(), so offering n and mote n share a pillar, and both read the PILLARS
 * and RUNES tables. Offerings past the pillar count and results past the fourth are left off the
 * page. A ritual with no result stacks shows its notes by hovering the output ring instead of on
 * slot tooltips.
 */
package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.ritual.altar.AltarRitual;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Divine-altar ritual page (minor 4-pillar, major 8-pillar): the offerings stand on pillars in a
 * ring around the central heart slot, a rune ring glows behind them, motes drift from each pillar
 * toward the centre, and the output ring shows the result or an ambient effect.
 */
public final class DivineAltarJeiCategory implements IRecipeCategory<DivineAltarJeiRecipe> {
    private static final ResourceLocation MINOR = JeiFx.tex("divine_altar_minor");
    private static final ResourceLocation MAJOR = JeiFx.tex("divine_altar_major");
    private static final ResourceLocation SIGIL_MINOR = JeiFx.tex("divine_altar_sigil_minor");
    private static final ResourceLocation SIGIL_MAJOR = JeiFx.tex("divine_altar_sigil_major");

    private static final int WIDTH = 176;
    private static final int HEIGHT = 138;

    /**
     * Centre of the heart slot and of both rings; the heart slot corner at 48,76 is this point
     * minus 8 on each axis.
     */
    private static final int CX = 56;
    private static final int CY = 84;
    /**
     * Pillar centres clockwise from the top: index 0 is top, 2 right, 4 bottom and 6 left, each 38
     * px out, with the odd indices on the diagonals (27, 27).
     */
    private static final int[][] PILLARS = {
            {56, 46}, {83, 57}, {94, 84}, {83, 111},
            {56, 122}, {29, 111}, {18, 84}, {29, 57}};
    /**
     * 24 rune points clockwise from the right, about 44 px from the centre; at six runes per
     * second the head loops every 4 s.
     */
    private static final int[][] RUNES = {
            {100, 84}, {99, 95}, {94, 106}, {87, 115}, {78, 122}, {67, 127},
            {56, 128}, {45, 127}, {34, 122}, {25, 115}, {18, 106}, {13, 95},
            {12, 84}, {13, 73}, {18, 62}, {25, 53}, {34, 46}, {45, 41},
            {56, 40}, {67, 41}, {78, 46}, {87, 53}, {94, 62}, {99, 73}};

    private static final int OUT_X = 153;
    private static final int OUT_Y = 84;
    private static final int ARROW_X = 107;
    private static final int ARROW_Y = 79;

    private final IDrawable background;
    private final IDrawable icon;

    public DivineAltarJeiCategory(IGuiHelper guiHelper) {
        this.background = guiHelper.createBlankDrawable(WIDTH, HEIGHT);
        this.icon = guiHelper.createDrawableItemLike(ModItems.DIVINE_ALTAR.get());
    }

    @Override
    public RecipeType<DivineAltarJeiRecipe> getRecipeType() {
        return DivinityJeiPlugin.DIVINE_ALTAR_RITUAL_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.divinity.divine_altar");
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    /** Minor rituals occupy the cardinal pillars; major rituals use all eight. */
    private static int[] slots(DivineAltarJeiRecipe recipe) {
        return recipe.ritual().isMajor() ? new int[] {0, 1, 2, 3, 4, 5, 6, 7} : new int[] {0, 2, 4, 6};
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, DivineAltarJeiRecipe recipe, IFocusGroup focuses) {
        List<List<ItemStack>> offerings = recipe.offerings();
        List<Integer> counts = recipe.counts();
        int[] slots = slots(recipe);
        // Stops at whichever list runs out first, so a minor ritual's fifth offering gets no slot;
        // the minus 8 centres a 16 px slot on the pillar point.
        for (int i = 0; i < offerings.size() && i < slots.length; i++) {
            int count = counts.get(i);
            int[] at = PILLARS[slots[i]];
            var input = builder.addInputSlot(at[0] - 8, at[1] - 8).addItemStacks(offerings.get(i));
            // Stacks above 99 were shown as 1, so the real count is drawn as an overlay; at 99 or
            // below the stack size shows it.
            if (count > 99) {
                input.setOverlay(JeiFx.count(count), 0, 0);
            }
        }

        if (!recipe.heart().isEmpty()) { // the heart sits in the central slot
            var heart = builder.addInputSlot(48, 76).addItemStacks(recipe.heart());
            if (recipe.ritual().keepHeart()) {
                heart.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable(
                        "gui.divinity.divine_altar.keeps_heart").withStyle(net.minecraft.ChatFormatting.GOLD)));
            }
        }

        List<ItemStack> results = recipe.results();
        List<Component> notes = recipe.notes();
        for (int i = 0; i < results.size() && i < 4; i++) {
            // The first result is centred on the output ring at 145,76; results two to four sit in
            // a row at y 103 with x 127, 145 and 163.
            int x = i == 0 ? OUT_X - 8 : 127 + (i - 1) * 18;
            int y = i == 0 ? OUT_Y - 8 : 103;
            var out = builder.addOutputSlot(x, y).addItemStack(results.get(i));
            if (i > 0) {
                out.setStandardSlotBackground(); // extra results get a framed slot
            }
            if (!notes.isEmpty()) { // result tooltips carry the ritual's notes
                out.addRichTooltipCallback((view, tooltip) -> notes.forEach(
                        line -> tooltip.add(line.copy().withStyle(net.minecraft.ChatFormatting.GRAY))));
            }
        }
    }

    @Override
    public void draw(DivineAltarJeiRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics g,
            double mouseX, double mouseY) {
        double t = JeiFx.time();
        AltarRitual ritual = recipe.ritual();
        int col = ritual.color() & 0xFFFFFF;
        boolean major = ritual.isMajor();
        int[] slots = slots(recipe);

        JeiFx.background(g, major ? MAJOR : MINOR, WIDTH, HEIGHT);

        // 1. The sigil glows and breathes under the slots.
        float alpha = (float) (0.55 + 0.30 * (0.5 + 0.5 * Math.sin(t * 2.0)));
        // The sine term swings the sigil alpha between 0.55 and 0.85 over about 3.1 s.
        JeiFx.blit(g, major ? SIGIL_MAJOR : SIGIL_MINOR, 0, 0, 0, 0,
                WIDTH, HEIGHT, WIDTH, HEIGHT, col, alpha);

        // 2. Rune ring: a moving head with a comet tail; runes under used pillars are skipped.
        double head = (t * 6.0) % RUNES.length;
        int runeCol = JeiFx.lighten(col, 0.30);
        for (int k = 0; k < RUNES.length; k++) {
            if (covered(RUNES[k], slots)) {
                continue;
            }
            // Wrapped distance of rune k behind the head. With head 5.5, rune 3 is 2.5 behind and
            // gets alpha 148, while rune 7 is 22.5 behind and drops to the 0.18 floor, alpha 45,
            // so only the runes trailing the head form the tail.
            double dist = ((head - k) % RUNES.length + RUNES.length) % RUNES.length;
            int a = (int) (255 * Math.max(0.18, 1.0 - dist / 6.0));
            JeiFx.px(g, RUNES[k][0], RUNES[k][1], runeCol, a);
            if (dist < 1.0) {
                JeiFx.spark(g, RUNES[k][0], RUNES[k][1], JeiFx.lighten(col, 0.60), 1.0f);
            }
        }

        // 3. Motes drift from each offering to the heart, staggered per pillar.
        int mote = 0xFF000000 | JeiFx.lighten(col, 0.55);
        for (int n = 0; n < recipe.offerings().size() && n < slots.length; n++) {
            int[] p = PILLARS[slots[n]];
            double dx = CX - p[0];
            double dy = CY - p[1];
            double len = Math.hypot(dx, dy);
            // Each mote loops every 1.8 s, and pillar n is offset by an eighth of a cycle.
            double ph = (t / 1.8 + n * 0.125) % 1.0;
            // f runs from 14/len to (len-16)/len; for the top pillar, len 38, the mote moves from
            // y 60 to y 68.
            double f = (14.0 + ph * (len - 30.0)) / len; // clear both the pillar and the heart
            int x = (int) Math.round(p[0] + dx * f);
            int y = (int) Math.round(p[1] + dy * f);
            g.fill(x, y, x + 2, y + 2, mote);
        }

        // 4. Pulsing rings over the heart and around the output.
        int mouthAlpha = (int) (110 + 90 * Math.sin(t * Math.PI));
        // Heart ring alpha runs from 20 to 200 over 2 s; the output ring uses half of a 20 to 220
        // swing, so 10 to 110, shifted in phase.
        JeiFx.circle(g, CX, CY, 12, col, mouthAlpha, 0);
        int burst = (int) (120 + 100 * Math.sin(t * Math.PI + 1.3));
        JeiFx.circle(g, OUT_X, OUT_Y, 16, col, burst / 2, 2);

        // Progress arrow, looping over a quarter of the cast time (clamped to 1.5-5 s).
        double cast = recipe.durationSeconds();
        // Example: a 12 s cast loops the arrow every 3 s, a 4 s cast is raised to 1.5 s and a 40 s
        // cast is cut to 5 s.
        double period = Math.max(1.5, Math.min(5.0, cast / 4.0));
        JeiFx.arrow(g, ARROW_X, ARROW_Y, (t % period) / period, col);

        effect(g, ritual, col, t);
        JeiFx.title(g, recipe.displayName(), WIDTH, col);
    }

    private static boolean covered(int[] rune, int[] slots) {
        for (int i : slots) {
            int dx = rune[0] - PILLARS[i][0];
            int dy = rune[1] - PILLARS[i][1];
            // Example: rune 56,40 against the top pillar gives 36 and rune 67,41 gives 146, so
            // both are hidden, while 78,46 gives 484 and stays.
            if (dx * dx + dy * dy <= 179) { // within ~13.4 px of a used pillar
                return true;
            }
        }
        return false;
    }

    private static void effect(GuiGraphics g, AltarRitual ritual, int col, double t) {
        // Outcomes that deposit a stack already show their creation; the rest get environment FX.
        if (!ritual.outcome().resultStacks().isEmpty()) {
            return;
        }
        // abyss_gate is the only type drawn as darkness; any other outcome without stacks gets
        // light.
        if ("abyss_gate".equals(ritual.outcome().type())) {
            JeiFx.darkness(g, OUT_X, OUT_Y, col, t);
        } else {
            JeiFx.light(g, OUT_X, OUT_Y, col, t);
        }
    }

    @Override
    public List<Component> getTooltipStrings(DivineAltarJeiRecipe recipe, IRecipeSlotsView recipeSlotsView,
            double mouseX, double mouseY) {
        // Only rituals without results use this 26 px hover box around the output ring, since
        // results already carry the notes on their slot tooltips.
        if (recipe.results().isEmpty() && JeiFx.over(mouseX, mouseY, OUT_X - 13, OUT_Y - 13, 26, 26)) {
            List<Component> lines = new ArrayList<>();
            recipe.notes().forEach(line -> lines.add(line.copy().withStyle(net.minecraft.ChatFormatting.GRAY)));
            return lines;
        }
        return List.of();
    }

    @Override
    public ResourceLocation getRegistryName(DivineAltarJeiRecipe recipe) {
        return recipe.id();
    }
}
