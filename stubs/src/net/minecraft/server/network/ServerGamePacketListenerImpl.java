// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {}
    public void teleport(double x, double y, double z, float yRot, float xRot) {}
}
