/*
 * Keeps a player's Cold Sweat core and base temperatures at zero by calling the Cold Sweat API
 * through reflection, so nothing here needs Cold Sweat at compile time.
 * maintainNeutralBodyTemperature first asks ensureApi, which on its first call looks up the
 * Temperature class, its CORE and BASE trait constants and its get and set methods, and caches
 * them in static fields. Later calls reuse that cached result. A failure during lookup or
 * invocation leaves apiAvailable false, and because initializationAttempted stays true, the
 * integration then stays off.
 */
package com.welnorex.divinity.compat.coldsweat;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/** Optional soft integration with Cold Sweat. Reflection keeps it absent when the mod is absent. */
public final class ColdSweatCompat {
	private static final String COLD_SWEAT_MOD_ID = "cold_sweat";
	private static final String TEMPERATURE_CLASS = "com.momosoftworks.coldsweat.api.util.Temperature";
	private static final String TRAIT_CLASS = "com.momosoftworks.coldsweat.api.util.Temperature$Trait";
	/**
	 * Tolerance for treating a temperature as zero, so a reading such as 5.0E-8 causes no set
	 * call.
	 */
	private static final double EPSILON = 1.0E-7;
	private static boolean initializationAttempted;
	private static boolean apiAvailable;
	private static Method getTemperature;
	private static Method setTemperature;
	private static Object coreTrait;
	private static Object baseTrait;

	private ColdSweatCompat() {
	}

	public static void maintainNeutralBodyTemperature(ServerPlayer player) {
		if (!ensureApi()) {
			return;
		}

		try {
			double coreTemperature = ((Number) getTemperature.invoke(null, player, coreTrait)).doubleValue();
			double baseTemperature = ((Number) getTemperature.invoke(null, player, baseTrait)).doubleValue();

			// Writes only when a value has drifted beyond EPSILON, which skips a set call on most
			// ticks.
			if (Math.abs(coreTemperature) > EPSILON) {
				setTemperature.invoke(null, player, coreTrait, 0.0);
			}

			if (Math.abs(baseTemperature) > EPSILON) {
				setTemperature.invoke(null, player, baseTrait, 0.0);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// A mismatched API disables the integration instead of affecting normal operation.
			apiAvailable = false;
		}
	}

	private static boolean ensureApi() {
		if (initializationAttempted) {
			return apiAvailable;
		}

		// When Cold Sweat is not loaded, the named classes are never loaded and the answer is
		// cached as false.
		if (!ModList.get().isLoaded(COLD_SWEAT_MOD_ID)) {
			initializationAttempted = true;
			return apiAvailable = false;
		}

		initializationAttempted = true;
		try {
			Class<?> temperatureClass = Class.forName(TEMPERATURE_CLASS);
			// Enum.valueOf needs an enum class type, so the raw Enum subclass is used and its
			// warnings are suppressed.
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Class<? extends Enum> traitClass = Class.forName(TRAIT_CLASS)
				.asSubclass(Enum.class);

			coreTrait = Enum.valueOf(traitClass, "CORE");
			baseTrait = Enum.valueOf(traitClass, "BASE");
			getTemperature = temperatureClass.getMethod("get", LivingEntity.class, traitClass);
			setTemperature = temperatureClass.getMethod("set", LivingEntity.class, traitClass, double.class);
			apiAvailable = true;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
			apiAvailable = false;
		}

		return apiAvailable;
	}
}
