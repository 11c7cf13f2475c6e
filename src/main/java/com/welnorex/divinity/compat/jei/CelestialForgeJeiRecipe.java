package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.block.entity.CelestialForgeBlockEntity;
import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.item.DiviniumAnnihilatorItem;
import com.welnorex.divinity.ritual.altar.RitualIngredient;
import com.welnorex.divinity.ritual.forge.CelestialForgeRecipe;
import com.welnorex.divinity.ritual.forge.CelestialForgeRegistries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Display-only view of one forge {@link CelestialForgeRecipe} for JEI: everything has to be
 * concrete {@link ItemStack}s, so tag inputs and the MCA baby wildcards expand here.
 */
public record CelestialForgeJeiRecipe(ResourceLocation id, CelestialForgeRecipe recipe) {

    /** All forge rituals, sorted by id, for the JEI plugin to register. */
    public static List<CelestialForgeJeiRecipe> all() {
        // getConnection() is null until the client joins a world. The ritual registries are read
        // through that connection, so with no world nothing gets registered.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return List.of();
        }
        List<CelestialForgeJeiRecipe> recipes = new ArrayList<>();
        for (var entry : CelestialForgeRegistries.sorted(connection.registryAccess())) {
            CelestialForgeRecipe recipe = entry.getValue();
            // Giant-baby rites are hidden when no MCA baby items exist to cast them on.
            if ("giant_baby".equals(recipe.outcome().type()) && babies().isEmpty()) {
                continue;
            }
            recipes.add(new CelestialForgeJeiRecipe(entry.getKey().location(), recipe));
        }
        // Sorted by the full "namespace:path" text, so the namespace orders first. The page order
        // does not depend on registry iteration.
        recipes.sort((a, b) -> a.id().toString().compareTo(b.id().toString()));
        return List.copyOf(recipes);
    }

    public Component displayName() {
        return CelestialForgeBlockEntity.ritualName(id, recipe);
    }

    public double durationSeconds() {
        // At 20 ticks per second, for example 100 ticks gives 5.0 s.
        return recipe.durationTicks() / 20.0;
    }

    /** The core placed in the crucible; empty when the recipe needs no core. */
    public List<ItemStack> core() {
        if (!recipe.requiresCore()) {
            return List.of();
        }
        CelestialForgeRecipe.Outcome outcome = recipe.outcome();
        return switch (outcome.type()) {
            case "giant_baby" -> babies(); // every MCA baby item, shown as a set
            // The core shown is the annihilator one level below the outcome's level, for example a
            // level 2 core for a level 3 outcome.
            case "annihilator_upgrade" -> List.of(DiviniumAnnihilatorItem.withLevel(outcome.level() - 1));
            // The core is shown as a single item.
            default -> resolve(recipe.core().orElseThrow(), 1);
        };
    }

    /** The circuit: one pedestal slot per offering, each an alternative list. */
    public List<List<ItemStack>> offerings() {
        List<List<ItemStack>> slots = new ArrayList<>();
        for (CelestialForgeRecipe.Offering offering : recipe.offerings()) {
            // Counts above a stack's display range are shown as a single item.
            slots.add(resolve(offering.ingredient(), offering.count() > 99 ? 1 : offering.count()));
        }
        return slots;
    }

    /** Per-offering item counts, parallel to {@link #offerings()} (drawn as slot overlays). */
    public List<Integer> counts() {
        // Same order and size as recipe.offerings(), with raw counts that are not capped at 99.
        return recipe.offerings().stream().map(CelestialForgeRecipe.Offering::count).toList();
    }

    /** The created items; empty when the outcome has no preview stack. */
    public List<ItemStack> results() {
        CelestialForgeRecipe.Outcome outcome = recipe.outcome();
        return switch (outcome.type()) {
            // Every baby stack is passed through markBabyAsGiant, so the result list has the same
            // length and order as the core list.
            case "giant_baby" -> babies().stream()
                    .map(McaDivineBloodlineCompat::markBabyAsGiant)
                    .toList();
            case "ancient_giant_iron_golem" -> List.of(Items.IRON_GOLEM_SPAWN_EGG.getDefaultInstance());
            default -> {
                ItemStack stack = outcome.previewStack();
                // An empty preview means no output slot is shown, rather than an empty stack.
                yield stack.isEmpty() ? List.of() : List.of(stack);
            }
        };
    }

    /** Extra note line for outcomes that spawn something; empty otherwise. */
    public Component outcomeNote() {
        return switch (recipe.outcome().type()) {
            case "ancient_giant_iron_golem" -> Component.translatable("jei.divinity.ritual.ancient_giant_iron_golem");
            case "giant_baby" -> Component.translatable("jei.divinity.ritual.giant_baby");
            default -> Component.empty();
        };
    }

    /** Every item classified as an MCA baby, in registry order. */
    private static List<ItemStack> babies() {
        List<ItemStack> babies = new ArrayList<>();
        // A stack is built for every registered item. The list is empty when no item is classified
        // as an MCA baby.
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack candidate = new ItemStack(item);
            if (McaDivineBloodlineCompat.isMcaBabyItem(candidate)) {
                babies.add(candidate);
            }
        }
        return babies;
    }

    private static List<ItemStack> resolve(RitualIngredient ingredient, int count) {
        if (ingredient.item().isPresent()) {
            Item item = BuiltInRegistries.ITEM.get(ingredient.item().get());
            // Unknown ids resolve to air in the defaulted item registry. They become an empty
            // alternative list instead of an air stack.
            return item == Items.AIR ? List.of() : List.of(new ItemStack(item, count));
        }
        // An ingredient with neither an item nor a tag throws here.
        TagKey<Item> tag = TagKey.create(Registries.ITEM, ingredient.tag().orElseThrow());
        // A tag that is not bound gives an empty list. Contents are whatever is bound when this is
        // called.
        return BuiltInRegistries.ITEM.getTag(tag)
                .map(entries -> entries.stream().map(holder -> new ItemStack(holder.value(), count)).toList())
                .orElseGet(List::of);
    }
}
