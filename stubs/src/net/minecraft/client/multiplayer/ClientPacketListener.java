// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    public PlayerInfo getPlayerInfo(UUID id) {
        return null;
    }

    public RegistryAccess registryAccess() {
        return null;
    }

    public FeatureFlagSet enabledFeatures() {
        return null;
    }

    public void send(Packet<?> packet) {
    }
}
