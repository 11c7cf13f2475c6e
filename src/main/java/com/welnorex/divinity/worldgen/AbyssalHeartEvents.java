/*
 * Stops abyssal seals from being broken outside creative mode and runs queued seal dissolutions
 * over game ticks. scheduleDissolution copies a seal list into an entry in the level's Pending
 * saved data. Once an entry is due and its Heart's chunk is loaded, the post-tick listener may
 * place a sculk catalyst at the Heart, then every two ticks removes up to perStep seals from the
 * front of the list, with effects. At server stop, loaded entries are finished at once without
 * effects. Whatever remains is saved and loaded by Pending.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.entity.AncientWardenFx;
import com.welnorex.divinity.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Abyssal seals can only be broken in creative mode. Scheduled dissolutions
 * remove the seals around a Heart a few at a time, in list order, and are kept
 * in the level's saved data until they finish.
 */
public final class AbyssalHeartEvents {

    private static final String DATA_NAME = "divinity_abyssal_seal_dissolutions";

    private AbyssalHeartEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AbyssalHeartEvents::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(AbyssalHeartEvents::onLevelTick);
        NeoForge.EVENT_BUS.addListener(AbyssalHeartEvents::onServerStopping);
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getState().is(ModBlocks.ABYSSAL_SEAL.get()) && !event.getPlayer().getAbilities().instabuild) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns the level's Pending, loading it or creating an empty one on first use, so every
     * caller in a level shares one list.
     */
    private static Pending pending(ServerLevel level) {
        return level.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Pending::new, Pending::load), DATA_NAME);
    }

    /** Queues a dissolution that withers the Heart and removes two seals per step. */
    public static void scheduleDissolution(ServerLevel level, Vec3 heart, List<BlockPos> seals) {
        scheduleDissolution(level, heart, seals, false, 2);
    }

    /** A heartless dissolution leaves the Heart alone and simply turns the seals into air. */
    public static void scheduleDissolution(ServerLevel level, Vec3 heart, List<BlockPos> seals, boolean heartless, int perStep) {
        // An empty list is dropped here, so the Heart is not withered and no bloom sound plays.
        if (seals.isEmpty()) {
            return;
        }
        Pending pending = pending(level);
        // The caller's list is copied. The first step is due 20 ticks later: an entry scheduled at
        // game time 1000 runs no earlier than 1020.
        Dissolution dissolution = new Dissolution(BlockPos.containing(heart), new ArrayList<>(seals),
                level.getGameTime() + 20L, false);
        dissolution.heartless = heartless;
        // A step size of zero or less becomes 1, so each due step tries at least one seal.
        dissolution.perStep = Math.max(1, perStep);
        pending.list.add(dissolution);
        pending.setDirty();
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Pending pending = pending(level);
        if (pending.list.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        Iterator<Dissolution> iterator = pending.list.iterator();
        while (iterator.hasNext()) {
            Dissolution d = iterator.next();
            if (now < d.nextTick) {
                continue;
            }
            if (!d.started) {
                // Only the first step waits for the Heart's chunk. Once started, an entry goes on
                // seal by seal whether or not the Heart is loaded.
                if (!level.isLoaded(d.heartPos)) {
                    continue; // wait until the Heart's chunk is loaded
                }
                d.started = true;
                if (!d.heartless) {
                    witherHeart(level, d.heartPos);
                }
            }
            // Tries up to perStep seals from the front of the list. With perStep 2 and five seals,
            // successive steps take 2, 2, then 1.
            for (int i = 0; i < d.perStep && !d.seals.isEmpty(); i++) {
                BlockPos sealPos = d.seals.get(0);
                // An unloaded seal ends this step and stays at the front, so list order is kept
                // and it is retried at the next step.
                if (!level.isLoaded(sealPos)) {
                    break;
                }
                d.seals.remove(0);
                BlockState state = level.getBlockState(sealPos);
                // A position that no longer holds a seal or bars is still taken off the list and
                // counts toward perStep, but its block is left alone.
                if (dissolvable(state)) {
                    Vec3 at = Vec3.atCenterOf(sealPos);
                    if (d.heartless) {
                        level.setBlock(sealPos, Blocks.AIR.defaultBlockState(), 3);
                        // i counts the seals tried in this step, so particles show for the first
                        // and every fourth after it. With perStep 2, only the first seal of each
                        // step shows them.
                        if (i % 4 == 0) {
                            level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0.05);
                            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 4, 0.4, 0.2, 0.4, 0.05);
                        }
                        // The sound plays at i equal to 0, 12, 24 and so on, which limits noise
                        // when large steps clear many blocks.
                        if (i % 12 == 0) {
                            level.playSound(null, sealPos, SoundEvents.SCULK_BLOCK_BREAK, SoundSource.BLOCKS, 2.0F, 0.5F);
                        }
                    } else {
                        dissolve(level, d.heartPos, sealPos);
                        AncientWardenFx.sealDissolve(level, at);
                        level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y, at.z, 4, 0.3, 0.3, 0.3, 0.03);
                        level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 6, 0.35, 0.35, 0.35, 0.02);
                        level.playSound(null, sealPos, SoundEvents.SCULK_BLOCK_BREAK, SoundSource.BLOCKS, 1.5F, 0.6F);
                    }
                }
            }
            // The next step is due two ticks later even when nothing was removed, such as while
            // waiting on an unloaded seal.
            d.nextTick = now + 2;
            if (d.seals.isEmpty()) {
                if (!d.heartless) {
                    level.playSound(null, d.heartPos, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 4.0F, 0.5F);
                }
                iterator.remove();
            }
        }
        // Marked dirty after any pass over a non-empty list, because nextTick changes even when no
        // seal does.
        pending.setDirty();
    }

    /** Finishes, without effects, whatever is still loaded at shutdown; the rest stays saved. */
    private static void onServerStopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            Pending pending = pending(level);
            if (pending.list.isEmpty()) {
                continue;
            }
            Iterator<Dissolution> iterator = pending.list.iterator();
            while (iterator.hasNext()) {
                Dissolution d = iterator.next();
                // Entries whose Heart chunk is unloaded are left for the next session, even if
                // already started.
                if (!level.isLoaded(d.heartPos)) {
                    continue;
                }
                if (!d.started) {
                    d.started = true;
                    if (!d.heartless) {
                        witherHeart(level, d.heartPos);
                    }
                }
                // Removes seals from the front until one lies in an unloaded chunk. That seal and
                // the ones after it stay saved in order.
                while (!d.seals.isEmpty() && level.isLoaded(d.seals.get(0))) {
                    BlockPos sealPos = d.seals.remove(0);
                    BlockState state = level.getBlockState(sealPos);
                    if (dissolvable(state)) {
                        if (d.heartless) {
                            level.setBlock(sealPos, Blocks.AIR.defaultBlockState(), 3);
                        } else {
                            dissolve(level, d.heartPos, sealPos);
                        }
                    }
                }
                // Partly finished entries keep started set, so the Heart is not withered a second
                // time after a restart.
                if (d.seals.isEmpty()) {
                    iterator.remove();
                }
            }
            pending.setDirty();
        }
    }

    private static boolean dissolvable(BlockState state) {
        return state.is(ModBlocks.ABYSSAL_SEAL.get()) || state.is(ModBlocks.ABYSSAL_BARS.get());
    }

    /** Places a sculk catalyst at the Heart's position if that spot is empty. */
    private static void witherHeart(ServerLevel level, BlockPos heartPos) {
        if (level.isLoaded(heartPos) && level.getBlockState(heartPos).isAir()) {
            level.setBlock(heartPos, Blocks.SCULK_CATALYST.defaultBlockState(), 3);
        }
    }

    private static void dissolve(ServerLevel level, BlockPos heartPos, BlockPos pos) {
        // Seals in the column directly above the Heart become twisting vines
        // where they can survive; everything else becomes air.
        boolean artery = pos.getX() == heartPos.getX() && pos.getZ() == heartPos.getZ() && pos.getY() > heartPos.getY();
        BlockState replacement = Blocks.AIR.defaultBlockState();
        if (artery) {
            BlockState vine = Blocks.TWISTING_VINES.defaultBlockState();
            if (vine.canSurvive(level, pos)) {
                replacement = vine;
            }
        }
        level.setBlock(pos, replacement, 3);
    }

    private static final class Dissolution {
        final BlockPos heartPos;
        final List<BlockPos> seals;
        long nextTick;
        /**
         * Set once the Heart has been handled, so witherHeart runs at most once per entry.
         */
        boolean started;
        boolean heartless;
        int perStep = 2;

        Dissolution(BlockPos heartPos, List<BlockPos> seals, long nextTick, boolean started) {
            this.heartPos = heartPos;
            this.seals = seals;
            this.nextTick = nextTick;
            this.started = started;
        }
    }

    /**
     * Holds one level's dissolutions, saved as a Dissolutions list of compounds with positions
     * packed into longs.
     */
    private static final class Pending extends SavedData {
        final List<Dissolution> list = new ArrayList<>();

        static Pending load(CompoundTag tag, HolderLookup.Provider registries) {
            Pending pending = new Pending();
            ListTag list = tag.getList("Dissolutions", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                List<BlockPos> seals = new ArrayList<>();
                for (long packed : entry.getLongArray("Seals")) {
                    seals.add(BlockPos.of(packed));
                }
                // Entries with no seals left are dropped on load.
                if (seals.isEmpty()) {
                    continue;
                }
                Dissolution d = new Dissolution(BlockPos.of(entry.getLong("Heart")), seals,
                        entry.getLong("NextTick"), entry.getBoolean("Started"));
                d.heartless = entry.getBoolean("Heartless");
                // Entries saved without PerStep load with 2, and saved values below 1 become 1.
                d.perStep = entry.contains("PerStep") ? Math.max(1, entry.getInt("PerStep")) : 2;
                pending.list.add(d);
            }
            return pending;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Dissolution d : this.list) {
                CompoundTag entry = new CompoundTag();
                entry.putLong("Heart", d.heartPos.asLong());
                long[] packed = new long[d.seals.size()];
                for (int i = 0; i < packed.length; i++) {
                    packed[i] = d.seals.get(i).asLong();
                }
                entry.put("Seals", new LongArrayTag(packed));
                entry.putLong("NextTick", d.nextTick);
                entry.putBoolean("Started", d.started);
                entry.putBoolean("Heartless", d.heartless);
                entry.putInt("PerStep", d.perStep);
                list.add(entry);
            }
            tag.put("Dissolutions", list);
            return tag;
        }
    }
}
