// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;

public final class RandomState {
    public PositionalRandomFactory getOrCreateRandomFactory(ResourceLocation id) { return null; }
}
