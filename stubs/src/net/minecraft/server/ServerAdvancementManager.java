// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server;

import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    @Nullable
    public AdvancementHolder get(ResourceLocation id) { return null; }
}
