/*
 * Draws the soaking recipe in JEI on a blank 70 by 66 panel. setRecipe places fixed items: ancient
 * bone meal as the input at the top and bloody ancient bone meal as the output at the lower right.
 * Those items are the same for every Soak, which only supplies the registry name. draw paints a
 * shadow and then the ancient blood cauldron block at BLOCK_X, BLOCK_Y and BLOCK_SIZE.
 * getTooltipStrings shows a translated note only while the mouse is inside BLOCK_BOX.
 */
package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.block.AncientBloodCauldronBlock;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;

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
 * Soaking ancient bone meal in a cauldron of ancient blood to get bloody ancient bone meal. The
 * filled cauldron is drawn as a block, and hovering it shows an explanatory note.
 */
public final class AncientBloodSoakJeiCategory implements IRecipeCategory<AncientBloodSoakJeiCategory.Soak> {
	private static final int WIDTH = 70;
	private static final int HEIGHT = 66;
	/**
	 * Passed to JeiFx.block in draw. Moving these does not move BLOCK_BOX, so the hover area has
	 * to be kept in step by hand.
	 */
	private static final float BLOCK_X = 21F;
	private static final float BLOCK_Y = 42.9F;
	private static final float BLOCK_SIZE = 24F;
	/**
	 * The record carries only an id, and getRegistryName hands it back to JEI.
	 */
	public record Soak(ResourceLocation id) {
	}

	//A generous box around the drawn cauldron so the hover never just misses it.
	private static final int[] BLOCK_BOX = { 4, 24, 34, 38 };

	/**
	 * The background is blank and sized to WIDTH by HEIGHT, so all visible content comes from the
	 * slots and from draw.
	 */
	private final IDrawable background;
	private final IDrawable icon;

	public AncientBloodSoakJeiCategory(IGuiHelper guiHelper) {
		this.background = guiHelper.createBlankDrawable(WIDTH, HEIGHT);
		this.icon = guiHelper.createDrawableItemLike(ModItems.BLOODY_ANCIENT_BONE_MEAL.get());
	}

	@Override
	public RecipeType<Soak> getRecipeType() {
		return AncientBloodJeiPlugin.ANCIENT_BLOOD_SOAK_TYPE;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("jei.divinity.ancient_blood_soak");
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
	public void setRecipe(IRecipeLayoutBuilder builder, Soak recipe, IFocusGroup focuses) {
		//The bone meal that goes in, and what it comes out as.
		builder.addInputSlot(13, 2).setStandardSlotBackground().addItemStack(new ItemStack(ModItems.ANCIENT_BONE_MEAL.get()));
		// The item shown as output is the same item used as the category icon.
		builder.addOutputSlot(49, 35).setStandardSlotBackground().addItemStack(new ItemStack(ModItems.BLOODY_ANCIENT_BONE_MEAL.get()));
	}

	@Override
	public void draw(Soak recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics g, double mouseX, double mouseY) {
		JeiFx.shadow(g, 5, 58, 32, 7);
		// LEVEL is set to 4 instead of taking the default state's level, so the drawn cauldron
		// shows contents.
		JeiFx.block(g, ModBlocks.ANCIENT_BLOOD_CAULDRON.get().defaultBlockState().setValue(AncientBloodCauldronBlock.LEVEL, 4),
				BLOCK_X, BLOCK_Y, BLOCK_SIZE);
	}

	@Override
	public List<Component> getTooltipStrings(Soak recipe, IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
		// The four BLOCK_BOX values are passed to JeiFx.over in array order. Outside that box an
		// empty list is returned, so no tooltip appears.
		if (!JeiFx.over(mouseX, mouseY, BLOCK_BOX[0], BLOCK_BOX[1], BLOCK_BOX[2], BLOCK_BOX[3])) {
			return List.of();
		}
		return List.of(Component.translatable("jei.divinity.ancient_blood_soak.note"));
	}

	@Override
	public ResourceLocation getRegistryName(Soak recipe) {
		return recipe.id();
	}
}
