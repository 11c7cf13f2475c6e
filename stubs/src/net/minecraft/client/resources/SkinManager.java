// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return null;
    }
}
