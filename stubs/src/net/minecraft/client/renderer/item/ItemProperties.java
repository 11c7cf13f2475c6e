// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
    }
}
