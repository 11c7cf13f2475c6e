// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;

public class PlayerAdvancements {
    public boolean award(AdvancementHolder advancement, String criterion) { return false; }
}
