/*
 * Names a ritual ingredient by exactly one of an item id or an item tag. The codec enforces that
 * rule when decoding and when encoding, so a malformed entry fails instead of loading. matches()
 * checks a stack against whichever field is set.
 */
package com.welnorex.divinity.ritual.altar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record RitualIngredient(Optional<ResourceLocation> item, Optional<ResourceLocation> tag) {

    private static final Codec<RitualIngredient> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.optionalFieldOf("item").forGetter(RitualIngredient::item),
            ResourceLocation.CODEC.optionalFieldOf("tag").forGetter(RitualIngredient::tag)
    ).apply(instance, RitualIngredient::new));

    public static final Codec<RitualIngredient> CODEC = RAW_CODEC.flatXmap(
            ingredient -> ingredient.isValidDefinition()
                    ? DataResult.success(ingredient)
                    : DataResult.error(() -> "Divine Altar ingredient must define exactly one of 'item' or 'tag'"),
            ingredient -> ingredient.isValidDefinition()
                    ? DataResult.success(ingredient)
                    : DataResult.error(() -> "Divine Altar ingredient must define exactly one of 'item' or 'tag'")
    );

    private boolean isValidDefinition() {
        return item.isPresent() != tag.isPresent();
    }

    public boolean matches(ItemStack stack) {
        if (stack.isEmpty()) {
            // An empty stack never satisfies any ingredient.
            return false;
        }

        if (item.isPresent()) {
            Item expected = BuiltInRegistries.ITEM.get(item.get());
            // An unknown id resolves to air from the defaulted item registry, and the air check
            // makes it match nothing.
            return expected != Items.AIR && stack.is(expected);
        }

        // This relies on the tag being present once item is absent; a value built directly with
        // neither field throws NoSuchElementException here.
        TagKey<Item> itemTag = TagKey.create(Registries.ITEM, tag.orElseThrow());
        return stack.is(itemTag);
    }
}
