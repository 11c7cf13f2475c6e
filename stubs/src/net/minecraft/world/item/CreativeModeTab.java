// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/** A creative tab; the builder and the contents behave for real. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private ItemStack iconItemStack;
    private Collection<ItemStack> displayItems = new LinkedHashSet<>();
    private Set<ItemStack> displayItemsSearchTab = new LinkedHashSet<>();

    CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.type = builder.type;
        this.tabsBefore = new ArrayList<>(builder.tabsBefore);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() { return this.displayName; }
    public Type getType() { return this.type; }

    public ItemStack getIconItem() {
        if (this.iconItemStack == null) this.iconItemStack = this.iconGenerator.get();
        return this.iconItemStack;
    }

    public Collection<ItemStack> getDisplayItems() { return this.displayItems; }
    public Collection<ItemStack> getSearchTabDisplayItems() { return this.displayItemsSearchTab; }

    /** Runs the tab's generator and keeps what it gives; a stack given twice is an error. */
    public void buildContents(ItemDisplayParameters parameters) {
        Set<ItemStack> parent = ItemStackLinkedSet.createTypeAndComponentsSet();
        Set<ItemStack> search = ItemStackLinkedSet.createTypeAndComponentsSet();
        this.displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (stack.getCount() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
            boolean toParent = visibility != TabVisibility.SEARCH_TAB_ONLY;
            boolean toSearch = visibility != TabVisibility.PARENT_TAB_ONLY;
            // A repeated search-only stack throws here too; Minecraft's duplicate check covers
            // only stacks bound for the parent tab.
            if (toParent && parent.contains(stack) || toSearch && search.contains(stack)) {
                throw new IllegalStateException("Accidentally adding the same item stack twice " + stack + " to a Creative Mode Tab: " + this.displayName);
            }
            // Every stack is kept here; Minecraft skips items not enabled by the feature flags in
            // the parameters.
            if (toParent) parent.add(stack);
            if (toSearch) search.add(stack);
        });
        this.displayItems = new ArrayList<>(parent);
        this.displayItemsSearchTab = search;
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            this.accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            this.accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }

    public static class Builder {
        private Component displayName;
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};
        private Type type = Type.CATEGORY;
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            java.util.Collections.addAll(this.tabsBefore, tabs);
            return this;
        }

        /**
         * Allows any type to have display items; Minecraft throws when a HOTBAR or INVENTORY tab
         * has a generator.
         */
        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
