package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.registry.ModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A recipe as a sky diagram: up to four pylon offerings around the crucible, each pylon connected
 * by a streak of light running toward the crucible, and the result to the right behind an animated
 * arrow. Pylons without an offering are drawn faded.
 */
public final class CelestialForgeJeiCategory implements IRecipeCategory<CelestialForgeJeiRecipe> {
	private static final ResourceLocation TEXTURE = JeiFx.tex("celestial_crucible");

	private static final int WIDTH = 176;
	private static final int HEIGHT = 124;

	//Pylon centres are arranged around the crucible at (CX, CY); slots sit 8 pixels up and left of
	//each centre.
	private static final int CX = 52, CY = 74;
	/**
	 * Top, right, bottom and left, each 34 pixels from (52, 74). Offering i goes to PYLONS[i], and
	 * offerings beyond four are not shown.
	 */
	private static final int[][] PYLONS = { { 52, 40 }, { 86, 74 }, { 52, 108 }, { 18, 74 } };
	private static final int OUT_X = 150, OUT_Y = 74;

	private static final int ARROW_X = 100, ARROW_Y = 69;

	private static final int[][] STARS = { { 22, 34 }, { 154, 38 }, { 116, 54 }, { 168, 88 }, { 78, 114 }, { 128, 32 } };
	private static final int[][] SHINE = { { 165, 59 }, { 133, 86 }, { 162, 90 } };

	private static final int VEIL = 0xB8120A22;
	private final IDrawable background;
	private final IDrawable icon;
	private final ItemStack pylon;

	public CelestialForgeJeiCategory(IGuiHelper guiHelper) {
		this.background = guiHelper.createBlankDrawable(WIDTH, HEIGHT);
		this.icon = guiHelper.createDrawableItemLike(ModItems.CELESTIAL_CRUCIBLE.get());
		this.pylon = ModItems.CELESTIAL_PYLON.get().getDefaultInstance();
	}

	@Override
	public RecipeType<CelestialForgeJeiRecipe> getRecipeType() {
		return DivinityJeiPlugin.CELESTIAL_CRUCIBLE_TYPE;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("jei.divinity.celestial_forge");
	}

	@Override
	public IDrawable getBackground() {
		return background;
	}

	@Override
	public IDrawable getIcon() {
		return icon;
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, CelestialForgeJeiRecipe recipe, IFocusGroup focuses) {
		List<List<ItemStack>> offerings = recipe.offerings();
		List<Integer> counts = recipe.counts();

		//One offering per pylon. Counts above 99 get a count overlay on the slot.
		for (int i = 0; i < offerings.size() && i < PYLONS.length; i++) {
			int count = counts.get(i);
			IRecipeSlotBuilder slot = builder.addInputSlot(PYLONS[i][0] - 8, PYLONS[i][1] - 8).addItemStacks(offerings.get(i));
			if (count > 99) {
				slot.setOverlay(JeiFx.count(count), 0, 0);
			}
		}

		//The crucible's core and the result, with the outcome note as an extra result tooltip line.
		if (!recipe.core().isEmpty()) {
			// (44, 66) is the crucible centre (52, 74) shifted by the 8-pixel slot offset.
			builder.addInputSlot(44, 66).addItemStacks(recipe.core());
		}
		if (!recipe.results().isEmpty()) {
			Component note = recipe.outcomeNote();
			// (142, 66) is OUT_X, OUT_Y shifted by the same 8 pixels.
			IRecipeSlotBuilder out = builder.addOutputSlot(142, 66).addItemStacks(recipe.results());
			// An empty note adds no tooltip line.
			if (!note.getString().isEmpty()) {
				out.addRichTooltipCallback((view, tooltip) -> tooltip.add(note.copy().withStyle(ChatFormatting.LIGHT_PURPLE)));
			}
		}
	}

	@Override
	public void draw(CelestialForgeJeiRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics g, double mouseX, double mouseY) {
		double t = JeiFx.time();
		// The alpha byte is dropped because every JeiFx call takes its alpha separately.
		int col = recipe.recipe().color() & 0xFFFFFF;

		//The sky backdrop.
		JeiFx.background(g, TEXTURE, WIDTH, HEIGHT);

		//Threads first, so the rings render over them. Each streak runs pylon -> crucible as a row of
		//discrete light motes strung along the line.
		int used = Math.min(PYLONS.length, recipe.offerings().size());
		for (int i = 0; i < used; i++) {
			int px = PYLONS[i][0], py = PYLONS[i][1];
			double dx = CX - px, dy = CY - py, len = Math.hypot(dx, dy);
			// Trims 10 pixels at the pylon end and 12 at the crucible end. For the top pylon len
			// is 34, so the line runs from y 50 to y 62.
			double a0 = 10 / len, a1 = 1 - 12 / len;
			List<int[]> pts = JeiFx.line((int) Math.round(px + dx * a0), (int) Math.round(py + dy * a0),
					(int) Math.round(px + dx * a1), (int) Math.round(py + dy * a1));

			//Faint repeating beads so the path reads, then discrete bright points travelling it.
			for (int k = 0; k < pts.size(); k += 2) {
				JeiFx.px(g, pts.get(k)[0], pts.get(k)[1], col, 0x5A);
			}
			int trail = JeiFx.lighten(col, 0.30), head = JeiFx.lighten(col, 0.60);
			for (int s = 0; s < 2; s++) {
				// Two motes per streak travel half a cycle apart, taking 1.6 units of t per cycle.
				// Each pylon is shifted by 0.13 so the streaks do not move in lockstep.
				double ph = (t / 1.6 + s * 0.5 + i * 0.13) % 1.0;
				// Because ph is below 1, j is at most size - 2. The trail pixels are drawn only
				// where earlier points exist.
				int j = (int) (ph * (pts.size() - 1));
				if (j >= 2) JeiFx.px(g, pts.get(j - 2)[0], pts.get(j - 2)[1], trail, 0x46);
				if (j >= 1) JeiFx.px(g, pts.get(j - 1)[0], pts.get(j - 1)[1], trail, 0x8C);
				int[] q = pts.get(j);
				JeiFx.px(g, q[0], q[1], head, 0xFF);
				JeiFx.px(g, q[0] + 1, q[1], trail, 0xC8);
				JeiFx.px(g, q[0], q[1] + 1, trail, 0xC8);
			}
		}

		//Crucible corona, then the output's faint aura.
		int a = (int) (110 + 90 * Math.sin(t * Math.PI));
		JeiFx.circle(g, CX, CY, 14, col, a, 0);
		JeiFx.circle(g, CX, CY, 15, col, a / 3, 2);
		// This alpha ranges from 20 to 220, so after halving the aura spans 10 to 110.
		int a2 = (int) (120 + 100 * Math.sin(t * Math.PI + 1.3));
		JeiFx.circle(g, OUT_X, OUT_Y, 17, col, a2 / 2, 2);

		//Slow twinkles in the recipe's colour around the output.
		for (int k = 0; k < SHINE.length; k++) {
			JeiFx.spark(g, SHINE[k][0], SHINE[k][1], JeiFx.lighten(col, 0.5),
					(float) (0.5 + 0.5 * Math.sin(t * 3.1 + k * 2.1)));
		}

		//The energy arrow. Its period scales with the forging duration, clamped to 1.5-5 seconds.
		double period = Math.max(1.5, Math.min(5.0, recipe.durationSeconds() / 4.0));
		JeiFx.arrow(g, ARROW_X, ARROW_Y, (t % period) / period, col);

		//The starfield, as faint twinkles.
		for (int k = 0; k < STARS.length; k++) {
			// Clamping at 0 keeps each star dark for half of its cycle.
			JeiFx.spark(g, STARS[k][0], STARS[k][1], 0xF0E6FF, (float) Math.max(0, Math.sin(t * 2.2 + k * 1.7)));
		}

		//Pylons without an offering are drawn faded.
		for (int i = used; i < PYLONS.length; i++) {
			JeiFx.fadedItem(g, pylon, PYLONS[i][0] - 8, PYLONS[i][1] - 8, VEIL);
		}

		// The title is drawn last, so it sits on top of the effects.
		JeiFx.title(g, recipe.displayName(), WIDTH, col);
	}

	@Override
	public ResourceLocation getRegistryName(CelestialForgeJeiRecipe recipe) {
		return recipe.id();
	}
}
