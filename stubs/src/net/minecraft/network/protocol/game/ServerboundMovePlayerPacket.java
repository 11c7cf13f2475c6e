// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.protocol.game;

public abstract class ServerboundMovePlayerPacket {
    public double getX(double fallback) { return 0.0; }
    public double getY(double fallback) { return 0.0; }
    public double getZ(double fallback) { return 0.0; }
}
