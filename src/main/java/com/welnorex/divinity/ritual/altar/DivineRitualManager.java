/*
 * Picks the Divine Altar ritual for a set of stacks by scanning every definition in the level's
 * ritual registry. findMatch keeps the matching definition with the highest priority. If another
 * match shares that top priority, it logs an error and returns nothing. get looks a definition up
 * by its id in the same registry.
 */
package com.welnorex.divinity.ritual.altar;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class DivineRitualManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DivineRitualManager() {
    }

    public static Optional<Match> findMatch(ServerLevel level, ItemStack primary, List<ItemStack> catalysts) {
        // registryOrThrow throws if the ritual registry is absent from the level's registry
        // access.
        Registry<DivineRitualDefinition> registry = level.registryAccess().registryOrThrow(DivineRitualRegistries.DIVINE_RITUAL);
        Match winner = null;
        Match tiedWinner = null;

        for (Map.Entry<ResourceKey<DivineRitualDefinition>, DivineRitualDefinition> entry : registry.entrySet()) {
            DivineRitualDefinition definition = entry.getValue();
            if (!definition.matches(primary, catalysts)) {
                continue;
            }

            Match candidate = new Match(entry.getKey().location(), definition);
            // A strictly higher priority replaces the winner and clears any recorded tie:
            // priorities 5, 5, 7 end with 7 and no tie, while 7, 5, 7 end tied.
            if (winner == null || candidate.definition().priority() > winner.definition().priority()) {
                winner = candidate;
                tiedWinner = null;
            } else if (candidate.definition().priority() == winner.definition().priority()) {
                tiedWinner = candidate;
            }
        }

        if (winner == null) {
            return Optional.empty();
        }
        // A tie yields empty rather than a pick based on registry iteration order.
        if (tiedWinner != null) {
            LOGGER.error("Ambiguous Divine Altar ritual at {}: {} and {} both match with priority {}. "
                    + "The altar will not choose arbitrarily; raise one ritual's priority.",
                    level.dimension().location(), winner.id(), tiedWinner.id(), winner.definition().priority());
            return Optional.empty();
        }
        return Optional.of(winner);
    }

    public static Optional<DivineRitualDefinition> get(ServerLevel level, ResourceLocation id) {
        Registry<DivineRitualDefinition> registry = level.registryAccess().registryOrThrow(DivineRitualRegistries.DIVINE_RITUAL);
        return registry.getOptional(id);
    }

    public record Match(ResourceLocation id, DivineRitualDefinition definition) {
    }
}
