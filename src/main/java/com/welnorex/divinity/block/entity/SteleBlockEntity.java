/*
 * Keeps a stele's scene as a string id, empty until a scene is set. setScene stores the scene's id
 * and marks the entity changed, while scene() looks the id up again on each call, giving null when
 * it names no scene. The id is saved under "Scene" and is also the whole update tag sent to
 * clients.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.block.stele.SteleScene;
import com.welnorex.divinity.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the scene a carved Stele depicts, as its id.
 */
public final class SteleBlockEntity
        extends BlockEntity {

    private String scene = "";

    public SteleBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.STELE.get(), pos, state);
    }

    /** The depicted scene, or null if the id names none. */
    @Nullable
    public SteleScene scene() {
        return SteleScene.byId(scene);
    }

    public void setScene(SteleScene scene) {
        this.scene = scene.id;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Scene", scene);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without a Scene key reads as an empty string.
        scene = tag.getString("Scene");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the scene id travels to clients, which read it back through loadAdditional.
        CompoundTag tag = new CompoundTag();
        tag.putString("Scene", scene);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag, so it carries just the scene id.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
