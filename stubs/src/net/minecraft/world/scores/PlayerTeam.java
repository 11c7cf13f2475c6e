// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    public Component getPlayerPrefix() { return null; }
    public Component getPlayerSuffix() { return null; }
}
