package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.registry.ModItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

/** Registers the Celestial Crucible, Divine Altar and Divinium ritual categories, recipes and catalysts. */
@JeiPlugin
public final class DivinityJeiPlugin implements IModPlugin {
    /**
     * These namespace/path pairs key each category. The categories and this plugin all refer to
     * these constants.
     */
    public static final RecipeType<CelestialForgeJeiRecipe> CELESTIAL_CRUCIBLE_TYPE = RecipeType.create(
            "divinity", "celestial_crucible", CelestialForgeJeiRecipe.class);
    public static final RecipeType<DivineAltarJeiRecipe> DIVINE_ALTAR_RITUAL_TYPE = RecipeType.create(
            "divinity", "divine_altar_ritual", DivineAltarJeiRecipe.class);
    public static final RecipeType<DiviniumRitualJeiRecipe> DIVINIUM_RITUAL_TYPE = RecipeType.create(
            "divinity", "divinium_ritual", DiviniumRitualJeiRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        // The plugin's identity towards JEI, and it must not clash with another plugin's id.
        return ResourceLocation.fromNamespaceAndPath("divinity", "jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        var guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new CelestialForgeJeiCategory(guiHelper),
                new DivineAltarJeiCategory(guiHelper),
                new DiviniumRitualJeiCategory(guiHelper));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The crucible and altar lists are read from the client's connection when JEI calls this. If
        // the client is not connected at that point, those two categories stay empty. The Divinium
        // ritual list is fixed.
        registration.addRecipes(CELESTIAL_CRUCIBLE_TYPE, CelestialForgeJeiRecipe.all());
        registration.addRecipes(DIVINE_ALTAR_RITUAL_TYPE, DivineAltarJeiRecipe.all());
        registration.addRecipes(DIVINIUM_RITUAL_TYPE, DiviniumRitualJeiRecipe.all());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Either block item opens the crucible page.
        registration.addRecipeCatalyst(ModItems.CELESTIAL_CRUCIBLE.get(), CELESTIAL_CRUCIBLE_TYPE);
        registration.addRecipeCatalyst(ModItems.CELESTIAL_PYLON.get(), CELESTIAL_CRUCIBLE_TYPE);
        // Either the altar or its pillar opens the altar page.
        registration.addRecipeCatalyst(ModItems.DIVINE_ALTAR.get(), DIVINE_ALTAR_RITUAL_TYPE);
        registration.addRecipeCatalyst(ModItems.DIVINE_ALTAR_PILLAR.get(), DIVINE_ALTAR_RITUAL_TYPE);
        // End crystals hold the Divinium rituals.
        registration.addRecipeCatalyst(Items.END_CRYSTAL, DIVINIUM_RITUAL_TYPE);
    }
}
