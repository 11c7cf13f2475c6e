/*
 * Fixes the abyss dimension's key and vertical layout. The build range runs from -640 to 1023, an
 * abyssal barrier band separates an upper and a lower layer, and a deep barrier covers the lowest
 * 32 blocks. The helpers classify heights by which side of the barrier's bottom y they fall on.
 */
package com.welnorex.divinity.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class AbyssDimensions {
	public static final ResourceLocation THE_ABYSS_ID = ResourceLocation.fromNamespaceAndPath("divinity", "the_abyss");
	public static final ResourceKey<Level> THE_ABYSS = ResourceKey.create(Registries.DIMENSION, THE_ABYSS_ID);

	public static final int MIN_Y = -640;
	public static final int HEIGHT = 1664;
	/**
	 * -640 + 1664 - 1 = 1023, the top buildable y.
	 */
	public static final int MAX_Y = MIN_Y + HEIGHT - 1;
	public static final int ABYSSAL_BARRIER_MIN_Y = 544;
	public static final int ABYSSAL_BARRIER_MAX_Y = 575;
	public static final int UPPER_LAYER_BOTTOM_Y = ABYSSAL_BARRIER_MAX_Y + 1;
	public static final int UPPER_LAYER_NOMINAL_SURFACE_Y = 760;
	public static final int LAYER_TWO_CEILING_MAX_Y = 224;
	public static final int DEEP_ABYSSAL_BARRIER_MIN_Y = MIN_Y;
	public static final int DEEP_ABYSSAL_BARRIER_MAX_Y = MIN_Y + 31;

	private AbyssDimensions() {
	}

	public static boolean sameLayer(Level level, double y1, double y2) {
		if (!level.dimension().equals(THE_ABYSS)) {
			// Outside the abyss, every pair of heights counts as one layer.
			return true;
		}
		// y 544 and y 543 fall in different layers, while 544 and 1000 share one.
		return y1 >= ABYSSAL_BARRIER_MIN_Y == y2 >= ABYSSAL_BARRIER_MIN_Y;
	}

	/**
	 * Upper heights get the barrier's bottom, so the barrier band belongs to the upper layer.
	 * layerTop is exclusive; for example, y 100 gives the range -640 up to, but not including,
	 * 544.
	 */
	public static int layerBottom(double y) {
		return y >= ABYSSAL_BARRIER_MIN_Y ? ABYSSAL_BARRIER_MIN_Y : MIN_Y;
	}

	public static int layerTop(double y) {
		return y >= ABYSSAL_BARRIER_MIN_Y ? MAX_Y + 1 : ABYSSAL_BARRIER_MIN_Y;
	}
}
