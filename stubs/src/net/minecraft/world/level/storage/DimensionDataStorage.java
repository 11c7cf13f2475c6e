// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) { return null; }
}
