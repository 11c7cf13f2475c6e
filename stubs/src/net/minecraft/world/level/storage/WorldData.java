// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    FeatureFlagSet enabledFeatures();

    WorldOptions worldGenOptions();
}
