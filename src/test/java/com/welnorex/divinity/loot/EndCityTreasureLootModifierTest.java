/*
 * Loads the mod's own end_city_treasure.json loot modifier, decodes it with the modifier's codec,
 * and checks that it decodes as shipped and that a compass_chance above 1 is rejected. A second
 * case sets the two chances to 1 and 0, so the rolls come out the same whatever the random source
 * gives. It then applies the modifier to a one-emerald loot list and expects the compass appended
 * after the emerald, with no key.
 */
package com.welnorex.divinity.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.registry.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;

import org.junit.jupiter.api.Test;

/** The End city treasure modifier as the mod's data declares it. */
class EndCityTreasureLootModifierTest {

    private static JsonObject modData() throws Exception {
        // The resource is looked up from the classpath root by absolute path; if it is absent,
        // getResourceAsStream gives null and the reader constructor throws.
        try (Reader in = new InputStreamReader(EndCityTreasureLootModifierTest.class.getResourceAsStream(
                "/data/divinity/loot_modifiers/end_city_treasure.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static DataResult<EndCityTreasureLootModifier> decode(JsonObject json) {
        // codec() turns the modifier's map codec into a Codec that parse accepts.
        return EndCityTreasureLootModifier.CODEC.codec().parse(JsonOps.INSTANCE, json);
    }

    @Test
    void theModsDataDecodesAndAChanceAboveOneIsRefused() throws Exception {
        JsonObject json = modData();
        assertTrue(decode(json).result().isPresent());
        // The parsed object is edited in place, so only this one field differs from data that just
        // decoded fine.
        json.addProperty("compass_chance", 1.5F);
        assertTrue(decode(json).isError());
    }

    @Test
    void eachItemIsRolledOnItsOwnChanceAndAppended() throws Exception {
        StartTestSupport.start();
        JsonObject json = modData();
        // Chances of exactly 1 and 0 make each item's own roll certain, so the result does not
        // depend on seed 7.
        json.addProperty("compass_chance", 1.0F);
        json.addProperty("key_chance", 0.0F);
        LootContext context = new LootContext() {
            private final RandomSource random = RandomSource.create(7);

            @Override
            public RandomSource getRandom() {
                return random;
            }
        };
        // A mutable fastutil list, since doApply takes one; the emerald shows that existing loot
        // is kept and new items are added after it.
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(List.of(new ItemStack(Items.EMERALD)));
        List<ItemStack> out = decode(json).getOrThrow().doApply(loot, context);
        assertEquals(2, out.size());
        assertTrue(out.get(0).is(Items.EMERALD));
        assertTrue(out.get(1).is(ModItems.END_TREASURE_COMPASS.get()));
    }
}
