/*
 * Defines how the JEI recipe viewer lays out and labels one ritual recipe under the type
 * DivinityJeiPlugin.DIVINIUM_RITUAL_TYPE. The constructor builds a blank 164 by 88 background and
 * an end crystal icon once. For each recipe, JEI then calls setRecipe to place the slots and draw
 * to paint text beside them. Every ritual also shows the same chest and eight end crystals as
 * extra inputs.
 */
package com.welnorex.divinity.compat.jei;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DiviniumRitualJeiCategory implements IRecipeCategory<DiviniumRitualJeiRecipe> {
	private static final int WIDTH = 164;
	private static final int HEIGHT = 88;

	private final IDrawable background;
	private final IDrawable icon;

	public DiviniumRitualJeiCategory(IGuiHelper guiHelper) {
		this.background = guiHelper.createBlankDrawable(WIDTH, HEIGHT);
		this.icon = guiHelper.createDrawableItemLike(Items.END_CRYSTAL);
	}

	@Override
	public RecipeType<DiviniumRitualJeiRecipe> getRecipeType() {
		return DivinityJeiPlugin.DIVINIUM_RITUAL_TYPE;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("jei.divinity.divinium_ritual");
	}

	@Override
	public IDrawable getBackground() {
		return this.background;
	}

	@Override
	public IDrawable getIcon() {
		return this.icon;
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, DiviniumRitualJeiRecipe recipe, IFocusGroup focuses) {
		int x = 4;
		// Each ingredient gets one slot in the top row, 22 pixels apart, and that slot cycles
		// through the ingredient's alternative stacks. For the five-ingredient annihilator ritual,
		// the slots sit at x 4, 26, 48, 70 and 92.
		for (List<ItemStack> ingredientOptions : recipe.ingredients()) {
			builder.addInputSlot(x, 5).addItemStacks(ingredientOptions);
			x += 22;
		}

		// The chest and crystal slots are added for every recipe whatever its contents, so they
		// are not part of recipe.ingredients().
		builder.addInputSlot(16, 36).addItemStack(Items.CHEST.getDefaultInstance());
		builder.addInputSlot(40, 36).addItemStack(new ItemStack(Items.END_CRYSTAL, 8));
		// All result stacks share one output slot, which cycles through them.
		builder.addOutputSlot(139, 19).addItemStacks(recipe.results());
	}

	@Override
	public void draw(DiviniumRitualJeiRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
		Font font = Minecraft.getInstance().font;
		guiGraphics.drawString(font, Component.translatable("jei.divinity.ritual.duration", recipe.durationSeconds()), 69, 39, 0xFFB98CFF, false);
		guiGraphics.drawString(font, Component.translatable("jei.divinity.ritual.crystals"), 69, 51, 0xFFA0A0A0, false);
		guiGraphics.drawString(font, Component.translatable("jei.divinity.ritual.chest"), 69, 63, 0xFFA0A0A0, false);
		// Only recipes built with giantBabyRitual set to true get this extra line along the bottom
		// edge, below the slot rows.
		if (recipe.giantBabyRitual()) {
			guiGraphics.drawString(font, Component.translatable("jei.divinity.ritual.giant_baby"), 4, 78, 0xFFB98CFF, false);
		}
	}

	@Override
	public ResourceLocation getRegistryName(DiviniumRitualJeiRecipe recipe) {
		return recipe.id();
	}
}
