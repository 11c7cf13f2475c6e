/*
 * Records this mod's temporary cobwebs for each level, keyed by packed block position, with an
 * expiry game time and the block state each web replaced. `place` and `zone` set cobwebs and add
 * entries. A level-tick listener sweeps every 10 ticks, drops expired entries and, where a cobweb
 * still stands, puts back the old block or air. A drops listener empties the drops of any tracked
 * cobweb. The data lives in the level's data storage under `NAME`, and `register` hooks up both
 * listeners.
 */
package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/// The spider's temporary cobwebs — each one remembers when it runs out and what it
/// replaced, for the sweep to put back.
public final class SpiderWebs extends SavedData {

    /**
     * Key under which the level's data storage keeps this record.
     */
    private static final String NAME = "divinity_spider_webs";

    // `was` is null where the web went into air, and for webs loaded from the old format
    private record Web(long until, @Nullable BlockState was) {}

    /**
     * One entry per position, and a later `put` for the same position replaces the earlier entry
     * along with its remembered state.
     */
    private final Map<Long, Web> webs = new HashMap<>();

    private SpiderWebs() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SpiderWebs::tick);
        NeoForge.EVENT_BUS.addListener(SpiderWebs::drops);
    }

    /// Our webs drop nothing.
    private static void drops(BlockDropsEvent event) {
        // Only tracked positions lose their drops, so cobwebs placed any other way still drop
        // normally.
        if (event.getState().is(Blocks.COBWEB) && of(event.getLevel()).webs.containsKey(event.getPos().asLong()))
            event.getDrops().clear();
    }

    private static SpiderWebs of(ServerLevel level) {
        // Builds an empty record the first time a level asks for one; no data-fixer type is given.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(SpiderWebs::new,
                SpiderWebs::load, null), NAME);
    }

    private static SpiderWebs load(CompoundTag tag, HolderLookup.Provider registries) {
        SpiderWebs w = new SpiderWebs();

        // the old packing — positions and expiries, nothing to put back
        long[] at = tag.getLongArray("At");
        long[] until = tag.getLongArray("Until");
        // Reads only up to the shorter array, so arrays of different lengths cannot throw.
        for (int i = 0; i < Math.min(at.length, until.length); i++)
            w.webs.put(at[i], new Web(until[i], null));

        HolderLookup.RegistryLookup<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
        for (Tag t : tag.getList("Webs", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // A missing `Was` reads as null, and the sweep restores air there.
            BlockState was = c.contains("Was") ? NbtUtils.readBlockState(blocks, c.getCompound("Was")) : null;
            // Entries in the list replace any array entry for the same position.
            w.webs.put(c.getLong("At"), new Web(c.getLong("Until"), was));
        }
        return w;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Web> e : webs.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong("At", e.getKey());
            c.putLong("Until", e.getValue().until());
            if (e.getValue().was() != null) c.put("Was", NbtUtils.writeBlockState(e.getValue().was()));
            list.add(c);
        }
        // Only the list form is written, so the `At`/`Until` arrays are gone after the next save.
        tag.put("Webs", list);
        return tag;
    }

    /// Whether a web can go there: air, or a replaceable block that is dry, has no block
    /// entity, is not a tall plant, fire or a web, and that the placer may destroy.
    private static boolean room(ServerLevel level, BlockPos pos, @Nullable Entity by) {
        // Unloaded positions or positions outside the build height never take a web.
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        return state.canBeReplaced() && state.getFluidState().isEmpty() && !state.hasBlockEntity()
                && !(state.getBlock() instanceof DoublePlantBlock)
                && !(state.getBlock() instanceof BaseFireBlock) && !state.is(Blocks.COBWEB)
                && (!(by instanceof LivingEntity l) || CommonHooks.canEntityDestroy(level, pos, l));
    }

    /// Puts a web at {@code pos} for {@code ticks}, remembering what it replaced.
    public static boolean place(ServerLevel level, BlockPos pos, int ticks, @Nullable Entity by) {
        if (!room(level, pos, by)) return false;
        BlockState was = level.getBlockState(pos);
        // `UPDATE_CLIENTS` alone sends no neighbour updates. If the set fails, nothing is
        // recorded.
        if (!level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), Block.UPDATE_CLIENTS)) return false;
        SpiderWebs w = of(level);
        // At game time 1000 with ticks=200, `until` is 1200, and the first sweep at a time of 1200
        // or later clears it. Air is stored as null so that the restore writes plain air.
        w.webs.put(pos.asLong(), new Web(level.getGameTime() + ticks, was.isAir() ? null : was));
        w.setDirty();
        return true;
    }

    /// Webs a rough ball of {@code radius} around {@code at}; returns how many went down.
    public static int zone(ServerLevel level, Vec3 at, double radius, int ticks, @Nullable Entity by,
                           RandomSource random) {
        // For radius 2.5, r=3: all 7³=343 cells are visited but only those with d ≤ 2.5 are kept.
        // Cells with d > 1.5 are skipped half the time, and any cell is skipped 12% of the time.
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(at);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d > radius) continue;
                    // a ragged rim and a few holes inside
                    if (d > radius - 1.0 && random.nextFloat() < 0.5f) continue;
                    if (random.nextFloat() < 0.12f) continue;
                    pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    // Only webs that were actually set are counted.
                    if (place(level, pos, ticks, by)) n++;
                }
            }
        }
        return n;
    }

    private static void tick(LevelTickEvent.Post event) {
        // Runs on server levels only, and only when the game time is a multiple of 10.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 10L != 0L) return;
        SpiderWebs w = of(level);
        // Returns before marking the record dirty when there is nothing to sweep.
        if (w.webs.isEmpty()) return;

        long now = level.getGameTime();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<Map.Entry<Long, Web>> back = new ArrayList<>();
        Iterator<Map.Entry<Long, Web>> it = w.webs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Web> e = it.next();
            pos.set(e.getKey());
            // Unexpired entries stay, and expired entries in unloaded areas wait until their area
            // is loaded.
            if (e.getValue().until() > now || !level.isLoaded(pos)) continue;
            // An expired entry whose block is no longer a cobweb is removed without restoring
            // anything.
            if (level.getBlockState(pos).is(Blocks.COBWEB)) back.add(e);
            it.remove();
        }
        if (back.isEmpty()) {
            // Entries may still have been removed, so the record is saved even when nothing is put
            // back.
            w.setDirty();
            return;
        }

        // put everything back quietly first, then let neighbours and fragile blocks react
        for (Map.Entry<Long, Web> e : back) {
            BlockState was = e.getValue().was();
            pos.set(e.getKey());
            // `UPDATE_KNOWN_SHAPE` stops shape updates during this first pass, so restored
            // neighbours such as both halves of a block do not break on seeing each other
            // half-restored.
            level.setBlock(pos, was != null ? was : Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        for (Map.Entry<Long, Web> e : back) {
            BlockState was = e.getValue().was();
            pos.set(e.getKey());
            // In the second pass, a restored block that can no longer stand is replaced by air
            // with full updates, through `setBlock` and not a destroy.
            if (was != null && !was.canSurvive(level, pos)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                continue;
            }
            // Any other restored block notifies its neighbours of its return.
            level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
        }
        w.setDirty();
    }
}
