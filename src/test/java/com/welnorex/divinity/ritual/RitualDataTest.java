/*
 * Decodes every altar and forge ritual JSON shipped under the mod's data folders with
 * AltarRitual.CODEC and CelestialForgeRecipe.CODEC. It also builds small rites as JSON strings to
 * check the codecs' validation messages word for word. The helpers write offerings as repeated
 * apple entries, so between cases only the counts, the keys that are present and the outcome type
 * change. The colour codec is checked separately.
 */
package com.welnorex.divinity.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.welnorex.divinity.ritual.altar.AltarRitual;
import com.welnorex.divinity.ritual.forge.CelestialForgeRecipe;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The shipped rituals decode through the mod's own codecs, and bad ones fail with its messages. */
class RitualDataTest {

    private static List<Path> shipped(String registry) throws IOException, URISyntaxException {
        // The classpath data folder is turned into a Path through its URI, which works when the
        // resources sit in a plain directory.
        Path data = Path.of(RitualDataTest.class.getClassLoader().getResource("data").toURI());
        try (Stream<Path> files = Files.walk(data)) {
            // Path.endsWith compares whole name elements, so only files directly inside
            // divinity/<registry> count, such as data/divinity/divine_altar_ritual/x.json; files
            // in deeper subfolders are left out.
            return files.filter(p -> p.toString().endsWith(".json")
                    && p.getParent().endsWith(Path.of("divinity", registry))).toList();
        }
    }

    private static <T> DataResult<T> decode(Codec<T> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void everyShippedRitualDecodes() throws Exception {
        List<Path> altar = shipped("divine_altar_ritual");
        List<Path> forge = shipped("celestial_forge_ritual");
        // Both lists must be non-empty, or the loops below would pass with nothing checked.
        assertFalse(altar.isEmpty());
        assertFalse(forge.isEmpty());
        for (Path file : altar) {
            JsonElement json = JsonParser.parseString(Files.readString(file));
            // The file path is the failure message, naming the ritual that did not decode.
            assertTrue(AltarRitual.CODEC.parse(JsonOps.INSTANCE, json).result().isPresent(), file.toString());
        }
        for (Path file : forge) {
            JsonElement json = JsonParser.parseString(Files.readString(file));
            assertTrue(CelestialForgeRecipe.CODEC.parse(JsonOps.INSTANCE, json).result().isPresent(), file.toString());
        }
    }

    private static String apples(int count) {
        // A count of 0 gives an empty string and so an empty offerings array; a count of 2 gives
        // two apple objects joined by a comma.
        return String.join(", ", Collections.nCopies(count, "{\"item\": \"minecraft:apple\"}"));
    }

    /** An altar rite with a heart, the given offerings and pillars (0: none given), reviving spectators. */
    private static DataResult<AltarRitual> altar(int offerings, int pillars) {
        // With pillars 0 the key is left out entirely, so the value read back is the codec's own
        // choice.
        return decode(AltarRitual.CODEC, "{\"heart\": {\"item\": \"minecraft:apple\"}, \"offerings\": [" + apples(offerings)
                + "]," + (pillars == 0 ? "" : " \"pillars\": " + pillars + ",")
                + " \"duration_ticks\": 100, \"outcome\": {\"type\": \"revive_spectators\"}}");
    }

    /** Why a forge rite without a core, of the given offerings and outcome type, is refused. */
    private static String forgeError(int offerings, String outcome) {
        // orElseThrow on the error throws if the rite decodes, so every case passed here must be
        // refused.
        return decode(CelestialForgeRecipe.CODEC, "{\"offerings\": [" + apples(offerings) + "], \"duration_ticks\": 100,"
                + " \"outcome\": {\"type\": \"" + outcome + "\", \"result\": {\"item\": \"minecraft:apple\"}}}")
                .error().orElseThrow().message();
    }

    @Test
    void altarRitualsAreValidated() {
        // Neither a heart nor any offering is given.
        assertEquals("Divine Altar ritual needs a heart or at least one offering",
                decode(AltarRitual.CODEC, "{\"duration_ticks\": 100, \"outcome\": {\"type\": \"revive_spectators\"}}")
                        .error().orElseThrow().message());
        // Checked with contains, so only this phrase of the message is fixed.
        assertTrue(altar(1, 5).error().orElseThrow().message().contains("'pillars' must be 4 or 8, not 5"));
        // Five offerings need one pillar each, and a circle of four pillars is too small for them.
        assertEquals("Divine Altar ritual has 5 offerings, but its circle has only 4 pillars (one ingredient per pillar)",
                altar(5, 4).error().orElseThrow().message());
        // The offering here names both an item and a tag.
        assertEquals("Divine Altar offering must define exactly one of 'item' or 'tag'",
                decode(AltarRitual.CODEC, "{\"offerings\": [{\"item\": \"minecraft:apple\", \"tag\": \"minecraft:logs\"}],"
                        + " \"duration_ticks\": 100, \"outcome\": {\"type\": \"revive_spectators\"}}").error().orElseThrow().message());
    }

    @Test
    void altarCircleFollowsTheOfferingsWhenNotGiven() {
        // Without the key, four offerings give a circle of 4 pillars and five give 8, so the
        // circle follows the offering count.
        assertEquals(4, altar(4, 0).result().orElseThrow().pillars());
        assertEquals(8, altar(5, 0).result().orElseThrow().pillars());
    }

    @Test
    void forgeRitualsAreValidated() {
        // Zero offerings and no core.
        assertEquals("Celestial Forge ritual needs a core or at least one offering", forgeError(0, "item"));
        // One offering satisfies the first rule, so the message that comes back is about the
        // transform outcome's missing core.
        assertEquals("Outcome 'transform' needs a 'core'", forgeError(1, "transform"));
        // Five offerings against four pylons, one ingredient each.
        assertEquals("Celestial Forge ritual has 5 offerings, but there are only 4 pylons (one ingredient per pylon)",
                forgeError(5, "item"));
    }

    @Test
    void coloursReadWithOrWithoutTheHash() {
        // With or without the hash, the six hex digits become one packed RGB int: ff00aa reads as
        // 0xFF00AA.
        assertEquals(0xFF00AA, decode(AltarRitual.COLOR_CODEC, "\"#ff00aa\"").result().orElseThrow());
        assertEquals(0x123456, decode(AltarRitual.COLOR_CODEC, "\"123456\"").result().orElseThrow());
        // A colour name is refused, and the message names the expected #RRGGBB form.
        assertEquals("Invalid colour 'red', expected #RRGGBB",
                decode(AltarRitual.COLOR_CODEC, "\"red\"").error().orElseThrow().message());
    }
}
