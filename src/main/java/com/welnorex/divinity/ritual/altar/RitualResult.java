/*
 * An item a ritual produces, given as an item id and a count from 1 to 64 that defaults to 1.
 * createStack() turns it into a stack.
 */
package com.welnorex.divinity.ritual.altar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record RitualResult(ResourceLocation item, int count) {

    public static final Codec<RitualResult> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("item").forGetter(RitualResult::item),
            Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(RitualResult::count)
    ).apply(instance, RitualResult::new));

    public ItemStack createStack() {
        Item result = BuiltInRegistries.ITEM.get(item);
        // The item registry returns air for an unknown id, so an unresolvable result becomes
        // ItemStack.EMPTY instead of a stack of air.
        if (result == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(result, count);
    }
}
