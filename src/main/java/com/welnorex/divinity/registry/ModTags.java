package com.welnorex.divinity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Divinity's custom namespaced {@link TagKey TagKeys} for blocks, entity types,
 * damage types and items.
 */
public final class ModTags {

    /**
     * Holds only nested constant classes; never instantiated.
     */
    private ModTags() {
    }

    /** Blocks. */
    public static final class Blocks {

        /** Blocks the divinium pickaxe can break. */
        public static final TagKey<Block> DIVINIUM_PICKAXE_BREAKABLE =
                block("divinium_pickaxe_breakable");

        /** Blocks the Ancient Giant cannot break. */
        public static final TagKey<Block> ANCIENT_GIANT_UNBREAKABLE =
                block("ancient_giant_unbreakable");

        /** Blocks that energy can make grow. */
        public static final TagKey<Block> ENERGY_GROWABLE = block("energy_growable");

        private Blocks() {
        }

        private static TagKey<Block> block(String id) {
            // A key only names the tag. Which blocks it holds comes from data pack tag files with
            // this id; with no such file the tag is empty and checks against it return false.
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("divinity", id));
        }
    }

    /** Entity types sorted into custom combat/behaviour tags. */
    public static final class EntityTypes {

        /** Entity types that may target a deity. */
        public static final TagKey<EntityType<?>> CAN_TARGET_DEITY =
                entity("can_target_deity");

        /** Entity types the abyss rift does not affect. */
        public static final TagKey<EntityType<?>> ABYSS_RIFT_IMMUNE =
                entity("abyss_rift_immune");

        /** Entity types that reach creativity. */
        public static final TagKey<EntityType<?>> REACHES_CREATIVITY =
                entity("reaches_creativity");

        /** Creatures of light. */
        public static final TagKey<EntityType<?>> CREATURES_OF_LIGHT =
                entity("creatures_of_light");

        private EntityTypes() {
        }

        private static TagKey<EntityType<?>> entity(String id) {
            // The same path in a different registry is a different tag, so an entity tag and a
            // block tag may share a name without clashing.
            return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("divinity", id));
        }
    }

    /** Damage types. */
    public static final class DamageTypes {

        /** Divine damage. */
        public static final TagKey<DamageType> DIVINE = damage("divine_damage");

        /** True damage. */
        public static final TagKey<DamageType> TRUE_DAMAGE = damage("true_damage");

        /** Native divine damage that pierces. */
        public static final TagKey<DamageType> NATIVE_PIERCING =
                damage("native_divine_piercing");

        /** Damage types that bypass the ascended creative state. */
        public static final TagKey<DamageType> BYPASSES_ASCENDED_CREATIVE =
                damage("bypasses_ascended_creative");

        private DamageTypes() {
        }

        private static TagKey<DamageType> damage(String id) {
            // Damage types are data driven, so both this tag and the types in it come from data
            // packs.
            return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("divinity", id));
        }
    }

    /** Items. */
    public static final class Items {

        /** Items the palette may never touch. */
        public static final TagKey<Item> PALETTE_FORBIDDEN = item("palette_forbidden");

        /** Items that cannot be destroyed. */
        public static final TagKey<Item> INDESTRUCTIBLE = item("indestructible");

        private Items() {
        }

        private static TagKey<Item> item(String id) {
            // Built against the item registry, in the same divinity namespace as the other
            // helpers.
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("divinity", id));
        }
    }
}
