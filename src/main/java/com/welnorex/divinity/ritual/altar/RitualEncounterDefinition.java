/*
 * Describes an entity that a ritual summons, decoded from data where only the entity id is
 * required. Each number falls back to its default when absent, and decoding fails when a number is
 * out of range. The fields set the spawn distance and height, a completion radius, and a delay in
 * ticks.
 */
package com.welnorex.divinity.ritual.altar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

public record RitualEncounterDefinition(ResourceLocation entity,
                                        float spawnRadius,
                                        float spawnHeight,
                                        float completionRadius,
                                        int completionDelayTicks) {

    public static final Codec<RitualEncounterDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("entity").forGetter(RitualEncounterDefinition::entity),
            Codec.floatRange(0.0F, 32.0F).optionalFieldOf("spawn_radius", 3.0F)
                    .forGetter(RitualEncounterDefinition::spawnRadius),
            Codec.floatRange(-16.0F, 32.0F).optionalFieldOf("spawn_height", 4.0F)
                    .forGetter(RitualEncounterDefinition::spawnHeight),
            Codec.floatRange(1.0F, 256.0F).optionalFieldOf("completion_radius", 48.0F)
                    .forGetter(RitualEncounterDefinition::completionRadius),
            Codec.intRange(0, 72000).optionalFieldOf("completion_delay_ticks", 100)
                    .forGetter(RitualEncounterDefinition::completionDelayTicks)
    ).apply(instance, RitualEncounterDefinition::new));
}
