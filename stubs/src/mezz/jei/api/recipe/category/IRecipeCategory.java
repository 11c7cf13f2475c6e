// Stand-in for the host's type, written from the mod's callers; not the real host.
package mezz.jei.api.recipe.category;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();

    Component getTitle();

    default IDrawable getBackground() {
        return null;
    }

    IDrawable getIcon();

    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);

    default void draw(T recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
    }

    default List<Component> getTooltipStrings(T recipe, IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
        return List.of();
    }

    /**
     * This stub gives null for every recipe, while JEI's default returns a RecipeHolder's id.
     */
    default ResourceLocation getRegistryName(T recipe) {
        return null;
    }
}
