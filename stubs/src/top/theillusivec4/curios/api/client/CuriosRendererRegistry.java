// Stand-in for the host's type, written from the mod's callers; not the real host.
package top.theillusivec4.curios.api.client;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public class CuriosRendererRegistry {
    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
    }
}
