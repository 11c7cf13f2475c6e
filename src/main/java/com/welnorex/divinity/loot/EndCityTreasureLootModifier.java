/*
 * A global loot modifier that may append an End Treasure Compass and a Bedrock Key to generated
 * loot, each with its own chance. The chances come from the modifier's data through CODEC, and
 * NeoForge decides through the conditions where the modifier applies.
 */
package com.welnorex.divinity.loot;

import com.welnorex.divinity.registry.ModItems;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class EndCityTreasureLootModifier extends LootModifier {
    /**
     * Along with the standard conditions, the codec decodes two float fields. A value outside 0 to
     * 1 fails decoding instead of being clamped.
     */
    public static final MapCodec<EndCityTreasureLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> LootModifier
            .codecStart(inst)
            .and(inst.group(
                    Codec.floatRange(0.0F, 1.0F)
                            .fieldOf("compass_chance")
                            .forGetter(modifier -> modifier.compassChance),
                    Codec.floatRange(0.0F, 1.0F)
                            .fieldOf("key_chance")
                            .forGetter(modifier -> modifier.keyChance)
            ))
            .apply(inst, EndCityTreasureLootModifier::new));

    private final float compassChance;
    private final float keyChance;

    public EndCityTreasureLootModifier(LootItemCondition[] conditions, float compassChance, float keyChance) {
        super(conditions);
        this.compassChance = compassChance;
        this.keyChance = keyChance;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // nextFloat returns a value in [0, 1), so a chance of 0 never adds the compass and 1
        // always does. A chance of 0.25 adds it in about a quarter of rolls.
        if (context.getRandom().nextFloat() < compassChance) {
            generatedLoot.add(new ItemStack(ModItems.END_TREASURE_COMPASS.get()));
        }
        // The key gets a separate roll, so a chest can gain both items, one of them, or neither.
        if (context.getRandom().nextFloat() < keyChance) {
            generatedLoot.add(new ItemStack(ModItems.BEDROCK_KEY.get()));
        }
        // The incoming list is changed in place and returned. Existing loot stays, and the new
        // items go after it.
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
