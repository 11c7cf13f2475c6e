package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the Astral Godblade. While bound to an Abyssal Heart the blade cannot be taken; the
 * bound flag is re-checked against the heart every second and drops once the heart is gone,
 * with sound and particles on the falling edge.
 */
public final class AstralReceptacleBlockEntity extends BlockEntity {
    /** Every receptacle currently loaded on the client. */
    public static final Set<AstralReceptacleBlockEntity> CLIENT_RECEPTACLES =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static final String NBT_BLADE = "Blade";
    private static final String NBT_HEART = "HeartOffset";
    private static final String NBT_BOUND = "Bound";

    private ItemStack blade = ItemStack.EMPTY;
    /** Offset to this keep's heart, persisted at bind time; null = never bound. */
    @Nullable
    private BlockPos heartOffset;
    /** Whether the heart at the stored offset still stands; the visuals read it. */
    private boolean bound;

    // server revalidation
    private boolean checked;
    private int timer;

    // client animation state
    private boolean clientWasBound;
    /** Ticks since the bond broke; -1 = not releasing. */
    private int releaseAge = -1;
    /** Client tick counter for the animations. */
    private int age;

    public AstralReceptacleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ASTRAL_RECEPTACLE.get(), pos, state);
    }

    public boolean hasBlade() {
        return !blade.isEmpty();
    }

    public ItemStack getBlade() {
        return blade;
    }

    public boolean isBound() {
        return bound;
    }

    /** Client only: ticks since the bond broke, or -1 once the releasing phase is over. */
    public int getReleaseAge() {
        return releaseAge;
    }

    /** Client only: the animation clock. */
    public int getAge() {
        return age;
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        // Runs on the first tick after load, while checked is still false, and after that every
        // 20th tick (once a second at 20 ticks per second).
        if (++timer % 20 != 0 && checked) return;
        checked = true;

        boolean shouldBeBound = bound;
        if (heartOffset == null) {
            shouldBeBound = false; // nothing to revalidate against
        } else {
            BlockPos heartPos = pos.offset(heartOffset);
            if (level.isLoaded(heartPos)) {
                shouldBeBound = level.getBlockState(heartPos).is(ModBlocks.ABYSSAL_HEART.get());
            }
            // else the chunk is unloaded: trust the flag rather than faking an unbind
        }

        // Only a real change saves, syncs and plays effects; rebinding is silent and only the
        // true-to-false edge gets the snap.
        if (shouldBeBound == bound) return;
        bound = shouldBeBound;
        setChanged();
        sync();
        if (!bound) {
            // Broken bond: the tether snaps, the keep screams.
            Vec3 c = Vec3.atCenterOf(pos).add(0, 2.5, 0);
            level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 3.0F, 0.5F);
            level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, 3.0F, 1.6F);
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3.0F, 0.6F);
            level.sendParticles(ParticleTypes.SCULK_SOUL,
                    c.x, c.y, c.z, 40, 1.5, 1.5, 1.5, 0.05);
            level.sendParticles(ParticleTypes.END_ROD,
                    c.x, c.y, c.z, 60, 0.6, 1.6, 0.6, 0.12);
        }
    }

    /** Hands the blade to the player, or refuses with sculk effects while still bound. */
    public void take(ServerLevel level, Player player) {
        if (blade.isEmpty()) return;
        if (bound) {
            level.playSound(null, worldPosition, SoundEvents.SCULK_CLICKING, SoundSource.BLOCKS, 2.0F, 0.5F);
            level.playSound(null, worldPosition, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 2.0F, 0.6F);
            Vec3 c = Vec3.atCenterOf(worldPosition).add(0, 2.0, 0);
            level.sendParticles(ParticleTypes.SCULK_CHARGE_POP,
                    c.x, c.y, c.z, 20, 0.8, 1.2, 0.8, 0.02);
            return;
        }
        // The slot is emptied before the hand-off, so the stack never sits in both the receptacle
        // and the player.
        ItemStack taken = blade;
        blade = ItemStack.EMPTY;
        // Empty main hand first, then the inventory; if both are full the blade drops at the
        // player's feet rather than being lost.
        if (player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, taken);
        } else if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
        Vec3 c = Vec3.atCenterOf(worldPosition).add(0, 2.5, 0);
        level.playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 3.0F, 0.7F);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 3.0F, 0.5F);
        level.sendParticles(ParticleTypes.END_ROD,
                c.x, c.y, c.z, 80, 0.4, 1.4, 0.4, 0.18);
        level.sendParticles(ParticleTypes.FLASH,
                c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        setChanged();
        sync();
    }

    /** Sets one Astral Godblade from the stack into the empty receptacle. */
    public void place(ServerLevel level, Player player, ItemStack stack) {
        if (!blade.isEmpty() || !stack.is(ModItems.ASTRAL_GODBLADE.get())) return;
        // The copy comes before consume, because consume shrinks the very stack being copied.
        blade = stack.copyWithCount(1);
        stack.consume(1, player);
        level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0F, 1.4F);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 3.0F, 0.7F);
        setChanged();
        sync();
    }

    public void dropBlade(Level level, BlockPos pos) {
        // Server only, so the blade drops once and not again from the client copy.
        if (level.isClientSide) return;
        // Drop the blade into the world rather than void it.
        if (!blade.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, blade);
            // Cleared so a repeated call cannot drop a second blade.
            blade = ItemStack.EMPTY;
        }
    }

    private void sync() {
        if (level == null) return;
        BlockState state = getBlockState();
        // Same old and new state, so only the block entity data goes out; the client visuals read
        // bound from it.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    /** Client world ticker: advances the visual clock and catches the falling edge. */
    public void clientTick() {
        age++;
        // Falling edge as seen on the client: the last tick saw bound, this one does not.
        if (clientWasBound && !bound) {
            releaseAge = 0;
        } else if (releaseAge >= 0) {
            // Counts 0..60 and then resets to -1, so the release phase lasts 61 ticks.
            releaseAge = ++releaseAge > 60 ? -1 : releaseAge;
        }
        clientWasBound = bound;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) {
            CLIENT_RECEPTACLES.add(this);
            // Starts from the loaded flag, so only a change after load counts as a falling edge.
            clientWasBound = bound;
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide) {
            CLIENT_RECEPTACLES.remove(this);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty blade is not written; load reads the missing key as EMPTY.
        if (!blade.isEmpty()) {
            tag.put(NBT_BLADE, blade.save(registries));
        }
        if (heartOffset != null) {
            tag.putIntArray(NBT_HEART, new int[]{heartOffset.getX(), heartOffset.getY(), heartOffset.getZ()});
        }
        tag.putBoolean(NBT_BOUND, bound);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        blade = tag.contains(NBT_BLADE, Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound(NBT_BLADE))
                : ItemStack.EMPTY;
        int[] pos = tag.getIntArray(NBT_HEART);
        // Any array that is not length 3, including a missing key read as empty, means never
        // bound.
        heartOffset = pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
        // Without a saved flag, a stored offset implies a live bond.
        bound = tag.contains(NBT_BOUND) ? tag.getBoolean(NBT_BOUND) : heartOffset != null;
    }

    // Chunk (re)load and block updates ride the vanilla BlockEntity tag path.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reuses the full save, so the client gets the blade, the offset and the bound flag.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
