package com.welnorex.divinity.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The Abyss splits at the barrier; the barrier belongs to the upper layer; elsewhere all is one layer. */
class AbyssLayersTest {

    private static Level level(ResourceKey<Level> dimension) {
        return new Level(dimension, false) {
        };
    }

    @Test
    void layersMeetAtTheBarrier() {
        Level abyss = level(AbyssDimensions.THE_ABYSS);
        assertTrue(AbyssDimensions.sameLayer(abyss, 544, 1000));
        assertFalse(AbyssDimensions.sameLayer(abyss, 543.9, 544));
        assertTrue(AbyssDimensions.sameLayer(level(Level.OVERWORLD), 543.9, 544));
    }
}
