// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeTabRegistry {
    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        return List.of();
    }
}
