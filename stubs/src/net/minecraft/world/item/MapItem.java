// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        return ItemStack.EMPTY;
    }

    public static void lockMap(Level level, ItemStack stack) {}
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {}
}
