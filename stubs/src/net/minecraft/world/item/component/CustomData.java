// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {}

    public CompoundTag copyTag() { return null; }
    public boolean contains(String key) { return false; }
}
