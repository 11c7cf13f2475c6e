/*
 * Runs the Divine Altar's rituals on the server and mirrors them to clients as particles. A
 * player's empty-hand use or a rising redstone edge calls tryStart. tryStart matches the heart and
 * the pillar contents against the ritual registry, checks conditions and cost, then records the
 * start time and samples the offerings. serverTick then drives the phase machine: CHARGING either
 * completes or spawns a bound creature (ENCOUNTER), whose death leads to FINISHING and then
 * complete. complete and fail both pay out or refund, record aftermath fields and clear the
 * ritual, and an abyss_gate outcome arms a rift that tickRift runs on its own clock. Every change
 * goes through setChanged, which saves, syncs the full tag to clients and refreshes comparators.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.ascension.AscensionRitual;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.block.AltarPart;
import com.welnorex.divinity.block.DivineAltarBlock;
import com.welnorex.divinity.block.DivineAltarPillarBlock;
import com.welnorex.divinity.block.PillarSection;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.menu.DivineAltarPillarMenu;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModTags;
import com.welnorex.divinity.ritual.altar.AbyssRift;
import com.welnorex.divinity.ritual.altar.AltarConstellation;
import com.welnorex.divinity.ritual.altar.AltarPhases;
import com.welnorex.divinity.ritual.altar.AltarRefunds;
import com.welnorex.divinity.ritual.altar.AltarRitual;
import com.welnorex.divinity.ritual.altar.AltarRitualRegistries;
import com.welnorex.divinity.ritual.altar.AltarSanctuary;
import com.welnorex.divinity.ritual.altar.RitualEncounterDefinition;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;

/**
 * The block entity at the centre of the Divine Altar: it holds the heart, runs the
 * rituals that the heart and the surrounding pillars' offerings match, and keeps the
 * Abyss rift some of them tear open.
 *
 * <p>The charge is derived from {@code (gameTime - startTime)}, so a ritual survives
 * saving and loading without accumulated state.
 */
public final class DivineAltarBlockEntity extends BlockEntity {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written into every save under AltarVersion.
     */
    private static final int VERSION = 3;

    /** Sentinel for "never happened". */
    private static final long NEVER = Long.MIN_VALUE >> 2;

    /** How long the encounter creature may be missing before the ritual breaks. */
    private static final int ENCOUNTER_MISSING_TIMEOUT_TICKS = 300;

    /**
     * Saved by name in the ritual tag, and an unknown name loads as CHARGING. spawnEncounter moves
     * CHARGING to ENCOUNTER, onEncounterEntityDefeated moves ENCOUNTER to FINISHING, and complete
     * or fail end any phase, after which clearRitual sets it back to CHARGING.
     */
    public enum Phase {
        /** Pillars waking, the charge running. */
        CHARGING,

        /** A ritual creature has been spawned; the altar waits for its defeat. */
        ENCOUNTER,

        /** The creature was defeated; completion follows after a short delay. */
        FINISHING
    }

    /**
     * tryStart returns these in the order its checks run: BUSY, RIFT_OPEN and INCOMPLETE are
     * tested before any matching. useEmptyHand reacts only to INCOMPLETE, EMPTY, NO_RITUAL and
     * MISSING_PILLARS, and ignores the rest.
     */
    public enum StartResult {
        /**
         * The only result after which experience may have been taken and the ritual fields are
         * set.
         */
        STARTED,
        /** Already running a ritual, or a pillar belongs to another altar's ritual. */
        BUSY,
        /** A rift is open. */
        RIFT_OPEN,
        /** The altar structure is missing parts. */
        INCOMPLETE,
        /** Neither a heart nor any pillar contents. */
        EMPTY,
        /** No ritual matches. */
        NO_RITUAL,
        /** A ritual matches except for pillars that are not standing. */
        MISSING_PILLARS,
        /** Dimension, weather, time of day or sky. */
        CONDITION,
        /** Fewer than {@code ritual.experienceLevels()} experience levels. */
        NOT_ENOUGH_XP,
        /** The ritual costs levels, but no player started it. */
        NEEDS_PLAYER,
        /** The outcome cannot happen in this world. */
        IMPOSSIBLE,
        /** An ascension ritual started without a player. */
        NEEDS_ASCENDANT,
        /** The player does not meet the ascension's requirements. */
        UNWORTHY,
        /** A bigger heart stack would complete a ritual. */
        MORE_HEART
    }

    /** The item resting on top of the altar. */
    private ItemStack heart = ItemStack.EMPTY;

    /**
     * One instance per altar; the inner class reads and writes the heart field directly, so
     * automation and players see the same stack.
     */
    private final IItemHandler handler = new Handler();

    // ── Ritual state ────────────────────────────────────────────────────────

    private @Nullable ResourceLocation ritualId;
    /**
     * Game time the ritual began; progress() derives the charge from gameTime minus this, so
     * nothing has to be counted per tick.
     */
    private long startTime;
    /**
     * Charge length in ticks; loadRitual clamps it to at least 1, which keeps the divisions in
     * progress() and phaseSounds away from zero.
     */
    private int duration = 1;
    /**
     * Copied from the ritual at start and into failedColor or completedColor when the ritual ends;
     * clearRitual leaves it as it was.
     */
    private int color = 0xFFD36B;
    /**
     * Compared with the string "ascension" by isRaising, getAscendant, abandonAscension,
     * releaseAscendant and saveAdditional; clearRitual sets it to the empty string.
     */
    private String outcomeType = "";
    /**
     * Set at start when the ritual keeps its heart or has no heart at all; the renderer reads it
     * through keepsHeart().
     */
    private boolean keepHeart;
    /** 4 = the inner pillars only, 8 = all pillars. Fixed at start. */
    private int circle = 4;
    /**
     * UUID of the starting player, null for redstone starts; refunds, ascension and advancements
     * all look the player up by it, so that player may be offline.
     */
    private @Nullable UUID invoker;
    /** Experience levels taken at start, refunded on failure. */
    private int paidLevels;

    /**
     * A sample of what each pillar offers, taken at start without shrinking the
     * pillar; the offerings are consumed at completion. Empty where a pillar gives nothing.
     */
    private final ItemStack[] pillarGives = new ItemStack[8];
    /**
     * Copy of the heart at start; stillValid fails the charge once the live heart no longer
     * matches it in item, count and components.
     */
    private ItemStack heartSnapshot = ItemStack.EMPTY;
    /**
     * Decides which tick method serverTick dispatches to, and whether progress() reads the clock
     * or reports 1.
     */
    private Phase phase = Phase.CHARGING;
    /**
     * Game time the current phase began: equal to startTime while charging, then reset on entering
     * ENCOUNTER and FINISHING; tickFinishing measures finishTicks from it.
     */
    private long phaseStart;
    /**
     * Delay between the creature's defeat and completion, taken from the encounter's
     * completionDelayTicks; 0 when the ritual has no encounter, so FINISHING completes on its
     * first tick.
     */
    private int finishTicks;
    /**
     * Fresh random id per start. It is bound into the encounter creature and checked on every
     * report, so a creature left from an earlier ritual of this altar cannot count for the current
     * one.
     */
    private @Nullable UUID instanceId;
    /**
     * UUID of the spawned ritual creature while in ENCOUNTER; cleared as soon as it dies or is
     * aborted.
     */
    private @Nullable UUID encounterEntity;
    /**
     * Consecutive ENCOUNTER ticks without the creature present. Presence or a heartbeat resets it,
     * and since it is not saved, a reload also restarts it at zero.
     */
    private int encounterMissingTicks;
    /** Where the ascending player stood when the lift began. Null outside an ascension. */
    private @Nullable Vec3 ascendantFrom;
    /** Last game time the ascending player was near the altar. */
    private long ascendantSeenAt;

    // ── Aftermath ───────────────────────────────────────────────────────────

    private long completedAt = NEVER;
    /**
     * The completed fields live on after clearRitual. The renderer reads them through getters,
     * night() and aftermathSounds time off completedAt, and completedCircle also picks which
     * chains snap in riftSounds.
     */
    private int completedColor = 0xFFD36B;
    private boolean completedWithItem;
    private String completedOutcome = "";
    private @Nullable ResourceLocation completedRitual;
    private int completedCircle = 4;
    /** Bit mask of the pillars that gave to the last completed ritual. */
    private int completedPillars;

    /**
     * Failure aftermath: night() fades failedNight out over AltarPhases.FAIL_TICKS counted from
     * this time.
     */
    private long failedAt = NEVER;
    private int failedColor = 0xFFD36B;
    /**
     * Darkness reached at failure, 0..1: the charge's nightfall if charging, otherwise 1.
     */
    private float failedNight;
    private int failedCircle = 4;

    // ── Abyss rift ──────────────────────────────────────────────────────────

    private long riftAt = NEVER;
    /**
     * How long the rift stays open, in ticks; clamped to AbyssRift.MIN_TICKS..MAX_TICKS when
     * created and to 300..6000 when loaded.
     */
    private int riftTicks = AbyssRift.DEFAULT_TICKS;
    private int riftRadius = AbyssRift.DEFAULT_RADIUS;
    private int riftHeight = AbyssRift.DEFAULT_HEIGHT;

    /** Server-side pull velocity per player. */
    private final Map<UUID, Vec3> riftDrawn = new HashMap<>();

    /** Equals {@code riftAt} once the current rift has imploded. */
    private long riftImploded = NEVER;

    /** Entities the pull lifted off the ground; their falls are cushioned. */
    private final Set<UUID> riftHeld = new HashSet<>();

    /** Entities whose dimension change was refused; the rift leaves them alone. */
    private final Set<UUID> riftRefused = new HashSet<>();

    /** Landing spots in the Abyss, cycled through. */
    private @Nullable List<Vec3> riftLandings;

    /**
     * Index of the next landing; used modulo the list size, so spots repeat in order. Neither it
     * nor the list is saved, and the list is rebuilt on demand.
     */
    private int riftLanding;

    /** Last redstone state seen - only the rising edge starts a ritual. */
    private boolean powered;

    /** Whether the structure has been checked since load. */
    private boolean checkedStructure;

    /** Stacks waiting to be spilled into the world on the first tick or when the altar breaks. */
    private final List<ItemStack> pendingDrops = new ArrayList<>();

    /** Whether a ritual could start now; read by the comparator. */
    private boolean readyCache;

    /**
     * Last signal sent to comparators. It starts at -1, outside the 0..15 range, so the first
     * refresh always notifies neighbours.
     */
    private int lastComparator = -1;

    /**
     * Client only: the completedAt whose burst was already drawn. The burst is checked over six
     * ticks but drawn just once.
     */
    private long clientBurstShown = NEVER;

    /**
     * The block entity type comes from the mod registry; position and state are passed straight to
     * BlockEntity.
     */
    public DivineAltarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DIVINE_ALTAR.get(), pos, state);
        // Every slot starts as EMPTY rather than null, so later code can call isEmpty() on any
        // element.
        Arrays.fill(pillarGives, ItemStack.EMPTY);
    }

    // ── Structure and pillars ───────────────────────────────────────────────

    public boolean isComplete() {
        // True also when there is no level, because missingParts then returns an empty list.
        return missingParts().isEmpty();
    }

    /** The parts of the altar that are not in place. */
    public List<AltarPart> missingParts() {
        // Checks every non-centre AltarPart offset for an altar block that reports that same part.
        // A foreign block and an altar block of a different part both count as missing.
        List<AltarPart> missing = new ArrayList<>(0);
        if (level == null) return missing;
        for (AltarPart part : AltarPart.values()) {
            if (part.isCenter()) continue;
            BlockState there = level.getBlockState(part.from(worldPosition));
            if (!there.is(ModBlocks.DIVINE_ALTAR.get())
                    || DivineAltarBlock.part(there) != part)
                missing.add(part);
        }
        return missing;
    }

    /** Rebuilds missing parts wherever the block there can be replaced. */
    private void ensureStructure() {
        // Only the server edits blocks.
        if (level == null || level.isClientSide()) return;
        BlockState centre = getBlockState();
        for (AltarPart part : missingParts()) {
            BlockPos at = part.from(worldPosition);
            // A part is rebuilt only inside the world bounds and where the current block can be
            // replaced; a part blocked by anything else stays missing, and serverTick retries
            // every 40 ticks while idle.
            if (level.isInWorldBounds(at) && level.getBlockState(at).canBeReplaced())
                // Flags 3: neighbours are told about the rebuilt part too.
                level.setBlock(at, centre.setValue(DivineAltarBlock.PART, part), 3);
        }
    }

    /** The reliquary at a pillar's base, if that pillar is standing. */
    public @Nullable DivineAltarPillarBlockEntity pillar(int index) {
        // A pillar counts only when its base section stands at the sanctuary position and its
        // block entity reports isStanding. Every other case gives null, which standing(),
        // pillarContents(), missingPillars() and the ritual code all treat as absent.
        if (level == null) return null;
        BlockPos at = AltarSanctuary.pillarPos(worldPosition, index);
        BlockState state = level.getBlockState(at);
        if (!state.is(ModBlocks.DIVINE_ALTAR_PILLAR.get())
                || DivineAltarPillarBlock.section(state) != PillarSection.BASE)
            return null;
        return level.getBlockEntity(at) instanceof DivineAltarPillarBlockEntity p
                && p.isStanding() ? p : null;
    }

    /** Which pillars are standing. */
    public boolean[] standing() {
        // Indexed by pillar number 0..7, the same order as pillarContents() and the assignment
        // arrays.
        boolean[] standing = new boolean[8];
        for (int p = 0; p < 8; p++)
            standing[p] = pillar(p) != null;
        return standing;
    }

    /** What each pillar holds; empty for pillars that are not standing. */
    public List<List<ItemStack>> pillarContents() {
        // Always eight entries in pillar order, so index p lines up with standing()[p] and with
        // the arrays that assign returns.
        List<List<ItemStack>> contents = new ArrayList<>(8);
        for (int p = 0; p < 8; p++) {
            DivineAltarPillarBlockEntity reliquary = pillar(p);
            contents.add(reliquary == null ? List.of() : reliquary.contents());
        }
        return contents;
    }

    /** Which pillars of the given circle are not standing. */
    public List<Integer> missingPillars(int circle) {
        // The circle value is passed to AltarSanctuary.inCircle, which decides which indexes
        // belong; pillars outside the circle are never listed.
        List<Integer> missing = new ArrayList<>();
        for (int p = 0; p < 8; p++)
            if (AltarSanctuary.inCircle(p, circle) && pillar(p) == null) missing.add(p);
        return missing;
    }

    /**
     * Only standing pillars are asked; contents of a pillar that is not standing are ignored.
     */
    private boolean anyPillarHolds() {
        for (int p = 0; p < 8; p++) {
            DivineAltarPillarBlockEntity reliquary = pillar(p);
            if (reliquary != null && reliquary.hasAnything()) return true;
        }
        return false;
    }

    /** The loaded altar whose running ritual includes this pillar, if any. */
    public static @Nullable DivineAltarBlockEntity activeAltarOf(Level level, BlockPos pillarBase) {
        // Tries each of the eight roles the base could play: AltarSanctuary.altarFrom gives the
        // altar position if the base were pillar p. The first loaded altar that is sealed and has
        // p in its circle is returned, and unloaded candidates are skipped.
        for (int p = 0; p < 8; p++) {
            BlockPos candidate = AltarSanctuary.altarFrom(pillarBase, p);
            if (!level.isLoaded(candidate)) continue;

            if (level.getBlockEntity(candidate) instanceof DivineAltarBlockEntity altar
                    && altar.isSealed() && AltarSanctuary.inCircle(p, altar.circle))
                return altar;
        }
        return null;
    }

    /** A pillar changed its contents or standing state. */
    public void onPillarChanged() {
        // Only the comparator depends on pillar contents between rituals; running rituals
        // revalidate the pillars themselves every four ticks.
        if (level != null && !level.isClientSide()) refreshComparator();
    }

    /** The index of the pillar whose base is at the given position, or -1. */
    public int pillarIndex(BlockPos pillarBase) {
        // Linear search over the eight sanctuary positions; a position that is not exactly a
        // pillar base of this altar gives -1.
        for (int p = 0; p < 8; p++)
            if (AltarSanctuary.pillarPos(worldPosition, p).equals(pillarBase)) return p;
        return -1;
    }

    // ── The heart ───────────────────────────────────────────────────────────

    public ItemStack heart() {
        // Returns the live stack, not a copy; callers that change it must call setChanged to save
        // and sync.
        return heart;
    }

    /** Whether this player is being raised by a running ascension. */
    public boolean isRaising(UUID player) {
        // A redstone start has a null invoker, so no player matches it.
        return ritualId != null && "ascension".equals(outcomeType)
                && player.equals(invoker);
    }

    public @Nullable Vec3 getAscendantFrom() {
        return ascendantFrom;
    }

    /** The player of a running ascension, or null. */
    public @Nullable UUID getAscendant() {
        // Null both when no ritual runs and when the running ritual is not an ascension.
        return ritualId != null && "ascension".equals(outcomeType) ? invoker : null;
    }

    public boolean isSealed() {
        // Sealed means a ritual is running in any phase. While sealed, the heart cannot be
        // swapped, taken or extracted, and pillars in the circle count as busy for other altars.
        return ritualId != null;
    }

    /** What the pillar at this index was sampled to give when the ritual started. */
    public ItemStack pillarGives(int index) {
        // Returns the stored sample itself; index must be 0..7.
        return pillarGives[index];
    }

    // ── Interaction ─────────────────────────────────────────────────────────

    /**
     * Places the held item as the heart, giving back the previous one; a matching
     * heart tagged {@link AltarRitual#STACKS_ON_ALTAR} grows by one instead.
     */
    public void useWithItem(ServerPlayer player, ItemStack held) {
        // The heart is locked for the whole ritual, so a use during one does nothing and the held
        // item is untouched.
        if (isSealed()) return;

        // The same item with the same components never replaces itself. A STACKS_ON_ALTAR heart
        // below its maximum grows by one; any other match returns with nothing changed.
        if (!heart.isEmpty() && ItemStack.isSameItemSameComponents(heart, held)) {
            if (heart.is(AltarRitual.STACKS_ON_ALTAR) && heart.getCount() < heart.getMaxStackSize()) {
                heart.grow(1);
                // Creative players keep their held item.
                if (!player.getAbilities().instabuild) held.shrink(1);
                playSound(SoundEvents.AMETHYST_BLOCK_PLACE, 0.9F, 1.35F);
                playSound(SoundEvents.BELL_RESONATE, 0.25F, 2.0F);
                setChanged();
            }
            return;
        }

        // Any other item replaces the heart with a single copy, and the previous heart goes to the
        // player's inventory or drops at their feet.
        ItemStack previous = heart;
        heart = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);
        if (!previous.isEmpty()) giveBack(player, previous);

        playSound(SoundEvents.AMETHYST_BLOCK_PLACE, 0.9F, 1.2F);
        playSound(SoundEvents.BELL_RESONATE, 0.25F, 1.9F);
        setChanged();
    }

    /**
     * Sneaking always takes the heart. Otherwise a start is attempted, and on some failures the
     * heart is handed back.
     */
    public void useEmptyHand(ServerPlayer player, boolean sneaking) {
        if (isSealed()) return;

        if (sneaking) {
            takeHeart(player);
            return;
        }

        StartResult result = tryStart(player);
        switch (result) {
            case INCOMPLETE -> takeHeart(player);
            // A prepared altar (pillars filled, a known heart on top) keeps its heart.
            case EMPTY, NO_RITUAL -> {
                if (!anyPillarHolds() || level == null
                        || !AltarRitualRegistries.isHeart(level.registryAccess(), heart))
                    takeHeart(player);
            }
            case MISSING_PILLARS -> showMissingPillars(player);
            default -> {
            }
        }
    }

    /** Gives the heart to the player, if there is one and no ritual is running. */
    public boolean takeHeart(Player player) {
        // Returns false without touching anything while sealed or empty, so callers can tell
        // whether a heart was taken.
        if (isSealed() || heart.isEmpty()) return false;
        ItemStack taken = heart;
        heart = ItemStack.EMPTY;
        setChanged();
        giveBack(player, taken);
        playSound(SoundEvents.AMETHYST_BLOCK_HIT, 0.8F, 1.4F);
        return true;
    }

    /**
     * Works on the stack it is given and empties it, so callers pass a stack they no longer hold.
     */
    private static void giveBack(Player player, ItemStack stack) {
        // The heart may be larger than one stack; what does not fit is dropped.
        while (!stack.isEmpty()) {
            // Splits off at most one maximum stack per round: a count of 70 of a 64-stack item
            // goes back as 64 and then 6. Math.max(1, …) keeps every split positive, so the loop
            // always ends.
            ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            if (!player.getInventory().add(part)) player.drop(part, false);
        }
    }

    // ── Recognition and the start ───────────────────────────────────────────

    public Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> recognised() {
        // Matches with the pillars that currently stand, without the worthiness preference of
        // tryStart; refreshComparator uses it for the ready signal.
        if (level == null) return Optional.empty();
        return AltarRitualRegistries.find(level.registryAccess(), heart,
                pillarContents(), standing());
    }

    /**
     * If the player is unworthy of the matched ritual, prefers another ritual the
     * same offerings match and the player is worthy of.
     */
    private Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> worthiest(
            Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> match,
            @Nullable ServerPlayer player, List<List<ItemStack>> contents, boolean[] standing) {
        // Without a match, a player or a level there is nothing to compare, so the match is passed
        // through unchanged.
        if (match.isEmpty() || player == null || level == null) return match;
        if (!unworthy(player, match.get().getValue())) return match;

        // A second search keeps only rituals this player is worthy of. If none is found, the
        // unworthy match is returned so tryStart can still answer UNWORTHY or MORE_HEART.
        Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> worthy =
                AltarRitualRegistries.find(level.registryAccess(), heart, contents, standing,
                        r -> !unworthy(player, r));
        return worthy.isPresent() ? worthy : match;
    }

    /**
     * Only ascension rituals can make a player unworthy; AscensionRitual.unmet returns a reason,
     * or null when every requirement is met.
     */
    private boolean unworthy(ServerPlayer player, AltarRitual ritual) {
        return ritual.outcome().isAscension()
                && AscensionRitual.unmet(player, ritual.outcome().ascensionStage(),
                        worldPosition, ritual.outcome().radius()) != null;
    }

    /**
     * Whether the closest ritual needs a bigger heart stack than the one placed, and
     * the pillars could already pay for it.
     */
    private boolean moreHeart(@Nullable ServerPlayer player) {
        // An empty heart can never be too small, and without a level there is no registry to ask.
        if (level == null || heart.isEmpty()) return false;
        List<List<ItemStack>> contents = pillarContents();
        Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> closest =
                AltarRitualRegistries.closest(level.registryAccess(), heart, contents,
                        player == null ? r -> true : r -> !unworthy(player, r));
        if (closest.isEmpty()) return false;
        AltarRitual ritual = closest.get().getValue();
        if (player != null && unworthy(player, ritual)) return false;
        // Example: a tagged heart of 2 with a maximum stack of 64 and a closest ritual wanting 4
        // whose offerings are all present gives true. A ritual wanting 70 could never fit on the
        // altar and gives false.
        return ritual.heartCount() > heart.getCount()
                && heart.is(AltarRitual.STACKS_ON_ALTAR)
                && ritual.heartCount() <= heart.getMaxStackSize()
                && AltarRitualRegistries.missingOfferings(ritual,
                        ritual.bestAssignment(contents)) <= 0;
    }

    /**
     * Starts the ritual the heart and pillars match, paying its experience cost.
     * Used by players and by redstone (with a null player).
     */
    public StartResult tryStart(@Nullable ServerPlayer player) {
        // On a client nothing can start, which is reported as NO_RITUAL.
        if (!(level instanceof ServerLevel serverLevel)) return StartResult.NO_RITUAL;
        if (isSealed()) return StartResult.BUSY;
        if (riftOpen()) return StartResult.RIFT_OPEN;
        // The structure is checked before any matching, so an incomplete altar answers INCOMPLETE
        // whatever it holds.
        if (!isComplete()) return StartResult.INCOMPLETE;
        List<List<ItemStack>> contents = pillarContents();
        boolean[] standing = standing();

        // Pillar contents alone are enough to try, for rituals without a heart.
        boolean prepared = !heart.isEmpty() || anyPillarHolds();
        if (!prepared) return StartResult.EMPTY;

        // The registry search uses the current standing pillars, then worthiest may swap in a
        // ritual the player qualifies for.
        Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> match =
                worthiest(AltarRitualRegistries.find(serverLevel.registryAccess(),
                        heart, contents, standing), player, contents, standing);
        if (match.isEmpty()) {
            // A ritual that would match if all its pillars stood.
            Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> prepared2 =
                    AltarRitualRegistries.findIgnoringCircle(
                            serverLevel.registryAccess(), heart, contents);
            // findIgnoringCircle skips the standing check. Its circle is kept in pendingCircle so
            // that showMissingPillars, which useEmptyHand calls right after this result, marks the
            // right spots.
            if (prepared2.isPresent()) {
                pendingCircle = prepared2.get().getValue().pillars();
                return StartResult.MISSING_PILLARS;
            }
            // Otherwise a bigger heart might still complete something; only when it cannot is the
            // answer NO_RITUAL.
            return moreHeart(player) ? StartResult.MORE_HEART : StartResult.NO_RITUAL;
        }

        AltarRitual ritual = match.get().getValue();
        // Conditions are reported before possibility, worthiness and cost, so a player first
        // learns about dimension, time, weather or sky.
        if (unmetCondition(ritual) != null) return StartResult.CONDITION;
        if (!ritual.outcome().possibleIn(serverLevel)) return StartResult.IMPOSSIBLE;
        // Ascensions need a player to raise, and that player must meet the stage's requirements;
        // an unworthy player may still be told the heart is too small.
        if (ritual.outcome().isAscension()) {
            if (player == null) return StartResult.NEEDS_ASCENDANT;
            if (AscensionRitual.unmet(player, ritual.outcome().ascensionStage(),
                    worldPosition, ritual.outcome().radius()) != null)
                return moreHeart(player) ? StartResult.MORE_HEART : StartResult.UNWORTHY;
        }
        // A ritual with a level cost cannot be paid by redstone, and a survival player needs at
        // least that many levels.
        int levels = ritual.experienceLevels();
        if (levels > 0) {
            if (player == null) return StartResult.NEEDS_PLAYER;
            // Creative players skip the cost check here and are not charged below.
            if (!player.getAbilities().instabuild && player.experienceLevel < levels)
                return StartResult.NOT_ENOUGH_XP;
        }

        // A pillar serves only one running ritual at a time.
        for (int p = 0; p < 8; p++) {
            // Pillars outside the ritual's circle may serve other altars.
            if (!AltarSanctuary.inCircle(p, ritual.pillars())) continue;
            DivineAltarBlockEntity other = activeAltarOf(serverLevel,
                    AltarSanctuary.pillarPos(worldPosition, p));
            // activeAltarOf only returns sealed altars, so any other altar found here holds the
            // pillar in its running ritual.
            if (other != null && other != this) return StartResult.BUSY;
        }

        // assign gives, for each pillar, the index of the offering it pays, or a negative value
        // when it pays nothing. Null stops the start before any experience is taken.
        int[] given = ritual.assign(contents);
        if (given == null) return StartResult.NO_RITUAL;
        // Experience is taken after every check has passed, so no earlier return needs a refund.
        // paidLevels stays 0 for creative players and redstone starts, and refundExperience then
        // gives nothing back.
        paidLevels = 0;
        if (levels > 0 && player != null && !player.getAbilities().instabuild) {
            player.giveExperienceLevels(-levels);
            paidLevels = levels;
        }

        // From here on the altar is sealed; every ritual field is set before setChanged syncs
        // them.
        ritualId = match.get().getKey().location();
        startTime = serverLevel.getGameTime();
        duration = ritual.durationTicks();
        color = ritual.color();
        outcomeType = ritual.outcome().type();
        // A ritual without a heart never consumes one, so it is treated as keeping it.
        keepHeart = ritual.keepHeart() || ritual.heart().isEmpty();
        circle = ritual.pillars();
        invoker = player == null ? null : player.getUUID();
        // Pillars outside the circle, and pillars without an assigned offering, get EMPTY.
        for (int p = 0; p < 8; p++) {
            DivineAltarPillarBlockEntity reliquary = pillar(p);
            AltarRitual.Offering offering = given[p] >= 0 ? ritual.offerings().get(given[p]) : null;
            pillarGives[p] = reliquary != null && offering != null
                    ? reliquary.sample(offering.ingredient(), offering.count())
                    : ItemStack.EMPTY;
        }
        // Compared by stillValid on every validity check during the charge.
        heartSnapshot = heart.copy();
        phase = Phase.CHARGING;
        phaseStart = startTime;
        // Rituals without an encounter keep 0.
        finishTicks = ritual.encounter()
                .map(RitualEncounterDefinition::completionDelayTicks)
                .orElse(0);
        // A new id for each start, so a creature from a previous run of this altar is never
        // matched.
        instanceId = UUID.randomUUID();
        encounterEntity = null;
        encounterMissingTicks = 0;
        ascendantFrom = null;
        // Starts the ascendant's absence clock at the start time, so a player who never reaches
        // the hold point still has MISSING_TIMEOUT_TICKS before the charge fails.
        ascendantSeenAt = startTime;
        // The lift starts from where the player stands now, and the player is claimed for this
        // altar at once; tickAscendant renews the claim on every tick the player is near.
        if (ritual.outcome().isAscension() && player != null) {
            ascendantFrom = player.position();
            AscensionRitual.claim(player, worldPosition);
        }
        // Saves, sends the new ritual to clients and recomputes the comparator from the now-sealed
        // state.
        setChanged();

        // Pillars in the circle are now bound to the ritual; close their open menus.
        closePillarMenus(serverLevel);

        playSound(SoundEvents.BEACON_ACTIVATE, 2.0F, 0.62F);
        playSound(SoundEvents.BELL_RESONATE, 1.6F, 0.7F);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 0.5F);
        refreshComparator();
        return StartResult.STARTED;
    }

    /** The circle of the ritual that was missing pillars at the last start attempt. */
    private int pendingCircle = 4;

    /**
     * Uses the circle just set, so only players viewing a pillar bound to the new ritual lose
     * their menu.
     */
    private void closePillarMenus(ServerLevel serverLevel) {
        for (ServerPlayer player : serverLevel.players()) {
            if (!(player.containerMenu instanceof DivineAltarPillarMenu menu)) continue;
            int p = pillarIndex(menu.pos());
            // A menu for a position that is not one of this altar's bases gives -1 and is left
            // open.
            if (p >= 0 && AltarSanctuary.inCircle(p, circle)) player.closeContainer();
        }
    }

    /** Shows the player where the missing pillars belong. */
    private void showMissingPillars(ServerPlayer player) {
        // Particles go only to this player, one column above each missing base of pendingCircle,
        // the circle recorded by the last MISSING_PILLARS result.
        List<Integer> missing = missingPillars(pendingCircle);
        // The cast holds because this is reached only after tryStart returned MISSING_PILLARS,
        // which needs a ServerLevel.
        ServerLevel serverLevel = (ServerLevel) level;
        for (int p : missing) {
            BlockPos at = AltarSanctuary.pillarPos(worldPosition, p);
            serverLevel.sendParticles(player, ParticleTypes.END_ROD, true,
                    at.getX() + 0.5, at.getY() + 2.0, at.getZ() + 0.5,
                    30, 0.2, 1.6, 0.2, 0.01);
        }
    }

    /** The first unmet condition as text, or null. */
    public @Nullable Component unmetCondition(AltarRitual ritual) {
        // Checks dimension, time, weather and sky in that order and returns only the first
        // failure's text. The time and weather keys fall back to day and clear when the ritual
        // names none.
        if (level == null) return null;
        AltarRitual.Conditions c = ritual.conditions();
        if (!c.dimensionOk(level)) return c.dimensionText();
        if (!c.timeOk(level))
            return Component.translatable("gui.divinity.divine_altar.condition."
                    + c.time().orElse("day"));
        if (!c.weatherOk(level))
            return Component.translatable("gui.divinity.divine_altar.condition."
                    + c.weather().orElse("clear"));
        if (c.sky() && !seesSky())
            return Component.translatable("gui.divinity.divine_altar.condition.sky");
        return null;
    }

    public boolean seesSky() {
        // Tested from three blocks above the centre rather than at the centre itself.
        return level != null && level.canSeeSky(worldPosition.above(3));
    }

    /** Starts a ritual on a rising redstone edge at any part of the altar. */
    public void checkRedstone() {
        // Redstone is read only on the server, where rituals start.
        if (level == null || level.isClientSide()) return;

        boolean now = false;
        // A signal at any part, the centre included, counts; several powered parts still make one
        // edge.
        for (AltarPart part : AltarPart.values())
            if (level.hasNeighborSignal(part.from(worldPosition))) {
                now = true;
                break;
            }

        // Only a change is stored, and only off-to-on starts. A constant signal starts one
        // attempt, and a failed attempt such as NEEDS_PLAYER is not retried until the signal drops
        // and rises again.
        if (now != powered) {
            powered = now;
            super.setChanged(); // a redstone change needs no client sync
            if (now) tryStart(null);
        }
    }

    // ── Comparator ──────────────────────────────────────────────────────────
    //
    //   0       nothing ready
    //   1-14    ritual running, by progress
    //   15      a ritual could start now

    public int comparatorSignal() {
        // Example: halfway through a charge, progress 0.5 gives 1 + floor(6.5) = 7. A full charge
        // gives 14, and ENCOUNTER and FINISHING also read 14 because progress is then 1.
        if (isSealed()) return 1 + Mth.floor(progress(0.0F) * 13.0F);
        return readyCache ? 15 : 0;
    }

    /** Refreshes the ready cache and updates comparators only when the signal changed. */
    private void refreshComparator() {
        // Comparators are server-side; the client never computes this cache.
        if (level == null || level.isClientSide()) return;
        readyCache = false;
        // Ready means the checks of tryStart up to conditions and possibility: not sealed, no
        // rift, complete, a match, conditions met and an outcome that can happen. Worthiness,
        // experience and busy pillars are not checked, so 15 does not promise that a start
        // succeeds.
        if (!isSealed() && !riftOpen() && isComplete()) {
            Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> match = recognised();
            readyCache = match.isPresent()
                    && unmetCondition(match.get().getValue()) == null
                    && (!(level instanceof ServerLevel serverLevel)
                            || match.get().getValue().outcome().possibleIn(serverLevel));
        }

        int now = comparatorSignal();
        // Neighbours are told only on a change, so the frequent refreshes from setChanged and the
        // timers cost no block updates.
        if (now == lastComparator) return;
        lastComparator = now;
        Block block = getBlockState().getBlock();
        // Every part position is updated, so a comparator against any block of the altar reads the
        // signal.
        for (AltarPart part : AltarPart.values())
            level.updateNeighbourForOutputSignal(part.from(worldPosition), block);
    }

    // ── Server tick ─────────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, DivineAltarBlockEntity altar) {
        // Ticks only on the server; clientTick handles the client.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Runs once per load, on the first server tick: it rebuilds missing parts, spills drops
        // saved in pendingDrops and primes the comparator cache.
        if (!altar.checkedStructure) {
            altar.checkedStructure = true;
            altar.ensureStructure();
            altar.spillPendingDrops();
            altar.refreshComparator();
        }

        // A rift outlives the ritual that tore it open.
        altar.tickRift(serverLevel);

        // Idle altars check the structure and comparator every 40 ticks and play aftermath sounds.
        if (altar.ritualId == null) {
            if (serverLevel.getGameTime() % 40L == 0L) {
                if (!altar.isComplete()) altar.ensureStructure();
                altar.refreshComparator();
            }
            altar.aftermathSounds(serverLevel);
            return;
        }

        // The ritual is looked up by id every tick; if the id no longer resolves, the ritual fails
        // and the paid experience is refunded.
        Optional<AltarRitual> ritual = AltarRitualRegistries.get(serverLevel.registryAccess(), altar.ritualId);
        if (ritual.isEmpty()) {
            LOGGER.warn("Divine Altar at {}: ritual {} no longer exists, it breaks", pos, altar.ritualId);
            altar.fail(serverLevel);
            return;
        }

        // Exactly one phase method runs per tick; each may end the ritual by calling complete or
        // fail.
        switch (altar.phase) {
            case CHARGING -> altar.tickCharging(serverLevel, ritual.get());
            case ENCOUNTER -> altar.tickEncounter(serverLevel, ritual.get());
            case FINISHING -> altar.tickFinishing(serverLevel, ritual.get());
        }

        // ritualId is checked again because the phase tick may just have ended the ritual. While
        // running, the comparator is refreshed every 8 ticks to follow progress.
        if (altar.ritualId != null && (serverLevel.getGameTime() & 7L) == 0L) altar.refreshComparator();
    }

    private void tickCharging(ServerLevel serverLevel, AltarRitual ritual) {
        // Derived from the clock, so a charge saved midway resumes where it was; a game-time jump
        // skips ahead.
        long elapsed = serverLevel.getGameTime() - startTime;

        // Validity is checked every 4 ticks.
        if ((elapsed & 3L) == 0L && !stillValid(ritual)) {
            // Pillars, heart and structure are re-read every fourth tick of the charge and not on
            // the ticks between.
            fail(serverLevel);
            return;
        }

        // Runs every tick, before the sounds, so a lost ascendant fails the ritual at once.
        if (ritual.outcome().isAscension() && !tickAscendant(serverLevel, ritual, elapsed)) {
            fail(serverLevel);
            return;
        }

        // The cast is needed for the exact tick matches inside; every cue compares against a
        // single integer tick.
        phaseSounds(serverLevel, (int) elapsed);
        if (ritual.outcome().isAscension())
            ascensionSounds((int) elapsed, ritual.outcome().ascensionStage());

        // Reaching the duration ends the charge. With an encounter the altar tries to move to
        // ENCOUNTER (spawnEncounter fails the ritual if it cannot); without one it completes on
        // this same tick.
        if (elapsed >= duration) {
            if (ritual.encounter().isPresent()) {
                // The ascendant is let go before the creature appears.
                if (ritual.outcome().isAscension() && invoker != null) {
                    // Released before the creature spawns; ascendantStillThere then only checks
                    // that the player stays within reach.
                    ServerPlayer ascendant = serverLevel.getServer().getPlayerList().getPlayer(invoker);
                    if (ascendant != null) AscensionRitual.letGo(ascendant);
                }
                spawnEncounter(serverLevel, ritual.encounter().get());
            } else {
                complete(serverLevel, ritual);
            }
        }
    }

    /**
     * Holds the ascending player above the altar during the charge.
     *
     * @return whether the charge may go on; false if the player died or has been
     *         away for 100 ticks or more
     */
    private boolean tickAscendant(ServerLevel serverLevel, AltarRitual ritual, long elapsed) {
        // An offline player counts as away rather than dead, so logging out runs the absence
        // timeout instead of failing at once.
        ServerPlayer player = invoker == null ? null : serverLevel.getServer().getPlayerList().getPlayer(invoker);
        if (player != null && player.isDeadOrDying()) return false;

        // Near means in this level, not spectating and within HOLD_RADIUS of the hold point that
        // AscensionRitual computes for this altar.
        boolean here = player != null && player.level() == serverLevel && !player.isSpectator()
                && player.position().distanceTo(AscensionRitual.holdPointInWorld(serverLevel, worldPosition))
                        <= AscensionRitual.HOLD_RADIUS;

        long now = serverLevel.getGameTime();
        // Example: with a timeout of T ticks, a player last seen at tick 1000 keeps the charge
        // alive up to tick 1000 + T - 1; at 1000 + T it fails.
        if (!here) return now - ascendantSeenAt < AscensionRitual.MISSING_TIMEOUT_TICKS;

        ascendantSeenAt = now;
        // Happens when the start had no player position, such as a loaded save without From
        // coordinates; the first tick near the altar fills it in.
        if (ascendantFrom == null) {
            ascendantFrom = player.position();
            setChanged();
        }
        // Renewed on every tick the player is near.
        AscensionRitual.claim(player, worldPosition);

        // t runs 0..1 over the charge: duration 200 and elapsed 50 give t = 0.25. Math.max keeps a
        // zero duration from dividing by zero.
        float t = Mth.clamp((float) elapsed / Math.max(1, duration), 0.0F, 1.0F);
        AscensionRitual.hold(player, worldPosition, ascendantFrom, t);
        AscensionRitual.aura(serverLevel, player, ritual.outcome().ascensionStage(), t,
                serverLevel.getGameTime());
        return true;
    }

    /** Breaks a running ascension. */
    public void abandonAscension() {
        // Only a running ascension on the server is failed; any other ritual is left alone.
        if (level instanceof ServerLevel serverLevel
                && ritualId != null && "ascension".equals(outcomeType))
            fail(serverLevel);
    }

    /** Whether the ascendant is alive and was near the altar within the last 100 ticks. */
    private boolean ascendantStillThere(ServerLevel serverLevel, AltarRitual ritual) {
        // Used in ENCOUNTER after the player was let go: distance is measured to the altar centre
        // with the encounter's completion radius, or 10 blocks without one, rather than to the
        // hold point.
        if (!ritual.outcome().isAscension()) return true;
        ServerPlayer player = invoker == null ? null : serverLevel.getServer().getPlayerList().getPlayer(invoker);
        if (player != null && player.isDeadOrDying()) return false;

        double reach = ritual.encounter()
                .map(encounter -> (double) encounter.completionRadius())
                .orElse(10.0);
        long now = serverLevel.getGameTime();
        if (player != null && player.level() == serverLevel && !player.isSpectator()
                && player.position().distanceTo(Vec3.atCenterOf(worldPosition)) <= reach) {
            ascendantSeenAt = now;
            return true;
        }
        return now - ascendantSeenAt < AscensionRitual.MISSING_TIMEOUT_TICKS;
    }

    /** Lets the ascendant go, if still here, and releases the claim. */
    private void releaseAscendant(ServerLevel serverLevel) {
        // The claim is removed even when the player is offline or in another level; letGo is
        // applied only to a living player in this level.
        if (!"ascension".equals(outcomeType) || invoker == null) return;
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(invoker);
        if (player != null && player.isAlive() && player.level() == serverLevel)
            AscensionRitual.letGo(player);
        AscensionRitual.unclaim(invoker, worldPosition);
    }

    /** The structure stands, the heart is unchanged and the pillars still pay. */
    private boolean stillValid(AltarRitual ritual) {
        // Conditions such as time and weather are not rechecked during the charge; only structure,
        // heart, the circle's pillars and whether the contents still pay are.
        return isComplete()
                && ItemStack.matches(heart, heartSnapshot)
                && ritual.circleStands(standing())
                && ritual.assign(pillarContents()) != null;
    }

    /**
     * Every cue fires on one exact elapsed tick computed from a fraction of the duration, so each
     * plays at most once per charge.
     */
    private void phaseSounds(ServerLevel serverLevel, int elapsed) {
        int d = duration;
        for (int p = 0; p < 8; p++) {
            // wakeOrder is negative for pillars outside the circle; their ignition never sounds.
            int order = AltarSanctuary.wakeOrder(p, circle);
            if (order < 0 || elapsed != AltarPhases.pillarIgnitionTick(order, d)) continue;
            BlockPos at = AltarSanctuary.pillarPos(worldPosition, p).above(3);
            serverLevel.playSound(null, at, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.BLOCKS, 1.6F, 0.7F + 0.09F * order);
            serverLevel.playSound(null, at, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.BLOCKS, 0.9F, 1.1F + 0.08F * order);
        }

        if (elapsed == AltarPhases.tickAt(0.05F, d)) {
            playSound(SoundEvents.PORTAL_TRIGGER, 0.6F, 0.5F);
            playSound(SoundEvents.BEACON_AMBIENT, 2.5F, 0.5F);
        }

        // One chime per star as it kindles, then a launch and a twinkle as it falls.
        if (ritualId != null) {
            // The star count depends on the ritual id and circle; each star gets a kindle, a fall
            // and a landing cue.
            AltarConstellation sky = AltarConstellation.of(ritualId, circle);
            int count = sky.stars().size();
            for (int s = 0; s < count; s++) {
                // Kindle ticks spread the stars evenly from 24% to 63% of the charge: with 5
                // stars, star 0 kindles at 0.24 of the duration and star 4 at 0.63.
                int kindle = AltarPhases.tickAt(0.22F
                        + 0.39000002F * s / Math.max(1, count - 1) + 0.02F, d);
                if (elapsed == kindle) {
                    // Rising pentatonic scale, an octave up past its end.
                    float pitch = PENTATONIC[s % PENTATONIC.length] * (s >= PENTATONIC.length ? 2.0F : 1.0F);
                    playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 2.2F, Math.min(2.0F, pitch));
                    playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2F, Math.min(2.0F, pitch));
                }

                // Falls spread from 70% towards 83%, dividing by count rather than count - 1, so
                // the last star falls just before 0.83; each twinkle follows its launch by 7% of
                // the duration.
                int fall = AltarPhases.tickAt(0.7F + 0.13F * s / Math.max(1, count), d);
                if (elapsed == fall) {
                    playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.8F, 0.6F + 0.06F * s);
                }

                int land = AltarPhases.tickAt(0.7F + 0.13F * s / Math.max(1, count) + 0.07F, d);
                if (elapsed == land) {
                    playSound(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.5F, 0.8F + 0.05F * s);
                }
            }
        }

        // A rising hum every 30 ticks through the middle of the charge.
        float t = (float) elapsed / d;
        // Example: duration 300 and elapsed 150 give t = 0.5, a multiple of 30, so the hum plays
        // at pitch 0.95.
        if (t > 0.18F && t < 0.9F && elapsed % 30 == 0)
            playSound(SoundEvents.BEACON_AMBIENT, 2.0F, 0.6F + 0.7F * t);

        // Two further fixed cues, at 70% and 90% of the charge.
        if (elapsed == AltarPhases.tickAt(0.7F, d)) {
            playSound(SoundEvents.CONDUIT_ACTIVATE, 2.2F, 0.85F);
            playSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 2.0F, 0.7F);
        }
        if (elapsed == AltarPhases.tickAt(0.9F, d)) {
            playSound(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 2.2F, 0.6F);
            playSound(SoundEvents.BELL_RESONATE, 2.0F, 1.2F);
            playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 1.6F);
        }
    }

    /** Extra sounds of an ascension; higher stages ring more bells. */
    private void ascensionSounds(int elapsed, AscensionStage stage) {
        // Played on top of phaseSounds for ascension rituals only; the stage decides how many
        // bells ring.
        int d = duration;
        if (elapsed == 2) {
            playSound(SoundEvents.TRIDENT_RIPTIDE_3.value(), 2.0F, 0.7F);
            playSound(SoundEvents.ELYTRA_FLYING, 0.6F, 1.4F);
        }
        // CREATIVITY rings 4 bells, TRUE_DEITY 5, every other stage 3.
        int rungs = switch (stage) {
            case CREATIVITY -> 4;
            case TRUE_DEITY -> 5;
            default -> 3;
        };
        for (int rung = 0; rung < rungs; rung++) {
            // Example with 4 rungs: bells at 28%, 39%, 50% and 61% of the charge, each a step
            // higher.
            if (elapsed == AltarPhases.tickAt(0.26F + 0.44F * rung / rungs + 0.02F, d)) {
                playSound(SoundEvents.BELL_BLOCK, 1.6F, 0.6F + 0.15F * rung);
                playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 2.0F, 0.8F + 0.2F * rung);
            }
        }
        if (elapsed == AltarPhases.tickAt(0.42F, d)) {
            playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 2.0F, 0.6F);
            playSound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.2F, 1.4F);
        }
        // Two wing beats close together.
        if (elapsed == AltarPhases.tickAt(0.62F, d) || elapsed == AltarPhases.tickAt(0.66F, d))
            playSound(SoundEvents.ENDER_DRAGON_FLAP, 1.6F, 1.5F);

        if (elapsed == AltarPhases.tickAt(0.71F, d)) {
            playSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4F, 1.6F);
            playSound(SoundEvents.BEACON_ACTIVATE, 2.4F, 1.4F);
        }
        // Only the highest stage gets this final cue near the end of the charge.
        if (stage == AscensionStage.TRUE_DEITY && elapsed == AltarPhases.tickAt(0.95F, d)) {
            playSound(SoundEvents.ENDER_EYE_DEATH, 2.0F, 0.5F);
            playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 1.4F, 0.6F);
        }
    }

    /** Two octaves of a pentatonic scale, as pitch multipliers. */
    private static final float[] PENTATONIC =
            {0.5F, 0.561F, 0.63F, 0.749F, 0.84F, 1.0F, 1.122F, 1.26F, 1.498F, 1.682F};

    /** Distant firework echoes in the sky every 7 ticks for a while after a completion. */
    private void aftermathSounds(ServerLevel serverLevel) {
        // NEVER is a quarter of Long.MIN_VALUE, so subtracting it cannot overflow; the difference
        // is then huge and nothing plays. After a completion, sounds fall at 7, 14, … 98 ticks.
        long since = serverLevel.getGameTime() - completedAt;
        if (since < 6L || since > 100L || since % 7L != 0L) return;
        RandomSource random = serverLevel.random;
        // Each echo comes from a random point up to 15 blocks off horizontally and 18 to 28 blocks
        // above the altar.
        Vec3 at = Vec3.atCenterOf(worldPosition)
                .add((random.nextDouble() - 0.5) * 30.0,
                        18.0 + random.nextDouble() * 10.0,
                        (random.nextDouble() - 0.5) * 30.0);
        serverLevel.playSound(null, at.x, at.y, at.z,
                random.nextBoolean() ? SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR
                        : SoundEvents.FIREWORK_ROCKET_BLAST_FAR,
                SoundSource.BLOCKS, 3.0F, 0.8F + random.nextFloat() * 0.5F);
    }

    // ── Completion and failure ──────────────────────────────────────────────

    private void complete(ServerLevel serverLevel, AltarRitual ritual) {
        // Revalidates right before paying: the heart still matches, the circle stands, the
        // contents can be assigned and the outcome can happen; otherwise the ritual fails with a
        // refund.
        int[] given = ritual.heartMatches(heart) && ritual.circleStands(standing())
                ? ritual.assign(pillarContents()) : null;
        if (given == null || !ritual.outcome().possibleIn(serverLevel)) {
            fail(serverLevel);
            return;
        }

        ServerPlayer ascendant = null;
        // An ascension also needs its player online and able to complete within the encounter's
        // completion radius, or 10 blocks without one.
        if (ritual.outcome().isAscension()) {
            ascendant = invoker == null ? null
                    : serverLevel.getServer().getPlayerList().getPlayer(invoker);
            double reach = ritual.encounter()
                    .map(encounter -> (double) encounter.completionRadius())
                    .orElse(10.0);
            if (ascendant == null || !AscensionRitual.canComplete(ascendant,
                    ritual.outcome().ascensionStage(), serverLevel, worldPosition, reach)) {
                fail(serverLevel);
                return;
            }
        }

        // Bit p is set for each pillar that paid.
        int gave = 0;
        for (int p = 0; p < 8; p++) {
            DivineAltarPillarBlockEntity reliquary = pillar(p);
            if (reliquary == null || given[p] < 0) continue;
            AltarRitual.Offering offering = ritual.offerings().get(given[p]);
            reliquary.consume(offering.ingredient(), offering.count());
            // Example: pillars 0, 2 and 5 pay, so gave = 1 + 4 + 32 = 37, which is stored in
            // completedPillars for the renderer.
            gave |= 1 << p;
        }
        // Reads keepHeart from the ritual itself rather than the field; a ritual without a heart
        // never shrinks it.
        if (ritual.heart().isPresent() && !ritual.keepHeart()) {
            heart.shrink(ritual.heartCount());
            // Normalises an emptied stack to the shared EMPTY instance.
            if (heart.isEmpty()) heart = ItemStack.EMPTY;
        }

        AltarRitual.Outcome outcome = ritual.outcome();
        boolean withItem = false;
        int revived = 0;

        // The outcome type picks one effect; other types only get the common completion effects
        // below.
        if ("item".equals(outcome.type())) {
            // Each result is copied, so the ritual's own stacks are never changed by deliver.
            for (ItemStack result : outcome.resultStacks()) {
                deliver(result.copy());
                withItem = true;
            }
        } else if ("revive_spectators".equals(outcome.type())) {
            revived = reviveSpectators(serverLevel, outcome.radius());
        } else if (outcome.isAscension() && ascendant != null) {
            AscensionRitual.ascend(ascendant, outcome.ascensionStage());
            AscensionRitual.unclaim(invoker, worldPosition);
        } else if ("abyss_gate".equals(outcome.type())) {
            // A new rift clears all tracking from an earlier one; the landing list is rebuilt on
            // first use.
            riftAt = serverLevel.getGameTime();
            riftTicks = Mth.clamp(outcome.durationTicks(), AbyssRift.MIN_TICKS, AbyssRift.MAX_TICKS);
            riftRadius = outcome.radius();
            riftHeight = outcome.height();
            riftDrawn.clear();
            riftHeld.clear();
            riftRefused.clear();
            // Reset so tickRift implodes this rift exactly once.
            riftImploded = NEVER;
            riftLandings = null;
            riftLanding = 0;
        }

        // Kept before clearRitual() wipes them.
        UUID ritualInvoker = invoker;
        ResourceLocation done = ritualId;

        // Aftermath fields are recorded before clearRitual, because clearRitual resets
        // circle-bound state that they are copied from.
        completedAt = serverLevel.getGameTime();
        completedColor = color;
        completedWithItem = withItem;
        completedOutcome = outcome.type();
        completedRitual = ritualId;
        completedCircle = circle;
        completedPillars = gave;
        // The ritual ends before the effects, so the following setChanged syncs an idle altar with
        // its fresh aftermath to clients.
        clearRitual();
        setChanged();

        // Effects are centred 4.1 blocks above the altar block.
        Vec3 top = heartPosition(4.1);
        serverLevel.sendParticles(ParticleTypes.FLASH, top.x, top.y, top.z, 3, 0.0, 0.0, 0.0, 0.0);
        serverLevel.sendParticles(ParticleTypes.END_ROD, top.x, top.y, top.z, 160, 0.4, 0.4, 0.4, 0.4);
        serverLevel.sendParticles(ParticleTypes.FIREWORK, top.x, top.y, top.z, 90, 0.5, 0.5, 0.5, 0.3);
        playSound(SoundEvents.END_PORTAL_SPAWN, 2.4F, 1.2F);
        playSound(SoundEvents.BELL_BLOCK, 3.0F, 0.8F);
        playSound(SoundEvents.PLAYER_LEVELUP, 1.4F, 0.7F);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0F, 1.5F);
        playSound(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, 3.0F, 0.7F);

        // Looked up by the kept UUID; an offline or redstone starter gets no advancements.
        ServerPlayer player = ritualInvoker == null ? null
                : serverLevel.getServer().getPlayerList().getPlayer(ritualInvoker);
        if (player != null) {
            DivinityAdvancements.award(player, "divine_ritual");
            // The great circle advancement needs a ritual that used all eight pillars.
            if (completedCircle >= 8)
                DivinityAdvancements.award(player, "divine_great_circle");
            if ("abyss_gate".equals(outcome.type()))
                DivinityAdvancements.award(player, "abyss_rift");
        }

        // The rift is announced after the aftermath is saved, so clients learn of riftAt in the
        // same sync.
        if ("abyss_gate".equals(outcome.type())) {
            tearRift(serverLevel);
        } else if ("revive_spectators".equals(outcome.type())) {
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, top.x, top.y, top.z,
                    revived > 0 ? 200 : 110, 1.4, 1.0, 1.4, 0.20);
            playSound(SoundEvents.TOTEM_USE, 1.8F, revived > 0 ? 0.95F : 0.75F);
            LOGGER.info("Divine Altar at {}: {} restored {} spectator(s)",
                    worldPosition, done, revived);
        }
        // Completion may leave a new heart or an open rift, both of which change the ready signal.
        refreshComparator();
    }

    /** Puts a result on the altar as the heart where it fits and drops the rest. */
    private void deliver(ItemStack result) {
        // Empties the stack it is given, so callers pass a copy.
        if (result.isEmpty()) return;

        // An empty altar keeps up to one maximum stack of the result: 80 of a 64-stack item leaves
        // 64 on the altar and spills 16.
        if (heart.isEmpty()) {
            int kept = Math.min(result.getCount(), result.getMaxStackSize());
            heart = result.split(kept);
        } else if (ItemStack.isSameItemSameComponents(heart, result)) {
            // The same item merges up to the maximum stack size; a different item leaves the heart
            // alone and the whole result is spilled.
            int moved = Math.min(result.getCount(), heart.getMaxStackSize() - heart.getCount());
            if (moved > 0) {
                heart.grow(moved);
                result.shrink(moved);
            }
        }
        // Spilled 1.6 blocks above the altar block.
        if (!result.isEmpty() && level != null)
            spill(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.6,
                    worldPosition.getZ() + 0.5, result);
    }

    /**
     * Drops in pieces of at most one maximum stack each, emptying the given stack.
     */
    private static void spill(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty())
            Containers.dropItemStack(level, x, y, z, stack.split(Math.max(1, stack.getMaxStackSize())));
    }

    /**
     * The aftermath fields are read from the ritual state before it is cleared.
     */
    private void fail(ServerLevel serverLevel) {
        failedAt = serverLevel.getGameTime();
        failedColor = color;
        failedCircle = circle;
        // The failed night starts as deep as the charge had got.
        failedNight = phase == Phase.CHARGING ? AltarPhases.nightfall(progress(0.0F)) : 1.0F;

        // Refund, creature removal and releasing the ascendant all read invoker, instanceId and
        // encounterEntity, so they must run before clearRitual wipes those fields.
        refundExperience(serverLevel);
        abortEncounterEntity();
        releaseAscendant(serverLevel);
        clearRitual();
        setChanged();

        Vec3 top = heartPosition(3.3249999999999997);
        serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, top.x, top.y, top.z, 30, 0.6, 0.6, 0.6, 0.03);
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, top.x, top.y, top.z, 50, 1.0, 1.0, 1.0, 0.25);
        playSound(SoundEvents.BEACON_DEACTIVATE, 2.0F, 0.55F);
        playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.6F, 0.5F);
        playSound(SoundEvents.GLASS_BREAK, 1.2F, 0.6F);
        refreshComparator();
    }

    /** Gives back the experience levels paid at start. */
    private void refundExperience(ServerLevel serverLevel) {
        // Only levels actually paid are returned, to the starting player by UUID through
        // AltarRefunds.
        if (paidLevels > 0 && invoker != null)
            AltarRefunds.refund(serverLevel.getServer(), invoker, paidLevels);
        // Zeroed so that a later onBroken or fail cannot refund the same levels twice.
        paidLevels = 0;
    }

    /**
     * Leaves startTime, duration, color and circle as they were; fail and complete have already
     * copied what they need into their aftermath fields.
     */
    private void clearRitual() {
        ritualId = null;
        outcomeType = "";
        keepHeart = false;
        invoker = null;
        paidLevels = 0;
        Arrays.fill(pillarGives, ItemStack.EMPTY);
        heartSnapshot = ItemStack.EMPTY;
        phase = Phase.CHARGING;
        phaseStart = 0L;
        finishTicks = 0;
        instanceId = null;
        encounterEntity = null;
        encounterMissingTicks = 0;
        ascendantFrom = null;
        ascendantSeenAt = 0L;
    }

    /**
     * The altar was broken: a running ritual is ended with a refund, an open rift
     * closes, and the heart and pending drops are spilled.
     */
    public void onBroken() {
        // Breaking during a ritual refunds and releases like a failure, without the failure
        // effects.
        if (level instanceof ServerLevel serverLevel && isSealed()) {
            refundExperience(serverLevel);
            abortEncounterEntity();
            releaseAscendant(serverLevel);
        }
        // An open rift implodes quietly: no shockwave, but airborne entities are still cushioned.
        if (level instanceof ServerLevel riftLevel && riftOpen()) {
            Vec3 eye = riftCenter();
            riftLevel.sendParticles(ParticleTypes.FLASH, eye.x, eye.y, eye.z, 2, 0.0, 0.0, 0.0, 0.0);
            riftLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, eye.x, eye.y, eye.z,
                    160, 2.0, 2.0, 2.0, 0.6);
            riftSound(riftLevel, SoundEvents.WARDEN_SONIC_BOOM, 8.0F, 0.6F);
            riftSound(riftLevel, SoundEvents.BEACON_DEACTIVATE, 6.0F, 0.5F);
            releaseHeld(riftLevel, false);
            // Marks the rift imploded and drops riftAt, so tickRift and the client stop running
            // it.
            riftImploded = riftAt;
            riftAt = NEVER;
            riftDrawn.clear();
            riftHeld.clear();
            riftRefused.clear();
        }
        // Clears the ritual after the refund and release, which need its fields.
        clearRitual();

        if (level != null) {
            double x = worldPosition.getX() + 0.5;
            double y = worldPosition.getY() + 1.0;
            double z = worldPosition.getZ() + 0.5;
            // A copy is spilled because spill empties its argument; heart itself is cleared below.
            spill(level, x, y, z, heart.copy());
            for (ItemStack stack : pendingDrops) spill(level, x, y, z, stack);
        }
        pendingDrops.clear();
        heart = ItemStack.EMPTY;
    }

    /**
     * Drops restored from a save are spilled on the first server tick.
     */
    private void spillPendingDrops() {
        if (pendingDrops.isEmpty() || level == null) return;
        for (ItemStack stack : pendingDrops)
            spill(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.2,
                    worldPosition.getZ() + 0.5, stack);
        pendingDrops.clear();
        // Only marks the entity for saving, without the client sync and comparator refresh of the
        // overridden setChanged.
        super.setChanged();
    }

    // ── Spectator revival ───────────────────────────────────────────────────

    /** Puts every spectator within the radius back into survival. */
    private int reviveSpectators(ServerLevel serverLevel, double radius) {
        // Measured from the altar's centre; only players in this level are considered.
        Vec3 center = Vec3.atCenterOf(worldPosition);
        double radiusSqr = radius * radius;
        // Compares squared distances, so the radius is squared once instead of taking roots.
        List<ServerPlayer> spectators = serverLevel.getPlayers(
                player -> player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR
                        && player.distanceToSqr(center) <= radiusSqr);
        for (ServerPlayer player : spectators) {
            player.setGameMode(GameType.SURVIVAL);
            // In a hardcore world each revived player also gets an advancement.
            if (serverLevel.getServer().isHardcore())
                DivinityAdvancements.award(player, "hardcore_revival");
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    45, 0.45, 0.75, 0.45, 0.12);
        }
        // The count drives the strength of the completion effects and the log line.
        return spectators.size();
    }

    // ── Abyss rift ──────────────────────────────────────────────────────────

    public boolean riftOpen() {
        // Opening and closing are defined by AbyssRift.open over the age of the rift; with no
        // level or no rift this is false.
        return level != null && riftAt != NEVER
                && AbyssRift.open(level.getGameTime() - riftAt, riftTicks);
    }

    /** The rift's eye in world coordinates, translated through {@link SableCompat}. */
    public Vec3 riftCenter() {
        // Computed from the altar position and riftHeight, then passed through SableCompat.toWorld
        // before use.
        return SableCompat.toWorld(level, AbyssRift.center(worldPosition, riftHeight));
    }

    /** A sound at the rift's eye, its volume scaled with the rift's size. */
    private void riftSound(ServerLevel serverLevel, SoundEvent sound, float volume, float pitch) {
        // Example: a volume of 8 on a rift whose AbyssRift.scale is 1.5 plays at 12.
        Vec3 eye = riftCenter();
        serverLevel.playSound(null, eye.x, eye.y, eye.z, sound, SoundSource.BLOCKS,
                volume * (float) AbyssRift.scale(riftHeight), pitch);
    }

    private void tearRift(ServerLevel serverLevel) {
        Vec3 eye = riftCenter();
        // A global level event, so its effect reaches every player in the level, unlike the local
        // sounds below.
        serverLevel.globalLevelEvent(1038, BlockPos.containing(eye), 0);
        riftSound(serverLevel, SoundEvents.GLASS_BREAK, 6.0F, 0.5F);
        riftSound(serverLevel, SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0F, 0.55F);
        riftSound(serverLevel, SoundEvents.WARDEN_SONIC_CHARGE, 5.0F, 0.5F);
        playSound(SoundEvents.BEACON_ACTIVATE, 3.0F, 0.5F);
        serverLevel.sendParticles(ParticleTypes.FLASH, eye.x, eye.y, eye.z, 2, 0.0, 0.0, 0.0, 0.0);
        serverLevel.sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 140, 0.6, 0.6, 0.6, 0.6);
        LOGGER.info("Divine Altar at {}: the Rift of the Abyss tears open ({} blocks, {} ticks)",
                worldPosition, riftRadius, riftTicks);
    }

    /** Server side of the rift: sounds, the pull while open, and the implosion at its end. */
    private void tickRift(ServerLevel serverLevel) {
        // Runs even without a ritual, because the rift outlives it.
        if (riftAt == NEVER) return;
        long e = serverLevel.getGameTime() - riftAt;
        // Before the rift or after riftTicks + AFTER_TICKS only the tracking sets are emptied;
        // riftAt stays, so night() and the client still time off it.
        if (e < 0L || e > riftTicks + AbyssRift.AFTER_TICKS) {
            riftDrawn.clear();
            riftHeld.clear();
            riftRefused.clear();
            return;
        }

        // Sounds stop 40 ticks after the rift closes.
        if (e <= riftTicks + 40) riftSounds(serverLevel, e);

        // After closing, the pull stops; the implosion runs once and held entities are cushioned
        // until the after-period ends.
        if (e >= riftTicks) {
            // Implodes once per rift.
            if (riftImploded != riftAt) {
                riftImploded = riftAt;
                super.setChanged();
                implode(serverLevel);
            }
            cushion(serverLevel);
            return;
        }

        // The pull strength follows AbyssRift.pull over the rift's age; at zero, stored player
        // velocities are dropped.
        float pull = AbyssRift.pull(e, riftTicks);
        if (pull <= 0.0F) {
            riftDrawn.clear();
            return;
        }
        swallow(serverLevel, e, pull);
    }

    private void riftSounds(ServerLevel serverLevel, long e) {
        int d = riftTicks;
        // The last 120 ticks before the implosion make up the gasp.
        int gasp = d - 120;
        if (e == 9L || e == 17L || e == 26L) {
            // Example: at e = 17 the pitch is 0.55 + 0.07 × 17 / 9 ≈ 0.68, so each crack rings
            // higher.
            riftSound(serverLevel, SoundEvents.GLASS_BREAK, 5.0F, 0.55F + 0.07F * e / 9.0F);
            riftSound(serverLevel, SoundEvents.AMETHYST_CLUSTER_BREAK, 4.0F, 0.5F);
        }
        if (e == 36L) {
            riftSound(serverLevel, SoundEvents.END_GATEWAY_SPAWN, 7.0F, 0.5F);
            riftSound(serverLevel, SoundEvents.BEACON_DEACTIVATE, 5.0F, 0.5F);
        }
        if (e == 70L) {
            riftSound(serverLevel, SoundEvents.WITHER_AMBIENT, 4.0F, 0.35F);
        }
        // Between tick 60 and the gasp, three ambient loops with different periods overlap.
        if (e > 60L && e < gasp) {
            if (e % 50L == 0L)
                riftSound(serverLevel, SoundEvents.PORTAL_AMBIENT, 6.0F, 0.5F);
            if (e % 90L == 45L)
                riftSound(serverLevel, SoundEvents.AMBIENT_CAVE.value(), 5.0F, 0.6F);
            if (e % 70L == 20L)
                riftSound(serverLevel, SoundEvents.WARDEN_HEARTBEAT, 6.0F, 0.5F);
        }
        // The last 120 ticks: a quickening heartbeat before the implosion.
        if (e == gasp) {
            riftSound(serverLevel, SoundEvents.WARDEN_SONIC_CHARGE, 6.0F, 0.6F);
            riftSound(serverLevel, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 5.0F, 0.5F);
            riftSound(serverLevel, SoundEvents.BEACON_DEACTIVATE, 5.0F, 0.45F);
        }
        // Example: with riftTicks 600, gasp is 480, and heartbeats fall at 492, 504, … 588, their
        // pitch rising from 0.56 to 1.04.
        if (e > gasp && e < d && (e - gasp) % 12L == 0L)
            riftSound(serverLevel, SoundEvents.WARDEN_HEARTBEAT, 7.0F, 0.5F + 0.6F * (e - gasp) / 120.0F);

        // The chains on the pillars that gave snap one after another.
        int count = completedCircle >= 8 ? 8 : 4;
        // Uses the circle of the last completed ritual, which is the ritual that opened this rift.
        for (int p = 0; p < 8; p++) {
            if (!AltarSanctuary.inCircle(p, count)) continue;
            // With eight pillars each has its own slot; the inner circle uses p / 2, so the snaps
            // come one after another as well.
            int order = count >= 8 ? p : p / 2;
            if (e != AbyssRift.chainSnapTick(order, count, d)) continue;
            BlockPos crown = AltarSanctuary.pillarPos(worldPosition, p).above(4);
            serverLevel.playSound(null, crown, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 3.0F, 0.5F);
            serverLevel.playSound(null, crown, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS,
                    2.5F, 0.7F);
            serverLevel.sendParticles(ParticleTypes.END_ROD, crown.getX() + 0.5, crown.getY() + 0.3,
                    crown.getZ() + 0.5, 24, 0.2, 0.3, 0.2, 0.12);
        }
        // Two last cues, 22 ticks before closing and 14 ticks after.
        if (e == d - 22L)
            riftSound(serverLevel, SoundEvents.WARDEN_SONIC_CHARGE, 8.0F, 1.1F);
        if (e == d + 14L)
            riftSound(serverLevel, SoundEvents.LIGHTNING_BOLT_THUNDER, 10.0F, 0.4F);
    }

    /**
     * Pulls entities under open sky in the column below the rift towards its eye and
     * sends those that reach the horizon into the Abyss.
     */
    private void swallow(ServerLevel serverLevel, long e, float pull) {
        // Without the Abyss level on this server the rift still shows but takes nothing.
        ServerLevel abyss = serverLevel.getServer().getLevel(AbyssDimensions.THE_ABYSS);
        if (abyss == null) return;
        Vec3 eye = riftCenter();
        double radius = riftRadius;
        // The box spans the rift's radius around the eye and reaches riftHeight plus 12.5 blocks
        // below it, so the ground under the rift is included.
        AABB column = new AABB(eye.x - radius, eye.y - riftHeight - 0.5D - 12.0D, eye.z - radius,
                eye.x + radius, eye.y + AbyssRift.above(riftHeight), eye.z + radius);

        // Swallowing distance grows with AbyssRift.horizon over the rift's age and with the rift's
        // scale.
        double horizon = AbyssRift.horizon(e, riftTicks) * AbyssRift.scale(riftHeight);
        double reach = AbyssRift.reach(riftRadius, riftHeight);

        // Players drawn on this tick; used below to forget the stored velocity of everyone else.
        Set<UUID> drawnNow = new HashSet<>();
        for (Entity entity : serverLevel.getEntities((Entity) null, column,
                candidate -> swallowable(candidate, serverLevel, abyss))) {
            // Passengers move with their vehicle, and entities that once refused to travel are
            // skipped for the rest of this rift.
            if (entity.isRemoved() || entity.isPassenger()
                    || riftRefused.contains(entity.getUUID()))
                continue;

            Vec3 at = entity.getBoundingBox().getCenter();
            double dx = at.x - eye.x;
            double dz = at.z - eye.z;
            // Horizontal distance from the eye's axis, used for the radius test and the swirl.
            double h = Math.sqrt(dx * dx + dz * dz);

            // Outside the pull, entities already held only get their fall softened.
            if (h > radius || !underOpenSky(serverLevel, entity)) {
                if (riftHeld.contains(entity.getUUID()) && !entity.onGround()) {
                    entity.resetFallDistance();
                    slowFall(entity);
                }
                continue;
            }

            // A player riding is dismounted first.
            if (entity.getControllingPassenger() instanceof Player rider) {
                // The rider stays behind; the vehicle is drawn from the next tick on.
                rider.stopRiding();
                continue;
            }

            double dist = at.distanceTo(eye);

            // An entity whose centre is within the horizon plus 0.9 and half its width is taken:
            // with a horizon of 2, a 0.6 wide entity goes at 3.2 blocks.
            if (dist <= horizon + 0.9D + entity.getBbWidth() * 0.5D) {
                swallowInto(serverLevel, abyss, entity);
                continue;
            }

            draw(entity, at, eye, h, dist, reach, pull, drawnNow);
        }

        // Players not drawn on this tick lose their stored velocity, so a later pull starts them
        // from rest.
        riftDrawn.keySet().retainAll(drawnNow);
    }

    /**
     * Accelerates an entity towards the eye with a sideways swirl, capped in speed.
     * Players keep their own velocity in {@link #riftDrawn}; lifted entities are held.
     */
    private void draw(Entity entity, Vec3 at, Vec3 eye, double h, double dist, double reach, float pull,
                      Set<UUID> drawnNow) {
        // Strength fades towards the rim through AbyssRift.edge; a near-zero strength leaves the
        // entity untouched.
        double strength = pull * AbyssRift.edge(h, riftRadius);
        if (strength <= 0.001D) return;
        // near is 1 at the eye and 0 at reach or beyond.
        double near = 1.0D - Mth.clamp(dist / reach, 0.0D, 1.0D);
        Vec3 toward = eye.subtract(at).scale(1.0D / Math.max(0.0001D, dist));

        double size = Math.sqrt(AbyssRift.scale(riftHeight));
        // Example: strength 1, near 0.5 and size 1 give accel = 0.02 + 0.1 × 0.25 = 0.045 blocks
        // per tick per tick.
        double accel = strength * (0.020D + 0.1D * near * near) * size;
        // A horizontal unit vector at right angles to the line to the eye; the swirl fades in over
        // the first 4 blocks from the axis.
        Vec3 swirl = h < 0.001D ? Vec3.ZERO
                : new Vec3(-(at.z - eye.z) / h, 0.0D, (at.x - eye.x) / h);
        Vec3 push = toward.scale(accel).add(swirl.scale(accel * 0.4D * Math.min(1.0D, h / 4.0D)));

        // Example: near 1 and pull 1 allow speeds up to 1.6 × size, while at the rim only 0.3 ×
        // size.
        double cap = (0.30D + 1.30D * near * Math.min(1.0D, pull)) * size;

        if (entity instanceof ServerPlayer player) {
            // Player velocity is kept on the server and decayed by 0.94 each tick, rather than
            // read back from the player.
            Vec3 v = riftDrawn.getOrDefault(player.getUUID(), Vec3.ZERO).scale(0.94D).add(push);
            // A weak pull leaves a standing player on the ground; a strong one lifts them.
            boolean grounded = strength <= 0.25D && player.onGround();
            // A strong pull gives a grounded player at least 0.12 × strength upward speed; a weak
            // one pushes them down so they stay standing.
            if (strength > 0.25D && player.onGround() && v.y < 0.12D * strength)
                v = new Vec3(v.x, 0.12D * strength, v.z);
            else if (grounded)
                v = new Vec3(v.x, Math.min(-0.08D, v.y), v.z);
            v = capped(v, cap);
            riftDrawn.put(player.getUUID(), v);
            drawnNow.add(player.getUUID());
            player.setDeltaMovement(v);
            // Makes the server send the new velocity to the client.
            player.hurtMarked = true;
            // Fall distance is cleared every drawn tick, so a long pull never builds fall damage.
            player.resetFallDistance();
            if (grounded) return;
            MobEffectInstance levitation = player.getEffect(MobEffects.LEVITATION);
            // Levitation is topped up only when under 4 ticks remain, so the effect is not
            // replaced every tick.
            if (levitation == null || levitation.getDuration() < 4)
                player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 12, 0, true, false, false));
            slowFall(player);
            riftHeld.add(player.getUUID());
        } else {
            // Gravity is partly cancelled so the pull can lift.
            Vec3 v = entity.getDeltaMovement()
                    .scale(0.95D)
                    .add(push)
                    .add(0.0D, entity.getGravity() * Math.min(1.0D, strength * 1.15D), 0.0D);
            // A grounded entity gets at least 0.1 × strength upward speed so it can leave the
            // ground.
            if (entity.onGround() && v.y < 0.1D * strength)
                v = new Vec3(v.x, 0.1D * strength, v.z);
            entity.setDeltaMovement(capped(v, cap));
            entity.hasImpulse = true;
            entity.resetFallDistance();
            // Only lifted entities are tracked for cushioning.
            if (!entity.onGround()) riftHeld.add(entity.getUUID());
        }
    }

    /** Gives a living entity and its passengers slow falling. */
    private static void slowFall(Entity entity) {
        // Slow falling is renewed only when under 20 ticks remain, with 60 ticks each time.
        if (entity instanceof LivingEntity living) {
            MobEffectInstance current = living.getEffect(MobEffects.SLOW_FALLING);
            if (current == null || current.getDuration() < 20)
                living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, true, false, false));
        }
        // Recurses, so riders of riders are covered too.
        for (Entity rider : entity.getPassengers()) slowFall(rider);
    }

    /** After the implosion, held entities still in the air take no fall damage. */
    private void cushion(ServerLevel serverLevel) {
        // Nothing to do once no entity has been lifted.
        if (riftHeld.isEmpty()) return;
        Vec3 eye = riftCenter();
        double radius = riftRadius * 1.6D;
        // Wider than the pull (1.6 × radius) and 32 blocks deeper, so entities already falling
        // away are still found.
        AABB around = new AABB(eye.x - radius, eye.y - riftHeight - 0.5D - 12.0D - 32.0D,
                eye.z - radius, eye.x + radius, eye.y + AbyssRift.above(riftHeight), eye.z + radius);
        for (Entity entity : serverLevel.getEntities((Entity) null, around,
                candidate -> riftHeld.contains(candidate.getUUID()))) {
            if (entity.onGround()) continue;
            entity.resetFallDistance();
            for (Entity rider : entity.getIndirectPassengers()) rider.resetFallDistance();
        }
    }

    /** Whether the rift may take this entity to the Abyss. */
    private static boolean swallowable(Entity entity, ServerLevel from, ServerLevel abyss) {
        // Dead entities and types tagged ABYSS_RIFT_IMMUNE never travel.
        if (!entity.isAlive()
                || entity.getType().is(ModTags.EntityTypes.ABYSS_RIFT_IMMUNE)) return false;
        // Players are taken unless spectating or flying in creative; canChangeDimensions is not
        // asked for them.
        if (entity instanceof Player player)
            return !player.isSpectator() && !(player.isCreative() && player.getAbilities().flying);
        // Attached decorations, displays, markers and multipart pieces stay behind.
        if (entity instanceof BlockAttachedEntity
                || entity instanceof Display
                || entity instanceof Marker
                || entity instanceof PartEntity<?>) return false;
        // Any other entity goes only if it agrees to move from this level to the Abyss.
        return entity.canChangeDimensions(from, abyss);
    }

    /** Whether nothing motion-blocking is above the entity's feet. */
    private static boolean underOpenSky(ServerLevel level, Entity entity) {
        // The heightmap value is one above the top motion-blocking block, so feet level with that
        // block or higher count as under open sky.
        BlockPos feet = entity.blockPosition();
        return feet.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                feet.getX(), feet.getZ()) - 1;
    }

    /**
     * Scales down only when too long, keeping direction: (3, 0, 4) with cap 1 becomes (0.6, 0,
     * 0.8).
     */
    private static Vec3 capped(Vec3 v, double cap) {
        double length = v.length();
        return length > cap ? v.scale(cap / length) : v;
    }

    /** Moves an entity into the Abyss at the next landing spot. */
    private void swallowInto(ServerLevel from, ServerLevel abyss, Entity entity) {
        // Tracking is dropped before the move, because the entity that arrives may be a new
        // object.
        Vec3 was = entity.getBoundingBox().getCenter();
        boolean player = entity instanceof ServerPlayer;
        UUID id = entity.getUUID();
        riftDrawn.remove(id);
        riftHeld.remove(id);

        Vec3 landing = nextLanding(abyss);
        // The entity arrives at the landing with zero velocity and its current rotation.
        Entity arrived = entity.changeDimension(new DimensionTransition(abyss, landing, Vec3.ZERO,
                entity.getYRot(), entity.getXRot(),
                player ? DimensionTransition.DO_NOTHING : DimensionTransition.PLACE_PORTAL_TICKET));
        // A null result means the move did not happen.
        if (arrived == null) {
            // Refused: not tried again for this rift, the entity just falls softly.
            riftRefused.add(id);
            entity.resetFallDistance();
            slowFall(entity);
            return;
        }

        from.sendParticles(ParticleTypes.REVERSE_PORTAL, was.x, was.y, was.z, 40, 0.4, 0.4, 0.4, 0.3);
        from.sendParticles(ParticleTypes.END_ROD, was.x, was.y, was.z, 12, 0.2, 0.2, 0.2, 0.2);
        from.playSound(null, was.x, was.y, was.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.BLOCKS, 2.0F, 0.45F);

        // Fall distance is cleared on the arrived entity, not the old one.
        arrived.resetFallDistance();
        abyss.sendParticles(ParticleTypes.REVERSE_PORTAL, landing.x, landing.y + 1.0, landing.z,
                70, 0.6, 1.0, 0.6, 0.2);
        abyss.sendParticles(ParticleTypes.SCULK_SOUL, landing.x, landing.y + 0.5, landing.z,
                12, 0.4, 0.4, 0.4, 0.04);
        abyss.playSound(null, landing.x, landing.y, landing.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.BLOCKS, 1.4F, 0.5F);

        // Players arrive in darkness for 100 ticks.
        if (arrived instanceof ServerPlayer inside)
            inside.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, true));
    }

    /** Twelve spots on the generated surface around the Abyss origin, cycled through. */
    private Vec3 nextLanding(ServerLevel abyss) {
        // Built on first use for each rift.
        if (riftLandings == null) {
            riftLandings = new ArrayList<>();
            ChunkGenerator generator = abyss.getChunkSource().getGenerator();
            RandomState randomState = abyss.getChunkSource().randomState();
            for (int k = 0; k < 12; k++) {
                double a = k * Math.PI * 2.0D / 12.0D + 0.3D;
                // Spot 0 is the origin itself; the others lie at radius 2 + 2 × (k % 3), that is
                // 4, 6 or 2 blocks, at twelve angles offset by 0.3 radians.
                int r = k == 0 ? 0 : 2 + (k % 3) * 2;
                int x = (int) Math.round(Math.cos(a) * r);
                int z = (int) Math.round(Math.sin(a) * r);
                // Height comes from the chunk generator's surface estimate, so it works before the
                // chunks exist; blocks placed later are not considered.
                int top = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, abyss, randomState);
                riftLandings.add(Vec3.atBottomCenterOf(new BlockPos(x, top + 1, z)));
            }
        }
        // Example: the thirteenth entity taken lands on spot 0 again.
        return riftLandings.get(riftLanding++ % riftLandings.size());
    }

    /** The end of the rift: a burst, released entities and a shockwave. */
    private void implode(ServerLevel serverLevel) {
        // Effects come first, then held entities are released with a shockwave.
        Vec3 eye = riftCenter();
        serverLevel.sendParticles(ParticleTypes.FLASH, eye.x, eye.y, eye.z, 4, 0.4, 0.4, 0.4, 0.0);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, eye.x, eye.y, eye.z,
                3, 1.2, 1.2, 1.2, 0.0);
        serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, eye.x, eye.y, eye.z, 300, 2.5, 2.5, 2.5, 0.9);
        serverLevel.sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 220, 0.8, 0.8, 0.8, 1.3);
        riftSound(serverLevel, SoundEvents.WARDEN_SONIC_BOOM, 10.0F, 0.5F);
        riftSound(serverLevel, SoundEvents.GENERIC_EXPLODE.value(), 10.0F, 0.5F);
        riftSound(serverLevel, SoundEvents.LIGHTNING_BOLT_THUNDER, 10.0F, 0.7F);
        riftSound(serverLevel, SoundEvents.END_GATEWAY_SPAWN, 8.0F, 0.5F);
        // The shockwave pushes entities away from the eye; stored player velocities are then
        // dropped.
        releaseHeld(serverLevel, true);
        riftDrawn.clear();
        LOGGER.info("Divine Altar at {}: the Rift of the Abyss implodes", worldPosition);
    }

    /** Gives airborne entities around the rift slow falling and, optionally, pushes them outward. */
    private void releaseHeld(ServerLevel serverLevel, boolean shockwave) {
        // The box is 1.6 × the rift radius wide and reaches riftHeight plus 12.5 blocks below the
        // eye.
        Vec3 eye = riftCenter();
        double radius = riftRadius * 1.6D;
        AABB around = new AABB(eye.x - radius, eye.y - riftHeight - 0.5D - 12.0D,
                eye.z - radius, eye.x + radius, eye.y + AbyssRift.above(riftHeight), eye.z + radius);
        ServerLevel abyss = serverLevel.getServer().getLevel(AbyssDimensions.THE_ABYSS);
        // Uses the same filter as the pull, so immune and excluded entities are not touched;
        // without the Abyss level nothing is.
        for (Entity entity : serverLevel.getEntities((Entity) null, around,
                candidate -> abyss != null && swallowable(candidate, serverLevel, abyss))) {
            // Passengers are handled through their vehicle's indirect passengers.
            if (entity.isPassenger()) continue;

            if (!entity.onGround()) {
                entity.resetFallDistance();
                if (entity instanceof LivingEntity living)
                    living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                            10 * 20, 0, true, false, true));
                for (Entity rider : entity.getIndirectPassengers()) {
                    rider.resetFallDistance();
                    if (rider instanceof LivingEntity riderLiving)
                        riderLiving.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                                10 * 20, 0, true, false, true));
                }
            }

            if (shockwave && underOpenSky(serverLevel, entity)) {
                double dx = entity.getX() - eye.x;
                double dz = entity.getZ() - eye.z;
                double h = Math.sqrt(dx * dx + dz * dz);
                // Example: at 40% of the radius, knock = 0.7 × 0.6 = 0.42 outward, with 0.084
                // upward; beyond the radius it is 0.
                double knock = 0.7D * (1.0D - Mth.clamp(h / radius, 0.0D, 1.0D));
                if (knock > 0.02D && h > 0.001D) {
                    // Players get only the knock, without their current velocity.
                    Vec3 base = entity instanceof ServerPlayer ? Vec3.ZERO : entity.getDeltaMovement();
                    // The push points straight away from the eye's axis.
                    entity.setDeltaMovement(base.add(dx / h * knock, 0.2D * knock, dz / h * knock));
                    entity.hasImpulse = true;
                    // Both flags are set so the server sends the new motion, including to players.
                    entity.hurtMarked = true;
                }
            }
        }
    }

    // ── Ritual encounter ────────────────────────────────────────────────────

    private void spawnEncounter(ServerLevel serverLevel, RitualEncounterDefinition encounter) {
        // Without an instance id the creature could not be bound, so the ritual breaks.
        if (instanceId == null) {
            fail(serverLevel);
            return;
        }

        // The encounter's entity id must name a registered type.
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(encounter.entity());
        if (type.isEmpty()) {
            LOGGER.error("Divine Altar ritual {} at {} names a missing creature {}",
                    ritualId, worldPosition, encounter.entity());
            fail(serverLevel);
            return;
        }

        // Only entities that implement RitualEncounterEntity can be linked to the altar.
        Entity entity = type.get().create(serverLevel);
        if (!(entity instanceof RitualEncounterEntity ritualEntity)) {
            LOGGER.error("Divine Altar ritual {} at {}: {} cannot be a ritual encounter",
                    ritualId, worldPosition, encounter.entity());
            fail(serverLevel);
            return;
        }
        // Fails when none of the 48 sampled spots is free.
        Vec3 spawn = findEncounterSpawn(serverLevel, entity, encounter);
        if (spawn == null) {
            LOGGER.warn("Divine Altar ritual {} at {}: no room for {}",
                    ritualId, worldPosition, encounter.entity());
            fail(serverLevel);
            return;
        }
        // Faces a random direction.
        entity.moveTo(spawn.x, spawn.y, spawn.z,
                serverLevel.random.nextFloat() * 360.0F, 0.0F);
        // Bound before it is added, so it is already linked from its first tick.
        ritualEntity.divinity$bindToRitual(worldPosition, instanceId);
        // If the level refuses the entity, the ritual fails.
        if (!serverLevel.addFreshEntity(entity)) {
            fail(serverLevel);
            return;
        }

        // The phase changes only once the creature is actually in the world.
        encounterEntity = entity.getUUID();
        encounterMissingTicks = 0;
        phase = Phase.ENCOUNTER;
        phaseStart = serverLevel.getGameTime();

        Vec3 top = heartPosition(4.1);
        serverLevel.sendParticles(ParticleTypes.FLASH, top.x, top.y, top.z, 3, 0.0, 0.0, 0.0, 0.0);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, spawn.x, spawn.y + 1.6D, spawn.z,
                2, 0.4, 0.8, 0.4, 0.0);
        serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, spawn.x, spawn.y, spawn.z,
                110, 1.6, 2.4, 1.6, 0.12);
        serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, spawn.x, spawn.y + 1.4D, spawn.z,
                95, 1.8, 2.6, 1.8, 0.18);
        serverLevel.playSound(null, worldPosition, SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 1.8F, 0.75F);
        setChanged();
    }

    /**
     * Samples 16 directions around the altar at three heights, alternating between
     * the spawn radius and 1.5 blocks further, for a spot where the entity fits.
     */
    private @Nullable Vec3 findEncounterSpawn(ServerLevel serverLevel, Entity entity,
            RitualEncounterDefinition encounter) {
        // A random base angle changes the spawn side from one ritual to the next.
        double baseAngle = serverLevel.random.nextDouble() * Math.PI * 2.0D;
        double baseY = worldPosition.getY() + 0.5D + encounter.spawnHeight();
        for (int vertical = 0; vertical < 3; vertical++) {
            double y = baseY + vertical * 2.0D;
            for (int sample = 0; sample < 16; sample++) {
                double angle = baseAngle + sample * (Math.PI / 8);
                // Even samples use the spawn radius and odd ones sit 1.5 blocks further out,
                // stepping 22.5 degrees around the circle.
                double radius = encounter.spawnRadius() + (sample % 2 == 0 ? 0.0D : 1.5D);
                double x = worldPosition.getX() + 0.5D + Math.cos(angle) * radius;
                double z = worldPosition.getZ() + 0.5D + Math.sin(angle) * radius;
                // Spots in unloaded chunks are skipped rather than loading them.
                if (!serverLevel.hasChunkAt(BlockPos.containing(x, y, z))) continue;
                // The entity is moved to each candidate so its own bounding box is tested there.
                entity.moveTo(x, y, z, 0.0F, 0.0F);
                if (serverLevel.noCollision(entity, entity.getBoundingBox())) return new Vec3(x, y, z);
            }
        }
        return null;
    }

    /**
     * Run every tick of ENCOUNTER: checks the ascendant, watches the creature and shows particles.
     */
    private void tickEncounter(ServerLevel serverLevel, AltarRitual ritual) {
        RitualEncounterDefinition encounter = ritual.encounter().orElse(null);
        if (encounter == null || encounterEntity == null || instanceId == null) {
            fail(serverLevel);
            return;
        }

        if (!ascendantStillThere(serverLevel, ritual)) {
            fail(serverLevel);
            return;
        }

        Entity entity = serverLevel.getEntity(encounterEntity);
        double max = encounter.completionRadius();
        // Present means alive, bound to this altar and this run, and within the completion radius
        // of the centre; a creature in an unloaded chunk counts as missing.
        boolean present = entity instanceof RitualEncounterEntity linked
                && entity.isAlive()
                && instanceId.equals(linked.divinity$getRitualInstanceId())
                && worldPosition.equals(linked.divinity$getAltarPos())
                && entity.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= max * max;
        if (present) {
            encounterMissingTicks = 0;
        } else {
            // Example: with a timeout of 300, a creature out of reach for 300 ticks in a row
            // breaks the ritual; one present or heartbeat tick starts the count over.
            encounterMissingTicks++;
            if (encounterMissingTicks >= ENCOUNTER_MISSING_TIMEOUT_TICKS) {
                LOGGER.warn("Divine Altar ritual {} at {}: its creature vanished, the ritual breaks",
                        ritualId, worldPosition);
                fail(serverLevel);
                return;
            }
        }

        // A soft flame every 20 ticks marks the waiting altar.
        if (serverLevel.getGameTime() % 20L == 0L) {
            Vec3 top = heartPosition(4.1);
            serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    top.x, top.y - 0.6D, top.z, 5, 0.55, 0.25, 0.55, 0.015);
        }
    }

    /**
     * complete revalidates, so losing a pillar or the heart during FINISHING still fails the
     * ritual.
     */
    private void tickFinishing(ServerLevel serverLevel, AltarRitual ritual) {
        long elapsed = serverLevel.getGameTime() - phaseStart;
        if (elapsed >= finishTicks) complete(serverLevel, ritual);
    }

    /**
     * The linked creature died. Dying within the completion radius moves the ritual
     * to FINISHING; anywhere else breaks it.
     */
    public void onEncounterEntityDefeated(UUID defeatedInstance, UUID defeatedEntity,
            Vec3 deathPosition) {
        // Reports from other altars, other runs, other phases or an unlinked creature are ignored.
        if (!(level instanceof ServerLevel serverLevel) || ritualId == null
                || phase != Phase.ENCOUNTER || instanceId == null
                || encounterEntity == null || !instanceId.equals(defeatedInstance)
                || !encounterEntity.equals(defeatedEntity)) return;
        Optional<AltarRitual> ritual = AltarRitualRegistries.get(serverLevel.registryAccess(), ritualId);
        if (ritual.isEmpty() || ritual.get().encounter().isEmpty()) {
            encounterEntity = null;
            fail(serverLevel);
            return;
        }
        double max = ritual.get().encounter().get().completionRadius();
        // The death position is compared with the altar centre passed through SableCompat.toWorld.
        if (deathPosition.distanceToSqr(SableCompat.toWorld(level, Vec3.atCenterOf(worldPosition))) > max * max) {
            encounterEntity = null;
            fail(serverLevel);
            return;
        }
        // The creature is already dead, so it is forgotten here; abortEncounterEntity then has
        // nothing to remove.
        encounterEntity = null;
        encounterMissingTicks = 0;
        phase = Phase.FINISHING;
        phaseStart = serverLevel.getGameTime();
        Vec3 top = heartPosition(4.1);
        serverLevel.sendParticles(ParticleTypes.END_ROD, top.x, top.y, top.z,
                28, 0.6, 0.4, 0.6, 0.035);
        playSound(SoundEvents.TOTEM_USE, 0.85F, 0.5F);
        setChanged();
    }

    /** Whether this altar is waiting on exactly this creature. */
    public boolean isLinkedEncounterActive(UUID instance, UUID entity) {
        // All five must hold, so a creature from an earlier run or another altar gets false.
        return ritualId != null && phase == Phase.ENCOUNTER
                && instanceId != null && encounterEntity != null
                && instanceId.equals(instance) && encounterEntity.equals(entity);
    }

    /** The linked creature reports in; within the completion radius it counts as present. */
    public void noteEncounterHeartbeat(UUID instance, UUID entity, Vec3 position) {
        // A heartbeat beyond the completion radius leaves the missing counter running.
        if (!isLinkedEncounterActive(instance, entity) || !(level instanceof ServerLevel serverLevel) || ritualId == null) return;
        AltarRitualRegistries.get(serverLevel.registryAccess(), ritualId)
                .flatMap(AltarRitual::encounter)
                .ifPresent(encounter -> {
                    double max = encounter.completionRadius();
                    if (position.distanceToSqr(SableCompat.toWorld(level, Vec3.atCenterOf(worldPosition))) <= max * max)
                        encounterMissingTicks = 0;
                });
    }

    /** Removes the creature, but only if it is still bound to this ritual. */
    private void abortEncounterEntity() {
        // Only a creature still carrying this run's instance id is removed; an unloaded creature
        // is not found and stays.
        if (level instanceof ServerLevel serverLevel && encounterEntity != null) {
            Entity entity = serverLevel.getEntity(encounterEntity);
            if (entity instanceof RitualEncounterEntity linked
                    && instanceId != null && instanceId.equals(linked.divinity$getRitualInstanceId()))
                entity.discard();
        }
        // Forgotten in every case, removed or not.
        encounterEntity = null;
    }

    // ── Client tick: particles ──────────────────────────────────────────────

    /** Called at the start of every client tick. */
    public static Consumer<DivineAltarBlockEntity> clientHook = altar -> {
    };

    /**
     * Uses only synced fields, so its timings follow the server's; the hook runs before the
     * particles.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, DivineAltarBlockEntity altar) {
        clientHook.accept(altar);

        RandomSource random = level.random;
        long now = level.getGameTime();
        Vec3 origin = Vec3.atLowerCornerOf(pos);

        // Only the charge draws charge particles; ENCOUNTER and FINISHING fall to the idle branch.
        if (altar.isSealed() && altar.phase == Phase.CHARGING) {
            float t = altar.progress(0.0F);
            // The heart's height follows AltarPhases.heartHeight over the charge.
            Vec3 heart = origin.add(0.5D, AltarPhases.heartHeight(t), 0.5D);
            float oblation = AltarPhases.oblation(t);

            // Sparks rising from each ignited pillar, more as the oblation grows.
            for (int p = 0; p < 8; p++) {
                int order = AltarSanctuary.wakeOrder(p, altar.circle);
                // Pillars outside the circle, or not yet ignited, give no sparks.
                if (order < 0 || AltarPhases.pillarIgnition(order, t) <= 0.0F) continue;
                // Example: an oblation of 0.5 gives each ignited pillar a spark with chance 0.40
                // per tick.
                if (random.nextFloat() > 0.25F + 0.30F * oblation) continue;
                Vec3 focus = origin.add(AltarPhases.pillarFocus(p));
                level.addParticle(ParticleTypes.END_ROD,
                        focus.x + (random.nextDouble() - 0.5D) * 0.4D,
                        focus.y - 0.3D,
                        focus.z + (random.nextDouble() - 0.5D) * 0.4D,
                        0.0D, 0.03D + 0.04D * oblation, 0.0D);
            }

            // Enchantment glyphs drawn in towards the heart.
            if (oblation > 0.1F && random.nextFloat() < 0.8F) {
                // Glyphs start 1.5 to 3.5 blocks out and move inwards, faster from further away.
                double a = random.nextDouble() * Math.PI * 2.0D;
                double r = 1.5D + random.nextDouble() * 2.0D;
                level.addParticle(ParticleTypes.ENCHANT,
                        heart.x + Math.cos(a) * r,
                        heart.y + (random.nextDouble() - 0.6D) * 1.8D,
                        heart.z + Math.sin(a) * r,
                        -Math.cos(a) * r * 0.6D, -0.2D, -Math.sin(a) * r * 0.6D);
            }

            // Sparks around the heart while the charge converges.
            if (AltarPhases.convergence(t) > 0.0F && random.nextFloat() < 0.7F) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        heart.x + (random.nextDouble() - 0.5D) * 2.0D,
                        heart.y + (random.nextDouble() - 0.5D) * 2.0D,
                        heart.z + (random.nextDouble() - 0.5D) * 2.0D,
                        0.0D, 0.0D, 0.0D);
            }
        } else if (!altar.heart.isEmpty() && random.nextFloat() < 0.08F) {
            // Idle: an occasional fleck above the heart.
            level.addParticle(ParticleTypes.END_ROD,
                    origin.x + 0.5D + (random.nextDouble() - 0.5D) * 0.5D,
                    origin.y + AltarPhases.BASIN_TOP + 0.05D,
                    origin.z + 0.5D + (random.nextDouble() - 0.5D) * 0.5D,
                    0.0D, 0.03D, 0.0D);
        }
        // Drawn whenever a rift time is set; riftParticles decides whether anything shows.
        if (altar.riftAt != NEVER)
            altar.riftParticles(level, random, now - altar.riftAt);

        // Completion burst, shown once per completion.
        long sinceComplete = now - altar.completedAt;
        // The burst belongs to the first six ticks after completedAt and is drawn once; a client
        // that loads later skips it.
        if (sinceComplete < 0L || sinceComplete >= 6L
                || altar.clientBurstShown == altar.completedAt) return;
        altar.clientBurstShown = altar.completedAt;
        Vec3 top = origin.add(0.5D, 4.1D, 0.5D);
        // Every third particle is a firework spark.
        for (int k = 0; k < 120; k++) {
            double vx = (random.nextDouble() - 0.5D) * 1.2D;
            double vy = (random.nextDouble() - 0.3D) * 0.9D;
            double vz = (random.nextDouble() - 0.5D) * 1.2D;
            level.addParticle(k % 3 == 0 ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                    top.x, top.y, top.z, vx, vy, vz);
        }
        // Flat ring spreading over the floor.
        for (int k = 0; k < 96; k++) {
            // 96 particles at even angles form the ring.
            double a = Math.PI * 2.0D * k / 96.0D;
            level.addParticle(ParticleTypes.END_ROD, origin.x + 0.5D, origin.y + 0.15D, origin.z + 0.5D,
                    Math.cos(a) * 0.9D, 0.02D, Math.sin(a) * 0.9D);
        }
    }

    /** Client particles of the rift while it is visible, and its implosion burst. */
    private void riftParticles(Level level, RandomSource random, long e) {
        // Uses the same AbyssRift timings as the server, so what players see matches the pull.
        int d = riftTicks;
        if (!AbyssRift.visible(e, d)) return;
        Vec3 eye = riftCenter();

        if (AbyssRift.open(e, d)) {
            double scale = AbyssRift.scale(riftHeight);
            double horizon = AbyssRift.horizon(e, d) * scale;
            float pull = AbyssRift.pull(e, d);
            float disk = AbyssRift.disk(e, d);
            // Between 2 and 8 particles per tick, following the disk's growth.
            int falling = 2 + Math.round(6.0F * disk);
            for (int k = 0; k < falling; k++) {
                double a = random.nextDouble() * Math.PI * 2.0D;
                // Particles start beyond the horizon and across the disk and fall inwards.
                double r = horizon + 1.5D * scale + random.nextDouble() * AbyssRift.DISK_OUTER * AbyssRift.diskScale(e, d) * scale;
                level.addParticle(ParticleTypes.PORTAL, true, eye.x, eye.y, eye.z,
                        Math.cos(a) * r, (random.nextDouble() - 0.5D) * 1.6D, Math.sin(a) * r);
            }

            // Dragon breath circling in the disk.
            if (disk > 0.2F && random.nextFloat() < 0.5F) {
                double a = random.nextDouble() * Math.PI * 2.0D;
                double r = (7.2D + random.nextDouble() * 6.0D) * scale;
                level.addParticle(ParticleTypes.DRAGON_BREATH, true,
                        eye.x + Math.cos(a) * r, eye.y, eye.z + Math.sin(a) * r,
                        -Math.sin(a) * 0.12D, 0.0D, Math.cos(a) * 0.12D);
            }

            // While pulling, the ground below gives up debris.
            if (pull > 0.0F) for (int k = 0; k < 3; k++) {
                double a = random.nextDouble() * Math.PI * 2.0D;
                // The square root of a uniform value spreads points evenly over the disk's area
                // instead of bunching them at the centre.
                double r = Math.sqrt(random.nextDouble()) * riftRadius * 0.85D;
                int x = Mth.floor(eye.x + Math.cos(a) * r);
                int z = Mth.floor(eye.z + Math.sin(a) * r);
                // Debris comes from the top block at each sampled column.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState ground = level.getBlockState(new BlockPos(x, y - 1, z));
                // Air and liquids give no block particles.
                if (!ground.isAir() && ground.getFluidState().isEmpty())
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            x + random.nextDouble(), y + 0.1D, z + random.nextDouble(),
                            0.0D, 0.25D + 0.45D * pull * random.nextDouble(), 0.0D);
                if (random.nextFloat() < 0.6F)
                    level.addParticle(ParticleTypes.REVERSE_PORTAL,
                            x + random.nextDouble(), y + 0.3D, z + random.nextDouble(),
                            0.0D, 0.05D + 0.10D * pull, 0.0D);
            }
        } else {
            // Implosion burst during the first three ticks after the rift closes.
            long after = e - d;
            // Only the first three ticks after closing burst.
            if (after < 0L || after >= 3L) return;
            for (int k = 0; k < 140; k++) {
                double vx = random.nextGaussian(), vy = random.nextGaussian(), vz = random.nextGaussian();
                // Dividing normal samples by their length gives directions spread evenly over a
                // sphere; the 0.001 floor keeps the division finite.
                double n = Math.max(0.001D, Math.sqrt(vx * vx + vy * vy + vz * vz));
                double speed = 1.2D + random.nextDouble() * 1.6D;
                level.addParticle(k % 4 == 0 ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD, true,
                        eye.x, eye.y, eye.z, vx / n * speed, vy / n * speed, vz / n * speed);
            }
        }
    }

    // ── Geometry ────────────────────────────────────────────────────────────

    /** The point above the altar's centre at the given height. */
    public Vec3 heartPosition(double height) {
        // Centred on the block horizontally, height measured from the block's bottom.
        return new Vec3(worldPosition.getX() + 0.5D, worldPosition.getY() + height,
                worldPosition.getZ() + 0.5D);
    }

    // ── Accessors for the renderer / GUI ────────────────────────────────────

    public @Nullable ResourceLocation getRitualId() {
        return ritualId;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getColor() {
        return color;
    }

    public String getOutcomeType() {
        return outcomeType;
    }

    public boolean keepsHeart() {
        return keepHeart;
    }

    public int getCircle() {
        return circle;
    }

    public Phase getPhase() {
        return phase;
    }

    public long getPhaseStart() {
        return phaseStart;
    }

    public int getFinishTicks() {
        return finishTicks;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public int getCompletedColor() {
        return completedColor;
    }

    public boolean completedWithItem() {
        return completedWithItem;
    }

    public String getCompletedOutcome() {
        return completedOutcome;
    }

    public @Nullable ResourceLocation getCompletedRitual() {
        return completedRitual;
    }

    public int getCompletedCircle() {
        return completedCircle;
    }

    public int getCompletedPillars() {
        return completedPillars;
    }

    public long getFailedAt() {
        return failedAt;
    }

    public int getFailedColor() {
        return failedColor;
    }

    public int getFailedCircle() {
        return failedCircle;
    }

    public long getRiftAt() {
        return riftAt;
    }

    public boolean hasRift() {
        return riftAt != NEVER;
    }

    public int getRiftTicks() {
        return riftTicks;
    }

    public int getRiftRadius() {
        return riftRadius;
    }

    public int getRiftHeight() {
        return riftHeight;
    }

    /**
     * Charge progress in 0..1: 0 without a ritual, 1 once the charge is over
     * (encounter and finishing phases).
     */
    public float progress(float partialTick) {
        // partialTick smooths rendering between ticks: start 100, game time 150, partial 0.5 and
        // duration 200 give 0.2525.
        if (!isSealed() || level == null) return 0.0F;
        if (phase != Phase.CHARGING) return 1.0F;
        return Mth.clamp(
                (level.getGameTime() - startTime + partialTick) / duration, 0.0F, 1.0F);
    }

    /**
     * How dark this altar makes the sky (0..1): the ritual's nightfall while running;
     * otherwise the strongest of the completion night, the fading night of a failure
     * and the rift's night.
     */
    public float night(float partialTick) {
        if (level == null) return 0.0F;

        // Fractional time, so the darkening moves smoothly between ticks.
        double now = level.getGameTime() + partialTick;
        if (isSealed()) {
            // A running ritual darkens by its own depth alone, scaled by its circle.
            float depth = phase == Phase.CHARGING ? AltarPhases.nightfall(progress(partialTick)) : 1.0F;
            return depth * AltarPhases.nightStrength(circle);
        }
        // Aftermath darkness is computed from completedAt by AltarPhases and scaled by the
        // completed circle.
        float after = AltarPhases.nightAfterCompletion(now - completedAt)
                * AltarPhases.nightStrength(completedCircle);
        double sinceFail = now - failedAt;
        // A failure's darkness starts at failedNight and falls to zero along AltarPhases.smooth
        // over FAIL_TICKS.
        float broken = sinceFail < 0.0D || sinceFail >= AltarPhases.FAIL_TICKS ? 0.0F
                : failedNight * AltarPhases.nightStrength(failedCircle)
                        * (1.0F - AltarPhases.smooth(0.0F, AltarPhases.FAIL_TICKS, (float) sinceFail));
        float rift = riftAt == NEVER ? 0.0F : AbyssRift.night(now - riftAt, riftTicks);
        // The strongest source wins; they are not added.
        return Math.max(Math.max(after, broken), rift);
    }

    // ── IItemHandler ────────────────────────────────────────────────────────

    public IItemHandler itemHandler() {
        // The same handler every time, bound to this altar.
        return handler;
    }

    /** One slot: the heart. Inserts one item at a time; a ritual heart cannot be extracted. */
    private final class Handler implements IItemHandler {

        public int getSlots() {
            // One slot, the heart.
            return 1;
        }

        public ItemStack getStackInSlot(int slot) {
            // Returns the live heart, as callers of heart() get it.
            return heart;
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A refused stack comes back unchanged: everything is refused while sealed, or when a
            // different heart is present that cannot be joined.
            if (stack.isEmpty() || isSealed() || !(heart.isEmpty() || joins(stack))) return stack;
            if (!simulate) {
                if (heart.isEmpty()) heart = stack.copyWithCount(1);
                else heart.grow(1);
                setChanged();
            }
            // The remainder is returned as a copy; the caller's stack is not shrunk here.
            return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
        }

        private boolean joins(ItemStack stack) {
            // Joining needs the stacking tag, the same item and components, and room below the
            // maximum.
            return heart.is(AltarRitual.STACKS_ON_ALTAR)
                    && ItemStack.isSameItemSameComponents(heart, stack)
                    && heart.getCount() < heart.getMaxStackSize();
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // While sealed, or with a non-positive amount, nothing comes out.
            if (amount <= 0 || heart.isEmpty() || isSealed()) return ItemStack.EMPTY;
            // Items that serve as a ritual heart stay on the altar.
            boolean basic = level != null && !AltarRitualRegistries.isHeart(level.registryAccess(), heart);
            // Only hearts that no ritual uses can be extracted.
            if (!basic) return ItemStack.EMPTY;

            // At most one maximum stack per call, even when the heart holds more.
            int taken = Math.min(amount, Math.min(heart.getCount(), heart.getMaxStackSize()));
            ItemStack out = heart.copyWithCount(taken);
            if (!simulate) {
                heart.shrink(taken);
                if (heart.isEmpty()) heart = ItemStack.EMPTY;
                setChanged();
            }
            return out;
        }

        public int getSlotLimit(int slot) {
            // Reported as a fixed 64 whatever the heart's item.
            return 64;
        }

        public boolean isItemValid(int slot, ItemStack stack) {
            // Same rule as insertItem, without checking for an empty stack.
            return !isSealed() && (heart.isEmpty() || joins(stack));
        }
    }

    // ── Sound / saving / sync ───────────────────────────────────────────────

    private void playSound(SoundEvent sound, float volume, float pitch) {
        // Played two blocks above the altar block.
        if (level == null) return;
        level.playSound(null,
                worldPosition.getX() + 0.5D, worldPosition.getY() + 2.0D, worldPosition.getZ() + 0.5D,
                sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Also syncs the block entity to clients and refreshes the comparator on the server. */
    @Override
    public void setChanged() {
        // Marks for saving as usual.
        super.setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // UPDATE_CLIENTS sends the block entity's update packet, which carries the full state,
            // to nearby clients.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
            refreshComparator();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Also the source of the client sync tag through getUpdateTag.
        super.saveAdditional(tag, registries);
        tag.putInt("AltarVersion", VERSION);

        // An empty heart is left out, and loadAdditional then restores EMPTY.
        if (!heart.isEmpty()) tag.put("Heart", heart.save(registries));

        // Ritual fields are stored only while running; loading without this tag leaves the altar
        // unsealed.
        if (ritualId != null) {
            CompoundTag ritual = new CompoundTag();
            ritual.putString("Id", ritualId.toString());
            ritual.putLong("Start", startTime);
            ritual.putInt("Duration", duration);
            ritual.putInt("Color", color);
            ritual.putString("Outcome", outcomeType);
            ritual.putBoolean("KeepHeart", keepHeart);
            ritual.putInt("Circle", circle);
            if (invoker != null) ritual.putUUID("Invoker", invoker);
            ritual.putInt("PaidLevels", paidLevels);

            ListTag gives = new ListTag();
            // Empty pillars still get an empty compound, so the list always has eight entries and
            // index p still means pillar p.
            for (ItemStack stack : pillarGives)
                gives.add(stack.isEmpty() ? new CompoundTag() : stack.save(registries));
            ritual.put("PillarGives", gives);

            if (!heartSnapshot.isEmpty()) ritual.put("HeartSnapshot", heartSnapshot.save(registries));
            ritual.putString("Phase", phase.name());
            ritual.putLong("PhaseStart", phaseStart);
            ritual.putInt("FinishTicks", finishTicks);
            if (instanceId != null) ritual.putUUID("Instance", instanceId);
            if (encounterEntity != null) ritual.putUUID("Encounter", encounterEntity);
            // Ascension-only fields are written only for ascensions.
            if ("ascension".equals(outcomeType)) {
                ritual.putLong("AscendantSeen", ascendantSeenAt);
                if (ascendantFrom != null) {
                    ritual.putDouble("FromX", ascendantFrom.x);
                    ritual.putDouble("FromY", ascendantFrom.y);
                    ritual.putDouble("FromZ", ascendantFrom.z);
                }
            }
            tag.put("Ritual", ritual);
        }

        // Each aftermath group is written only once it has happened, and its time key marks it.
        if (completedAt != NEVER) {
            tag.putLong("CompletedAt", completedAt);
            tag.putInt("CompletedColor", completedColor);
            tag.putBoolean("CompletedWithItem", completedWithItem);
            tag.putString("CompletedOutcome", completedOutcome);
            if (completedRitual != null) tag.putString("CompletedRitual", completedRitual.toString());
            tag.putInt("CompletedCircle", completedCircle);
            tag.putInt("CompletedPillars", completedPillars);
        }
        if (failedAt != NEVER) {
            tag.putLong("FailedAt", failedAt);
            tag.putInt("FailedColor", failedColor);
            tag.putFloat("FailedNight", failedNight);
            tag.putInt("FailedCircle", failedCircle);
        }
        if (riftAt != NEVER) {
            CompoundTag rift = new CompoundTag();
            rift.putLong("At", riftAt);
            rift.putInt("Ticks", riftTicks);
            rift.putInt("Radius", riftRadius);
            rift.putInt("Height", riftHeight);
            // Stored as a flag and turned back into riftAt on load, so a rift that already
            // imploded does not implode again.
            rift.putBoolean("Imploded", riftImploded == riftAt);
            tag.put("Rift", rift);
        }
        // Saved so a signal that stays on across a reload is not seen as a new rising edge.
        tag.putBoolean("Powered", powered);

        // Pending drops are saved, so they spill after the next load.
        if (!pendingDrops.isEmpty()) {
            ListTag drops = new ListTag();
            for (ItemStack stack : pendingDrops) drops.add(stack.save(registries));
            tag.put("PendingDrops", drops);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Applied both when a chunk loads and when a client receives an update tag.
        super.loadAdditional(tag, registries);
        // Reset first, so fields missing from the tag, such as an ended ritual, do not keep old
        // values when a sync reaches a live entity.
        heart = ItemStack.EMPTY;
        pendingDrops.clear();
        clearRitual();

        heart = tag.contains("Heart", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("Heart")) : ItemStack.EMPTY;

        // A missing Ritual tag leaves the cleared state, so the altar is unsealed.
        if (tag.contains("Ritual", Tag.TAG_COMPOUND)) loadRitual(tag.getCompound("Ritual"), registries);

        // A missing time loads as NEVER, so no aftermath effects play.
        completedAt = tag.contains("CompletedAt") ? tag.getLong("CompletedAt") : NEVER;
        completedColor = tag.getInt("CompletedColor");
        completedWithItem = tag.getBoolean("CompletedWithItem");
        completedOutcome = tag.getString("CompletedOutcome");
        completedRitual = tag.contains("CompletedRitual")
                ? ResourceLocation.tryParse(tag.getString("CompletedRitual")) : null;
        // Old saves without a circle default to the inner circle.
        completedCircle = tag.contains("CompletedCircle")
                ? tag.getInt("CompletedCircle") : 4;
        completedPillars = tag.getInt("CompletedPillars");
        failedAt = tag.contains("FailedAt") ? tag.getLong("FailedAt") : NEVER;
        failedColor = tag.getInt("FailedColor");
        failedNight = tag.getFloat("FailedNight");
        failedCircle = tag.contains("FailedCircle")
                ? tag.getInt("FailedCircle") : 4;
        if (tag.contains("Rift", Tag.TAG_COMPOUND)) {
            CompoundTag rift = tag.getCompound("Rift");
            riftAt = rift.getLong("At");
            // Loaded rift values are clamped to fixed bounds, so corrupt or hand-edited numbers
            // stay in range.
            riftTicks = Mth.clamp(rift.getInt("Ticks"), 300, 6000);
            riftRadius = Mth.clamp(rift.getInt("Radius"), 1, 128);
            riftHeight = Mth.clamp(rift.getInt("Height"), 16, 128);
            // Imploded maps back to riftAt, matching the test in tickRift.
            riftImploded = rift.getBoolean("Imploded") ? riftAt : NEVER;
        } else riftAt = NEVER;
        powered = tag.getBoolean("Powered");

        // Unparsable or empty stacks are skipped.
        ListTag drops = tag.getList("PendingDrops", Tag.TAG_COMPOUND);
        for (int i = 0; i < drops.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, drops.getCompound(i));
            if (!stack.isEmpty()) pendingDrops.add(stack);
        }
    }

    private void loadRitual(CompoundTag ritual, HolderLookup.Provider registries) {
        // An unparsable id leaves ritualId null, so the altar loads unsealed despite the other
        // fields.
        ritualId = ResourceLocation.tryParse(ritual.getString("Id"));
        startTime = ritual.getLong("Start");
        // Kept at least 1, so progress() never divides by zero.
        duration = Math.max(1, ritual.getInt("Duration"));
        color = ritual.getInt("Color");
        outcomeType = ritual.getString("Outcome");
        keepHeart = ritual.getBoolean("KeepHeart");
        // Any saved value of 8 or more means all eight pillars; anything else means the inner
        // four.
        circle = ritual.getInt("Circle") >= 8 ? 8 : 4;
        invoker = ritual.hasUUID("Invoker") ? ritual.getUUID("Invoker") : null;
        paidLevels = ritual.getInt("PaidLevels");

        ListTag gives = ritual.getList("PillarGives", Tag.TAG_COMPOUND);
        for (int p = 0; p < 8; p++)
            pillarGives[p] = p < gives.size()
                    ? ItemStack.parseOptional(registries, gives.getCompound(p)) : ItemStack.EMPTY;

        heartSnapshot = ritual.contains("HeartSnapshot")
                ? ItemStack.parseOptional(registries, ritual.getCompound("HeartSnapshot")) : ItemStack.EMPTY;

        // An unknown or missing phase name falls back to CHARGING.
        try {
            phase = Phase.valueOf(ritual.getString("Phase"));
        } catch (IllegalArgumentException exception) {
            phase = Phase.CHARGING;
        }
        phaseStart = ritual.getLong("PhaseStart");
        finishTicks = ritual.getInt("FinishTicks");
        instanceId = ritual.hasUUID("Instance") ? ritual.getUUID("Instance") : null;
        encounterEntity = ritual.hasUUID("Encounter") ? ritual.getUUID("Encounter") : null;
        // Not saved, so a reload gives the creature a full timeout again.
        encounterMissingTicks = 0;
        // Without a saved time the absence clock starts at the ritual's start time.
        ascendantSeenAt = ritual.contains("AscendantSeen")
                ? ritual.getLong("AscendantSeen") : startTime;
        ascendantFrom = ritual.contains("FromX")
                ? new Vec3(ritual.getDouble("FromX"), ritual.getDouble("FromY"),
                        ritual.getDouble("FromZ")) : null;
    }

    /** The full saved state, marked as a sync. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries everything saveAdditional writes, so clients see heart, ritual, aftermath and
        // rift alike.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putBoolean("Sync", true);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create takes getUpdateTag, so each sendBlockUpdated
        // from setChanged ships the full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
