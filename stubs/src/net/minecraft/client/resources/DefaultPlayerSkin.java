// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources;

import java.util.UUID;

public class DefaultPlayerSkin {
    public static PlayerSkin get(UUID id) {
        return null;
    }
}
