// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.multiplayer;

import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    public PlayerSkin getSkin() {
        return null;
    }
}
