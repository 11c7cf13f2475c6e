// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
    }
}
