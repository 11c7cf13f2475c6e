/*
 * Opens the Oubliette seal when four numbered Void Guardians have died in the Abyss. After
 * register() is called, the death listener filters the entities, sets one bit per guardian index
 * in a saved bitmask, and calls open once all four bits are set. open marks the state as opened,
 * then gathers a two-layer disc of positions around the seal centre. It sorts them nearest first
 * and passes them to AbyssalHeartEvents for timed dissolution. It also plays effects and awards an
 * advancement to nearby players. The opened flag is saved too, so the seal opens at most once per
 * save.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.entity.VoidGuardianEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Tracks the deaths of the four tagged Void Guardians in the Abyss; once all
 *  four have fallen, the Oubliette's seal dissolves. */
public final class OublietteEvents {
    public static final String GUARDIAN_TAG = "DivinityOublietteGuardian";
    private static final String DATA_NAME = "divinity_oubliette";
    /**
     * Four low bits, one for each guardian index from 1 to 4.
     */
    private static final int ALL = 0b1111;

    private OublietteEvents() {
    }

    public static void register() {
        // Deaths are only tracked once this has been called and the listener is on the event bus.
        NeoForge.EVENT_BUS.addListener(OublietteEvents::onDeath);
    }

    /**
     * The state is stored in the given level's own data storage; onDeath only reaches here with
     * the Abyss level.
     */
    private static State state(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(State::new, State::load), DATA_NAME);
    }

    /** The centre of the seal, above the chunk {@link BelowGatewayLocator} finds. */
    public static BlockPos centre(ServerLevel level) {
        ChunkPos chunk = BelowGatewayLocator.locate(level);
        // The fixed height 575 is the upper of the two seal layers that open removes.
        return new BlockPos(chunk.getMiddleBlockX(), 575, chunk.getMiddleBlockZ());
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof VoidGuardianEntity guardian)) return;
        if (guardian.servesPanoptes()) return;
        if (!(guardian.level() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(AbyssDimensions.THE_ABYSS)) return;

        // getInt gives 0 when the tag is missing, so untagged guardians fail the next check and
        // are ignored.
        int index = guardian.getPersistentData().getInt(GUARDIAN_TAG);
        if (index <= 0) return;
        State state = state(level);
        // After the seal has opened, further guardian deaths change nothing.
        if (state.opened) return;
        // Index 1 maps to bit 0 and index 4 to bit 3; index 5 wraps back to bit 0. A repeated
        // index sets the same bit again, so it cannot count twice.
        state.fallen |= 1 << ((index - 1) & 3);
        state.setDirty();
        if (Integer.bitCount(state.fallen & ALL) < 4) return;
        open(level, state);
    }

    /** Dissolves a two-block-thick disc around the centre, nearest blocks first,
     *  and rewards players near the plaza. */
    private static void open(ServerLevel level, State state) {
        // The opened flag is set and marked dirty before the dissolution is scheduled, so a later
        // death returns early at the opened check.
        state.opened = true;
        state.setDirty();
        BlockPos centre = centre(level);
        List<BlockPos> seals = new ArrayList<>();
        int r = 24;
        for (int y = 575; y >= 574; y--) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Keeps a disc of radius 24: x=24, z=0 gives 576, under 600.25, so it stays;
                    // x=24, z=7 gives 625, so it is skipped.
                    if (x * x + z * z >= (r + 0.5) * (r + 0.5)) continue;
                    // The y offset is 0 for layer 575 and -1 for layer 574, relative to the
                    // centre.
                    seals.add(centre.offset(x, y - centre.getY(), z));
                }
            }
        }
        // Sorts by squared distance from the centre, and lower-layer blocks get an extra 0.5. The
        // block straight below the centre scores 1.5, so it comes after the upper neighbour at
        // distance 1.
        seals.sort(Comparator.comparingDouble(p ->
                p.distSqr(centre) + (p.getY() < centre.getY() ? 0.5 : 0.0)));
        AbyssalHeartEvents.scheduleDissolution(level, Vec3.atCenterOf(centre), seals, true, 40);

        Vec3 c = Vec3.atCenterOf(centre);
        // The plaza point keeps the centre's x and z but sits at height 762, where the first two
        // sounds play and the reward radius is measured.
        Vec3 plaza = new Vec3(c.x, 762.0, c.z);
        level.playSound(null, plaza.x, plaza.y, plaza.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.0F, 0.5F);
        level.playSound(null, plaza.x, plaza.y, plaza.z, SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 4.0F, 0.4F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 6.0F, 0.5F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y + 2, c.z, 400, 12, 2, 12, 0.2);
        for (ServerPlayer p : level.players()) {
            // Only players in this level within 320 blocks of the plaza point get the advancement;
            // squared values are compared, so no square root is needed.
            if (p.position().distanceToSqr(plaza) < 320.0 * 320.0) {
                DivinityAdvancements.award(p, "oubliette_seal");
            }
        }
    }

    /**
     * Saved per level under the names Fallen and Opened; missing tags load as 0 and false, so no
     * guardians count as fallen and the seal starts closed.
     */
    private static final class State extends SavedData {
        int fallen;
        boolean opened;

        static State load(CompoundTag tag, HolderLookup.Provider registries) {
            State state = new State();
            state.fallen = tag.getInt("Fallen");
            state.opened = tag.getBoolean("Opened");
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("Fallen", fallen);
            tag.putBoolean("Opened", opened);
            return tag;
        }
    }
}
