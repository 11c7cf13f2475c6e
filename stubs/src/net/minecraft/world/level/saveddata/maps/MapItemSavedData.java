// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class MapItemSavedData {
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String type, Holder<MapDecorationType> decoration) {}
}
