/*
 * Defines one Divine Altar ritual as data: a primary ingredient, a list of catalysts, a duration,
 * an optional result and encounter, a priority and visual settings. RAW_CODEC reads the fields and
 * fills in defaults, and CODEC wraps it to refuse more than MAX_CATALYSTS catalysts when decoding.
 * matches first checks the primary stack. It then requires the number of non-empty catalyst stacks
 * to equal the number of required catalysts. Last, a backtracking search gives each required
 * catalyst a slot of its own.
 */
package com.welnorex.divinity.ritual.altar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public record DivineRitualDefinition(
        RitualIngredient primary,
        List<RitualIngredient> catalysts,
        int durationTicks,
        Optional<RitualResult> result,
        int priority,
        RitualVisualSettings visual,
        Optional<RitualEncounterDefinition> encounter
) {
    /**
     * Checked only when CODEC decodes; encoding passes definitions through unchanged.
     */
    public static final int MAX_CATALYSTS = 12;

    /**
     * A missing catalysts field decodes as an empty list, priority as 0 and visual as
     * RitualVisualSettings.DEFAULT; duration_ticks must lie between 1 and 72000.
     */
    private static final Codec<DivineRitualDefinition> RAW_CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    RitualIngredient.CODEC.fieldOf("primary").forGetter(DivineRitualDefinition::primary),
                    RitualIngredient.CODEC.listOf().optionalFieldOf("catalysts", List.of())
                            .forGetter(DivineRitualDefinition::catalysts),
                    Codec.intRange(1, 20 * 3600).fieldOf("duration_ticks").forGetter(DivineRitualDefinition::durationTicks),
                    RitualResult.CODEC.optionalFieldOf("result")
                            .forGetter(DivineRitualDefinition::result),
                    Codec.INT.optionalFieldOf("priority", 0).forGetter(DivineRitualDefinition::priority),
                    RitualVisualSettings.CODEC.optionalFieldOf("visual", RitualVisualSettings.DEFAULT)
                            .forGetter(DivineRitualDefinition::visual),
                    RitualEncounterDefinition.CODEC.optionalFieldOf("encounter")
                            .forGetter(DivineRitualDefinition::encounter)
            ).apply(instance, DivineRitualDefinition::new));

    public static final Codec<DivineRitualDefinition> CODEC = RAW_CODEC.flatXmap(ritual -> {
        if (ritual.catalysts().size() > MAX_CATALYSTS) {
            return DataResult.error(() -> "Divine Altar ritual has " + ritual.catalysts().size()
                    + " catalysts, but the altar supports at most " + MAX_CATALYSTS);
        }
        return DataResult.success(ritual);
    }, DataResult::success);

    /**
     * Extra non-empty stacks reject the ritual: with two required catalysts, slots [A, empty, B]
     * pass the count but [A, B, C] do not. With no required catalysts and all slots empty, only
     * the primary decides.
     */
    public boolean matches(ItemStack primaryStack, List<ItemStack> catalystStacks) {
        if (!primary.matches(primaryStack)) {
            return false;
        }
        int nonEmptyCatalysts = 0;
        for (ItemStack stack : catalystStacks) {
            if (!stack.isEmpty()) {
                nonEmptyCatalysts++;
            }
        }
        if (catalysts.size() != nonEmptyCatalysts) {
            return false;
        }
        return matchCatalyst(0, catalystStacks, 0L);
    }

    /**
     * Bit i of usedMask marks slot i as taken, so no stack serves two required catalysts. Suppose
     * the first required ingredient accepts the stacks in slots 0 and 1 but the second accepts
     * only slot 0. The first try gives slot 0 away and the recursion fails, so the loop retries
     * with slot 1 and leaves slot 0 for the second.
     */
    private boolean matchCatalyst(int requiredIndex, List<ItemStack> catalystStacks, long usedMask) {
        if (requiredIndex >= catalysts.size()) {
            return true;
        }

        RitualIngredient required = catalysts.get(requiredIndex);
        for (int i = 0; i < catalystStacks.size(); i++) {
            ItemStack stack = catalystStacks.get(i);
            long bit = 1L << i;
            if (stack.isEmpty() || (usedMask & bit) != 0L || !required.matches(stack)) {
                continue;
            }

            // Keep trying after finding one compatible slot: a greedy assignment could reject
            // a valid arrangement of catalysts.
            if (matchCatalyst(requiredIndex + 1, catalystStacks, usedMask | bit)) {
                return true;
            }
        }
        return false;
    }
}
