/*
 * Adds one JEI recipe category for soaking in ancient blood. JEI calls the overrides in this
 * class: registerCategories builds the category with JEI's GUI helper, and registerRecipes
 * supplies a single fixed Soak entry. registerRecipeCatalysts lists the vanilla cauldron and the
 * ancient heart as the items that lead to the category. The category reads ANCIENT_BLOOD_SOAK_TYPE
 * through getRecipeType, so both classes share one type.
 */
package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.registry.ModItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

@JeiPlugin
public final class AncientBloodJeiPlugin implements IModPlugin {
	/**
	 * The type pairs the divinity id with the Soak record class, and the category returns it from
	 * getRecipeType.
	 */
	public static final RecipeType<AncientBloodSoakJeiCategory.Soak> ANCIENT_BLOOD_SOAK_TYPE = RecipeType.create(
			"divinity", "ancient_blood_soak", AncientBloodSoakJeiCategory.Soak.class);

	@Override
	public ResourceLocation getPluginUid() {
		return ResourceLocation.fromNamespaceAndPath("divinity", "jei_plugin_ancient_blood");
	}

	@Override
	public void registerCategories(IRecipeCategoryRegistration registration) {
		registration.addRecipeCategories(new AncientBloodSoakJeiCategory(registration.getJeiHelpers().getGuiHelper()));
	}

	@Override
	public void registerRecipes(IRecipeRegistration registration) {
		// Only one entry is shown, and its id is what the category returns as the registry name.
		registration.addRecipes(ANCIENT_BLOOD_SOAK_TYPE, List.of(new AncientBloodSoakJeiCategory.Soak(
				ResourceLocation.fromNamespaceAndPath("divinity", "ancient_blood_soak"))));
	}

	@Override
	public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
		// Each catalyst is registered separately against the same type.
		registration.addRecipeCatalyst(Items.CAULDRON, ANCIENT_BLOOD_SOAK_TYPE);
		registration.addRecipeCatalyst(ModItems.ANCIENT_HEART.get(), ANCIENT_BLOOD_SOAK_TYPE);
	}
}
