/*
 * Builds the fixed list of ritual recipes that the JEI category displays. Each recipe holds an id,
 * input slots that each list their alternative stacks, result stacks, a duration in seconds and a
 * giant baby flag. all() adds two hard-coded rituals through simple(), adds a third only when the
 * mca mod is loaded, and returns an unmodifiable copy.
 */
package com.welnorex.divinity.compat.jei;

import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

public record DiviniumRitualJeiRecipe(
	ResourceLocation id,
	List<List<ItemStack>> ingredients,
	List<ItemStack> results,
	int durationSeconds,
	boolean giantBabyRitual
) {
	public static List<DiviniumRitualJeiRecipe> all() {
		List<DiviniumRitualJeiRecipe> recipes = new ArrayList<>();
		recipes.add(simple(
			"divinium_ingot_ritual",
			List.of(
				stack(ModItems.DIVINE_GEM.get().getDefaultInstance(), 8),
				new ItemStack(Items.BEDROCK, 8),
				stack(ModItems.NETHERSTAR_BLOCK.get().getDefaultInstance(), 8),
				stack(ModItems.AMPLIFICATION_GEM.get().getDefaultInstance(), 8)
			),
			ModItems.DIVINIUM_INGOT.get().getDefaultInstance(),
			10
		));
		recipes.add(simple(
			"divinium_annihilator_ritual",
			List.of(
				ModItems.DIVINIUM_BOW.get().getDefaultInstance(),
				stack(ModItems.DIVINIUM_BLOCK.get().getDefaultInstance(), 4),
				Items.BEACON.getDefaultInstance(),
				stack(ModItems.DIVINE_GEM.get().getDefaultInstance(), 8),
				new ItemStack(Items.NETHER_STAR, 8)
			),
			ModItems.DIVINIUM_ANNIHILATOR.get().getDefaultInstance(),
			30
		));
		addMcaGiantBabyRitual(recipes);
		return List.copyOf(recipes);
	}

	/**
	 * Scans every registered item and keeps those the compat helper treats as babies. Each one is
	 * paired with its giant-marked version at the same position in a second list. If mca is absent
	 * or no baby item is found, no recipe is added.
	 */
	private static void addMcaGiantBabyRitual(List<DiviniumRitualJeiRecipe> recipes) {
		if (!ModList.get().isLoaded("mca")) return;
		List<ItemStack> babies = new ArrayList<>();
		List<ItemStack> giantBabies = new ArrayList<>();
		for (var item : BuiltInRegistries.ITEM) {
			var candidate = new ItemStack(item);
			if (!McaDivineBloodlineCompat.isMcaBabyItem(candidate)) continue;
			// The count is forced to one before the stack is stored and handed to markBabyAsGiant,
			// so each option shows a single baby.
			candidate.setCount(1);
			babies.add(candidate);
			giantBabies.add(McaDivineBloodlineCompat.markBabyAsGiant(candidate));
		}
		if (babies.isEmpty()) return;
		recipes.add(new DiviniumRitualJeiRecipe(
			ResourceLocation.fromNamespaceAndPath("divinity", "mca_giant_baby_ritual"),
			List.of(List.copyOf(babies), List.of(stack(ModItems.AMPLIFICATION_GEM.get().getDefaultInstance(), 8))),
			List.copyOf(giantBabies),
			10,
			true
		));
	}

	/**
	 * Wraps each stack into its own one-option slot, so the ingredient order here becomes the
	 * left-to-right slot order in the category.
	 */
	private static DiviniumRitualJeiRecipe simple(String path, List<ItemStack> ingredients, ItemStack result, int durationSeconds) {
		return new DiviniumRitualJeiRecipe(
			ResourceLocation.fromNamespaceAndPath("divinity", path),
			ingredients.stream().map(stack -> List.of(stack)).toList(),
			List.of(result),
			durationSeconds,
			false
		);
	}

	/**
	 * Sets the count on the stack passed in and returns that same object. Every caller hands it a
	 * fresh default instance.
	 */
	private static ItemStack stack(ItemStack stack, int count) {
		stack.setCount(count);
		return stack;
	}
}
