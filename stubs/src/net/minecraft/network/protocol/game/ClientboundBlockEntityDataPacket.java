// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockEntity blockEntity;

    private ClientboundBlockEntityDataPacket(BlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity);
    }
}
