// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {}
    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> items) {}
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {}
}
