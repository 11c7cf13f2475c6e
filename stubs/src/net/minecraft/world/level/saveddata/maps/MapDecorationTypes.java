// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = null;
}
