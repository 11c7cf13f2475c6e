// Stand-in for the host's type, written from the mod's callers; not the real host.
package mezz.jei.api.recipe;

public class RecipeType<T> {
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>();
    }
}
