package com.welnorex.divinity.faith;

import com.welnorex.divinity.amplification.AncientAwakeningEvents;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.ascension.DivineEntityState;
import com.welnorex.divinity.ascension.DivineFlight;
import com.welnorex.divinity.compat.mca.McaFaithCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The living-faith service. Each believer keeps a {@link FaithData.Bond} per deity it has seen; this
 * class decides who sees a deity, how faith rises and falls with his presence and his acts, and which
 * village a believer belongs to.
 */
public final class Faith {
    private Faith() {}

    /** Top of the extended scale. */
    public static final float MAX = 100f;
    /** Opinions above the floor fade by this much per day, and no further than the floor. */
    static final float FADE_PER_DAY = 2f;
    /**
     * The floor applies to magnitude, on both the positive and negative sides.
     */
    static final float FADE_FLOOR = 30f;

    /** Base distance at which believers notice a deity; it grows with his scale. */
    static final double SIGHT = 16;
    /** After this long unseen, a villager greets the deity again. */
    static final long GREET_ABSENCE = 6000;

    // Every act the god can perform is one named delta.
    /** Faith gained by each witness of a cure. */
    static final float CURE_SEEN = 10f;
    /** Faith gained by a believer the god healed. */
    static final float HEALED = 12f;
    /** Each witness who saw the healing agrees a little more. */
    static final float HEAL_SEEN = 2f;

    /** Faith gained by believers who saw the god fight a monster; more for a raider. */
    static final float PROTECTED = 3f;
    static final float PROTECTED_FROM_RAIDER = 6f;
    static final float PROTECT_CAP = 90f;

    /** Faith gained by trading with a villager who knows the god. */
    static final float TRADED = 2f;
    static final float TRADE_CAP = 60f;

    /** Faith lost by a believer the god struck. */
    static final float STRUCK = -30f;
    /** Each witness of the smiting loses a lesser piece of faith. */
    static final float STRIKE_SEEN = -12f;
    static final float STRIKE_SEEN_CAP = -90f;

    /** Faith lost by each witness of the god killing someone. */
    static final float MURDER_SEEN = -35f;
    /** Faith lost by each witness of the god killing a golem. */
    static final float GOLEM_KILL_SEEN = -15f;

    /** Faith lost by believers caught near a terrifying act of the god. */
    static final float TERROR = -5f;
    static final float TERROR_CAP = -55f;

    // Per-villager cooldowns, one slot per kind of event so each limit is independent.
    static final int CD_STRUCK = 0;
    static final int CD_STRIKE_SEEN = 1;
    static final int CD_PROTECTED = 2;
    static final int CD_HEALED = 3;
    static final int CD_TERROR = 4;
    static final int CD_BOW = 5;
    static final int CD_SPEAK = 6;
    static final int CD_FOLLOW = 7;
    /**
     * Length of each cooldown array; every CD_ slot must stay below it.
     */
    private static final int CD_COUNT = 8;

    /** Weak: despawned villagers leave no trace here. */
    private static final Map<Entity, long[]> COOLDOWNS = new WeakHashMap<>();

    /** Deity → game time of his last terror event, so one event is applied only once. */
    private static final Map<java.util.UUID, Long> TERROR_AT = new HashMap<>();

    public static boolean recognised(Player player) {
        return player instanceof ServerPlayer
                && player.isAlive()
                && !player.isSpectator()
                && AscensionState.isDeity(player)
                && !DivineAbilities.cloaked(player);
    }

    /** Whether this entity can hold faith: living villagers that are not deities, and Guard Villagers' guards. */
    public static boolean believes(Entity entity) {
        // A dead mob or anything that is not a pathfinding mob cannot hold faith.
        if (!(entity instanceof PathfinderMob mob) || !mob.isAlive()) return false;
        // Villagers believe unless they are deities themselves.
        if (entity instanceof Villager villager) {
            return !DivineEntityState.isDeity(villager);
        }
        // Other mobs believe only if they are Guard Villagers' guards.
        return FaithServants.isGuardVillagersGuard(entity);
    }

    public static long now(MinecraftServer server) {
        // Every stamp uses the overworld clock, so bonds compare alike in any dimension.
        return server.overworld().getGameTime();
    }

    /**
     * The opinion with time's fading applied — evaluated on read, never ticked on the village.
     * A priest reads as full worship and never fades.
     */
    public static float effective(FaithData.Bond bond, long now) {
        if (bond.priest) return MAX;
        float v = bond.value;
        float magnitude = Math.abs(v);
        // The now <= stamp guard keeps a negative elapsed time from raising the magnitude. Values
        // at or inside the floor never fade.
        if (magnitude <= FADE_FLOOR || now <= bond.stamp) return v;
        // Twenty-four thousand ticks make one day, so the fade is prorated by the tick: a bond at
        // 50 stamped two days ago reads 50 - 2 * 2 = 46, and one at 31 after ten days stops at the
        // floor of 30.
        float faded = Math.max(FADE_FLOOR, magnitude - FADE_PER_DAY * (now - bond.stamp) / 24000f);
        // Fading acts on magnitude and the sign is put back, so hostility at -50 also drifts
        // toward -30 rather than toward 0.
        return Math.copySign(faded, v);
    }

    /** A villager's current faith in the god; 0 if they never met him or there is no server. */
    public static float faith(Entity villager, java.util.UUID god) {
        MinecraftServer server = villager.getServer();
        // Without a server there is no saved data, and this method then reads 0.
        if (server == null) return 0f;
        FaithData.Believer believer = FaithData.get(server).believer(villager.getUUID());
        FaithData.Bond bond = believer == null ? null : believer.bonds.get(god);
        return bond == null ? 0f : effective(bond, now(server));
    }

    /** The behaviour tier of {@link #faith}. */
    public static FaithLevel level(Entity villager, java.util.UUID god) {
        return FaithLevel.of(faith(villager, god));
    }

    /** Has this believer ever met the god? */
    public static boolean knows(Entity villager, java.util.UUID god) {
        MinecraftServer server = villager.getServer();
        if (server == null) return false;
        FaithData.Believer believer = FaithData.get(server).believer(villager.getUUID());
        return believer != null && believer.bonds.containsKey(god);
    }

    // ===================== Changing belief =====================

    /**
     * The value on the scale plus the delta, held below {@code cap} when rising and above it when
     * falling, then within ±100 always.
     */
    static float apply(float old, float delta, float cap) {
        float result;
        if (delta >= 0) {
            // A cap only stops growth and never pulls a value back. With old 85, delta 3 and cap
            // 90 the result is 88, while old 95 stays 95. A zero delta always leaves the value as
            // it was.
            result = old >= cap ? old : Math.min(cap, old + delta);
        } else {
            // The cap is a floor when falling: -60 with -12 and cap -90 gives -72, and -95 stays
            // -95.
            result = old <= cap ? old : Math.max(cap, old + delta);
        }
        // This clamp holds even when a cap lies outside ±100.
        return Math.max(-MAX, Math.min(MAX, result));
    }

    /** Act-side entry point: remember the god's name, then delegate to the UUID form. */
    public static float change(PathfinderMob villager, Player god, float delta, float cap) {
        MinecraftServer server = villager.getServer();
        if (server == null) return 0f;
        // The name is recorded even when the villager turns out not to be a believer.
        FaithData.get(server).name(god.getUUID(), god.getGameProfile().getName());
        return change(villager, god.getUUID(), delta, cap);
    }

    /** Move one believer's faith in the god and return the new value. Does nothing off-server or for non-believers. */
    public static float change(PathfinderMob villager, java.util.UUID god, float delta, float cap) {
        MinecraftServer server = villager.getServer();
        if (server == null || !believes(villager)) return 0f;
        FaithData data = FaithData.get(server);
        long now = now(server);
        FaithData.Bond bond = bond(data, villager, god, now);
        float old = effective(bond, now);
        // Returns before writing, so a priest's stored value and stamp are left untouched.
        if (bond.priest) return old; // a priest does not doubt
        float faith = apply(old, delta, cap);
        bond.value = faith;
        // The stored value is the faded one, so moving the stamp to now loses nothing. Fading
        // simply restarts from this moment.
        bond.stamp = now;
        data.setDirty();
        return faith;
    }

    /** Get or create the bond, locating a believer that has no village recorded yet. */
    static FaithData.Bond bond(FaithData data, PathfinderMob villager, java.util.UUID god, long now) {
        FaithData.Believer believer = data.believerOrCreate(villager.getUUID());
        // Locating happens only for a believer with no village yet, so an existing village is
        // never overwritten here.
        if (believer.village.isEmpty()) locate(believer, villager);
        return believer.bonds.computeIfAbsent(god, id -> {
            FaithData.Bond b = new FaithData.Bond();
            // A new bond is stamped now, so fading counts from the first meeting.
            b.stamp = now;
            data.setDirty();
            return b;
        });
    }

    /** The highest current devotion this believer holds for any god other than {@code except}. */
    static float devotionElsewhere(FaithData.Believer believer, java.util.UUID except, long now) {
        // Starting at 0 means hostile bonds never count, so the result is never negative.
        float best = 0f;
        if (believer != null) {
            for (Map.Entry<java.util.UUID, FaithData.Bond> e : believer.bonds.entrySet()) {
                // Other bonds are read through effective so their fading is included.
                if (!e.getKey().equals(except)) best = Math.max(best, effective(e.getValue(), now));
            }
        }
        return best;
    }

    /** First impressions by the god's visible tier: the higher the presence, the warmer the welcome. */
    static float firstImpression(AscensionStage stage) {
        return switch (stage) {
            case TRUE_DEITY -> 45f;
            case CREATIVITY -> 20f;
            default -> 10f;
        };
    }

    /** The presence climb and its cap, both higher for a higher tier. */
    static float presenceGrowth(AscensionStage stage) {
        return switch (stage) {
            case TRUE_DEITY -> 1.0f;
            case CREATIVITY -> 0.6f;
            default -> 0.3f;
        };
    }

    static float presenceCap(AscensionStage stage) {
        return switch (stage) {
            case TRUE_DEITY -> 75f;
            case CREATIVITY -> 60f;
            default -> 45f;
        };
    }

    /** The awe: an awakened god impresses most, a flying one more than one on foot. */
    static float awe(ServerPlayer god) {
        if (AncientAwakeningEvents.isAwakeningActive(god)) return 2f;
        return DivineFlight.active(god) ? 1.5f : 1f;
    }

    /** How far believers notice this god: {@link #SIGHT}, times his scale when he is larger. */
    static double sight(Player god) {
        return SIGHT * Math.max(1f, god.getScale());
    }

    /** The believers within {@code radius} of {@code at} who can see the god. */
    static List<PathfinderMob> witnesses(ServerPlayer god, Vec3 at, double radius) {
        return god.serverLevel().getEntitiesOfClass(PathfinderMob.class, new AABB(at, at).inflate(radius),
                mob -> believes(mob) && mob.position().distanceToSqr(at) <= radius * radius && mob.hasLineOfSight(god));
    }

    // ===================== Seeing the god =====================

    /**
     * One look around a recognised god, every second: each believer in sight that meets him for the
     * first time takes a first impression by his tier and looks at him; one that has not seen him
     * for {@link #GREET_ABSENCE} greets him; and every one of them warms to his presence, up to the
     * tier's cap.
     */
    public static void encounter(ServerPlayer god) {
        MinecraftServer server = god.getServer();
        if (server == null) return;
        FaithData data = FaithData.get(server);
        data.name(god.getUUID(), god.getGameProfile().getName());
        AscensionStage stage = AscensionState.getStage(god);
        long now = now(server);
        float growth = presenceGrowth(stage) * awe(god);
        for (PathfinderMob mob : witnesses(god, god.position(), sight(god))) {
            FaithData.Believer believer = data.believer(mob.getUUID());
            FaithData.Bond known = believer == null ? null : believer.bonds.get(god.getUUID());
            if (known == null) {
                // A first impression only ever raises: the new bond starts at 0.
                float first = change(mob, god.getUUID(), firstImpression(stage), MAX);
                if (mob instanceof Villager villager) FaithBehaviour.firstSight(villager, god, FaithLevel.of(first));
            } else {
                // seen is 0 for a bond made by an act before any sighting, which greets too.
                if (now - known.seen >= GREET_ABSENCE && mob instanceof Villager villager)
                    FaithBehaviour.greet(villager, god, FaithLevel.of(effective(known, now)));
                change(mob, god.getUUID(), growth, presenceCap(stage));
            }
            FaithData.Bond bond = data.believer(mob.getUUID()).bonds.get(god.getUUID());
            if (bond != null) {
                bond.seen = now;
                data.setDirty();
            }
        }
    }

    /**
     * Records where a believer lives: his MCA village ({@code dimension$id}), else his village's
     * meeting point ({@code dimension@pos}), else the 64-block cell he stands in
     * ({@code dimension#x,z}); with his kind, name and job. Returns whether anything changed.
     */
    public static boolean locate(FaithData.Believer believer, PathfinderMob mob) {
        String dimension = mob.level().dimension().location().toString();
        Optional<McaFaithCompat.Village> mca = mob instanceof Villager v ? McaFaithCompat.village(v) : Optional.empty();
        GlobalPos meeting = mob.getBrain().hasMemoryValue(MemoryModuleType.MEETING_POINT)
                ? mob.getBrain().getMemory(MemoryModuleType.MEETING_POINT).orElse(null) : null;
        String village;
        String villageName = "";
        BlockPos pos;
        if (mca.isPresent()) {
            village = dimension + "$" + mca.get().id();
            villageName = mca.get().name();
            pos = mca.get().center() != null ? new BlockPos(mca.get().center()) : mob.blockPosition();
        } else if (meeting != null && meeting.dimension() == mob.level().dimension()) {
            village = dimension + "@" + meeting.pos().asLong();
            pos = meeting.pos();
        } else {
            village = dimension + "#" + (mob.getBlockX() >> 6) + "," + (mob.getBlockZ() >> 6);
            pos = mob.blockPosition();
        }
        String kind = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        String job = mob instanceof Villager v
                ? BuiltInRegistries.VILLAGER_PROFESSION.getKey(v.getVillagerData().getProfession()).toString() : kind;
        String name = mob.hasCustomName() ? mob.getCustomName().getString() : "";
        boolean changed = !village.equals(believer.village) || believer.pos != pos.asLong()
                || !kind.equals(believer.kind) || !job.equals(believer.job) || !name.equals(believer.name)
                || !villageName.equals(believer.villageName);
        believer.village = village;
        believer.villageName = villageName;
        believer.pos = pos.asLong();
        believer.kind = kind;
        believer.job = job;
        believer.name = name;
        return changed;
    }

    /**
     * True at most once per {@code ticks} for each believer and cooldown slot: the first call opens
     * the slot and starts its cooldown.
     */
    static boolean ready(Entity villager, int slot, int ticks) {
        long now = villager.level().getGameTime();
        long[] until = COOLDOWNS.computeIfAbsent(villager, v -> new long[CD_COUNT]);
        // A clock that went back past the stored time reopens the slot.
        if (now < until[slot] && until[slot] - now <= ticks) return false;
        until[slot] = now + ticks;
        return true;
    }

    /** Whether the villager may speak at all: alive, awake and grown. */
    static boolean speaks(Villager villager) {
        return villager.isAlive() && !villager.isSleeping() && !villager.isBaby();
    }

    // ===================== The god's acts =====================

    /** The god struck a believer: that believer loses faith, and each witness a lesser piece. */
    public static void struck(ServerPlayer god, PathfinderMob villager) {
        if (!recognised(god)) return;
        if (ready(villager, CD_STRUCK, 20)) change(villager, god, STRUCK, -MAX);
        for (PathfinderMob witness : witnesses(god, villager.position(), sight(god))) {
            if (witness != villager && ready(witness, CD_STRIKE_SEEN, 20))
                change(witness, god, STRIKE_SEEN, STRIKE_SEEN_CAP);
        }
    }

    /** The god killed a believer: every witness loses faith and cries murder. */
    public static void murdered(ServerPlayer god, LivingEntity dead) {
        if (!recognised(god)) return;
        for (PathfinderMob witness : witnesses(god, dead.position(), sight(god))) {
            if (witness == dead) continue;
            float faith = change(witness, god, MURDER_SEEN, -MAX);
            if (witness instanceof Villager villager)
                FaithBehaviour.say(villager, god, "murder", FaithLevel.of(faith), true);
        }
    }

    /** The god killed a golem that was not fighting him: every witness loses faith. */
    public static void golemKilled(ServerPlayer god, IronGolem golem) {
        if (!recognised(god)) return;
        for (PathfinderMob witness : witnesses(god, golem.position(), sight(god))) {
            change(witness, god, GOLEM_KILL_SEEN, -MAX);
        }
    }

    /** The god killed a monster, or a raider: every witness gains faith, up to a cap. */
    public static void protectedFrom(ServerPlayer god, LivingEntity monster, boolean raider) {
        if (!recognised(god)) return;
        for (PathfinderMob witness : witnesses(god, monster.position(), sight(god))) {
            if (ready(witness, CD_PROTECTED, 20))
                change(witness, god, raider ? PROTECTED_FROM_RAIDER : PROTECTED, PROTECT_CAP);
        }
    }

    /** The god cured a zombie villager: the cured one and every witness gain faith. */
    public static void cured(Villager villager, ServerPlayer god) {
        if (!recognised(god)) return;
        float faith = change(villager, god, CURE_SEEN, MAX);
        FaithBehaviour.say(villager, god, "cured", FaithLevel.of(faith), true);
        for (PathfinderMob witness : witnesses(god, villager.position(), sight(god))) {
            if (witness != villager) change(witness, god, CURE_SEEN, MAX);
        }
    }

    /** A trade with a villager who knows the god. */
    public static void traded(ServerPlayer god, Villager villager) {
        if (recognised(god) && knows(villager, god.getUUID())) change(villager, god, TRADED, TRADE_CAP);
    }

    /** The god healed a believer: it gains faith, and each witness agrees a little more. */
    public static void healed(ServerPlayer god, Villager villager) {
        if (!recognised(god) || !ready(villager, CD_HEALED, 100)) return;
        change(villager, god, HEALED, MAX);
        for (PathfinderMob witness : witnesses(god, villager.position(), sight(god))) {
            if (witness != villager) change(witness, god, HEAL_SEEN, MAX);
        }
    }

    /**
     * A terrifying act of the god at {@code at}: believers within {@code radius} lose faith. Calls
     * from several parts of one act in the same tick count once.
     */
    public static void terror(ServerPlayer god, Vec3 at, double radius) {
        if (!recognised(god)) return;
        long tick = god.serverLevel().getGameTime();
        Long last = TERROR_AT.put(god.getUUID(), tick);
        if (last != null && last == tick) return;
        for (PathfinderMob mob : god.serverLevel().getEntitiesOfClass(PathfinderMob.class,
                new AABB(at, at).inflate(radius), m -> believes(m) && m.position().distanceToSqr(at) <= radius * radius)) {
            if (ready(mob, CD_TERROR, 100)) change(mob, god, TERROR, TERROR_CAP);
        }
    }

    /** A believer saw the god commit a crime: it loses {@code cost}, down to {@code floor}. */
    public static void witnessedCrime(PathfinderMob witness, ServerPlayer god, float cost, float floor) {
        change(witness, god, -cost, floor);
    }

    /** Forgets the cooldowns and terror stamps, which would outlive the server. */
    public static void clear() {
        COOLDOWNS.clear();
        TERROR_AT.clear();
    }
}
