/*
 * Registers three mob effects, two marked beneficial and one harmful, each handed a color value.
 * What each effect does lives in its own effect class.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.effect.AncientAmplificationEffect;
import com.welnorex.divinity.effect.AncientAwakeningEffect;
import com.welnorex.divinity.effect.AwakeningExhaustionEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMobEffects {

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "divinity");

    /**
     * The hex argument is the effect's RGB color, passed to the MobEffect constructor alongside
     * its category.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ANCIENT_AMPLIFICATION =
            EFFECTS.register("ancient_amplification",
                    () -> new AncientAmplificationEffect(MobEffectCategory.BENEFICIAL, 0xFFD84A));

    public static final DeferredHolder<MobEffect, MobEffect> ANCIENT_AWAKENING =
            EFFECTS.register("ancient_awakening",
                    () -> new AncientAwakeningEffect(MobEffectCategory.BENEFICIAL, 0xD95CFF));

    public static final DeferredHolder<MobEffect, MobEffect> AWAKENING_EXHAUSTION =
            EFFECTS.register("awakening_exhaustion",
                    () -> new AwakeningExhaustionEffect(MobEffectCategory.HARMFUL, 0x5A555F));

    private ModMobEffects() {}

    /**
     * These holders resolve only after this register is attached to the mod event bus and
     * registration has run.
     */
    public static void register(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }
}
