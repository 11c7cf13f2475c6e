/*
 * Stores which player a statue depicts and the block state it is carved from, saves both to NBT
 * and mirrors them to clients. carve sets both, marks the entity changed and pushes a block
 * update; the update tag is the full saved data, so clients read it back through loadAdditional.
 * When the server loads a carved lower half, it records its position, owner and material in
 * StatueData. The given flag is not saved, so it is false again after a reload.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.block.StatueBlock;
import com.welnorex.divinity.faith.StatueData;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A carved player statue: who it depicts and what it is carved from.
 */
public final class StatueBlockEntity
        extends BlockEntity {

    /**
     * Keys shared by saveAdditional and loadAdditional; changing either stops existing statues
     * from reading back what they saved.
     */
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_MATERIAL = "Material";

    /** Which player the statue depicts. Null until it is carved. */
    @Nullable
    private ResolvableProfile owner;

    /** The block it was carved from. */
    private BlockState material = Blocks.STONE.defaultBlockState();

    /** Whether this statue has already been given; not saved. */
    boolean given;

    public StatueBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.STATUE.get(), pos, state);
    }

    @Nullable
    public ResolvableProfile owner() {
        return owner;
    }

    /** The depicted player's id, falling back to the profile's own. */
    @Nullable
    public UUID ownerId() {
        return owner == null ? null : owner.id().orElse(owner.gameProfile().getId());
    }

    public String ownerName() {
        // An uncarved statue answers "?" instead of null, and a carved one prefers the name stored
        // in the profile over the game profile's.
        return owner == null ? "?" : owner.name().orElse(owner.gameProfile().getName());
    }

    public boolean given() {
        return given;
    }

    public void markGiven() {
        given = true;
    }

    public BlockState material() {
        return material;
    }

    /** Sets who the statue depicts and what it is carved from, and sends the
     *  change to clients. */
    public void carve(GameProfile profile, BlockState material) {
        owner = new ResolvableProfile(profile);
        this.material = material;
        setChanged();
        // Flags 3 notify neighbours and send the change to clients, which then receive
        // getUpdatePacket's data with the new owner and material.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the lower half of a carved statue is recorded in the server's statue data.
        if (level instanceof ServerLevel server && owner != null
                && StatueBlock.isLower(getBlockState())) {
            // This runs on every server load of a carved lower half, so the same statue is put
            // again each time its chunk loads.
            StatueData.get(server.getServer())
                    .put(server, worldPosition, ownerId(), ownerName(), material);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            // If encoding fails, result() is empty and no Owner key is written, so the statue
            // reads back as uncarved.
            ResolvableProfile.CODEC.encodeStart(NbtOps.INSTANCE, owner).result()
                    .ifPresent(t -> tag.put(TAG_OWNER, t));
        }
        tag.put(TAG_MATERIAL, NbtUtils.writeBlockState(material));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unparseable Owner tag leaves the statue uncarved.
        owner = tag.contains(TAG_OWNER)
                ? ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, tag.get(TAG_OWNER)).result().orElse(null)
                : null;
        // Without a Material tag, the current material, stone for a new entity, is kept.
        if (tag.contains(TAG_MATERIAL)) {
            material = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK),
                    tag.getCompound(TAG_MATERIAL));
            // An air material is replaced by stone, the same default a new statue starts with.
            if (material.isAir()) material = Blocks.STONE.defaultBlockState();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get both owner and material this way; given is not part of it.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
