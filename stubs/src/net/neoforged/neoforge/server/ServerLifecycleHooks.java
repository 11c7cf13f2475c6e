// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    public static MinecraftServer getCurrentServer() {
        return null;
    }
}
