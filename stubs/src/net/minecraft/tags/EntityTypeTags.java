// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Holds only three of the game's entity type tags.
 */
public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> SENSITIVE_TO_BANE_OF_ARTHROPODS = create("sensitive_to_bane_of_arthropods");

    public static final TagKey<EntityType<?>> SENSITIVE_TO_SMITE = create("sensitive_to_smite");

    public static final TagKey<EntityType<?>> UNDEAD = create("undead");

    private EntityTypeTags() {
    }

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
