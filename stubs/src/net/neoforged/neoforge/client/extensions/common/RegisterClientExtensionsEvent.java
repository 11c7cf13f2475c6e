// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Records the client extensions the mod registers for each item, block, mob effect and fluid type, in order. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();
    private final Map<Block, IClientBlockExtensions> blocks = new LinkedHashMap<>();
    private final Map<MobEffect, IClientMobEffectExtensions> mobEffects = new LinkedHashMap<>();
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes = new LinkedHashMap<>();

    public RegisterClientExtensionsEvent() {
    }

    /**
     * Each register method here silently replaces an earlier entry for the same target, while
     * NeoForge throws on a duplicate registration.
     */
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            this.items.put(item, extensions);
        }
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            this.blocks.put(block, extensions);
        }
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... mobEffects) {
        for (MobEffect effect : mobEffects) {
            this.mobEffects.put(effect, extensions);
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) {
            this.fluidTypes.put(type, extensions);
        }
    }

    public Map<Item, IClientItemExtensions> getItems() {
        return Collections.unmodifiableMap(items);
    }

    public Map<Block, IClientBlockExtensions> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public Map<MobEffect, IClientMobEffectExtensions> getMobEffects() {
        return Collections.unmodifiableMap(mobEffects);
    }

    public Map<FluidType, IClientFluidTypeExtensions> getFluidTypes() {
        return Collections.unmodifiableMap(fluidTypes);
    }
}
