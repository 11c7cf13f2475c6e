/*
 * Registers the mod's particle types under the divinity namespace, through a DeferredRegister that
 * register attaches to the mod event bus.
 */
package com.welnorex.divinity.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {

    /**
     * Ids here get the divinity namespace; the holders below resolve only once register has run on
     * the mod bus.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "divinity");

    /** Bubbles rising from ancient blood; the client draws it with AncientBloodBubbleParticle. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ANCIENT_BLOOD_BUBBLE =
            PARTICLE_TYPES.register("ancient_blood_bubble", () -> new SimpleParticleType(false));

    /**
     * No instances; the class only holds static registrations.
     */
    private ModParticles() {}

    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }
}
