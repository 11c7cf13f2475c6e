package com.welnorex.divinity.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Eden's sky is a day sky as the overworld's: clouds at 192, a ground, the normal sky with its sun
 * and moon, and a fog that darkens with the light.
 */
public final class EdenDimensionSpecialEffects extends DimensionSpecialEffects {

    public EdenDimensionSpecialEffects() {
        super(192.0F, true, SkyType.NORMAL, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // At full light the fog keeps its colour; in the dark it keeps 6 percent of it.
        return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }
}
