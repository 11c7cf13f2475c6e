// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    public ClientboundSectionBlocksUpdatePacket(SectionPos section, ShortSet positions, LevelChunkSection blocks) {
    }
}
