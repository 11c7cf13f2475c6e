// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;

public class NeoForgeMod {
    public static final Holder<Attribute> CREATIVE_FLIGHT = DeferredHolder.create(
            ResourceKey.<Attribute>createRegistryKey(ResourceLocation.withDefaultNamespace("attribute")),
            ResourceLocation.fromNamespaceAndPath("neoforge", "creative_flight"));

    /**
     * Plain direct holders with default properties, unlike NeoForge's registered water and lava
     * types.
     */
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()));
    public static final Holder<FluidType> LAVA_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()));
}
