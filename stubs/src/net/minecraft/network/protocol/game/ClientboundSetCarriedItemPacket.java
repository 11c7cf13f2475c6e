// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetCarriedItemPacket(int slot) {
    }
}
