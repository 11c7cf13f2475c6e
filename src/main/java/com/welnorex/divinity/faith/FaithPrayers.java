package com.welnorex.divinity.faith;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.block.StatueBlock;
import com.welnorex.divinity.block.entity.StatueBlockEntity;
import com.welnorex.divinity.network.FaithGesturePayload;
import com.welnorex.divinity.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Statue prayers: once a day, during the prayer hour, a statue rings its bell
 * and calls nearby believers, who walk to slots around it and kneel. Those who
 * kneel long enough gain faith in the statue's god.
 *
 * <p>State is server-only. Arrival is detected by distance to the slot.
 */
@EventBusSubscriber(modid = "divinity")
public final class FaithPrayers {
    /** Time of day the prayer hour opens and closes. */
    public static final int CALL = 9000;
    /**
     * The prayer hour lasts END − CALL = 1500 ticks of the 24,000-tick day.
     */
    public static final int END = 10500;
    /** Ticks a member must kneel for the prayer to count. */
    public static final int MIN_PRAYER = 200;
    /** Horizontal reach of the call. */
    public static final double REACH = 48.0;
    /** Most members a gathering holds. */
    public static final int MAX_FAITHFUL = 36;
    // Faith gained from a prayer and the cap it may raise faith to, for
    // believers and for those below.
    public static final float FAITHFUL_GAIN = 2.0f, FAITHFUL_CAP = 85.0f;
    /**
     * Lukewarm villagers gain faster but are capped lower than believers.
     */
    public static final float LUKEWARM_GAIN = 5.0f, LUKEWARM_CAP = 40.0f;
    /** Multiplier on gains when a priest knelt with the gathering. */
    public static final float PRIEST_BONUS = 1.5f;

    /** Faith a sermon gives lukewarm listeners, and its cap. */
    public static final float SPREAD = 6.0f, SPREAD_CAP = 35.0f;
    /** Faith a sermon gives wary listeners. */
    public static final float CALM = 3.0f;
    /** Faith a sermon takes from a listener's other gods. */
    public static final float WANE = 4.0f;

    /** One villager's slot and posture. */
    static final class Member {
        /**
         * Each slot is one of the Gathering's own slots objects. Occupancy is tested by identity,
         * so the slot must never be replaced with an equal copy.
         */
        final UUID villager;
        final Vec3 slot;
        /** Whether this member leads the prayer. */
        boolean priest;
        /** Faith level when called. */
        FaithLevel level;
        /** Game time when the member knelt, or -1 while walking. */
        long kneeling = -1;
        /** Game time the worshipper was called. */
        long since;
        int gesture;

        Member(UUID villager, Vec3 slot, FaithLevel level, long since, boolean priest) {
            this.villager = villager;
            this.slot = slot;
            this.level = level;
            this.since = since;
            this.priest = priest;
        }
    }

    static final class Gathering {
        final ServerLevel level;
        final BlockPos statue;
        final UUID god;
        /** The day number the gathering began on. */
        final long day;
        /** The leading priest, if any. */
        UUID priest;
        final Map<UUID, Member> members = new LinkedHashMap<>();
        /** Members dropped for not arriving in time; they are not called again. */
        final Set<UUID> astray = new HashSet<>();
        final List<Vec3> slots;
        final long begun;
        /** Game time of the next call for newcomers. */
        long rescan;

        Gathering(String key, ServerLevel level, BlockPos statue, UUID god, long day, UUID priest, List<Vec3> slots) {
            this.level = level;
            this.statue = statue;
            this.god = god;
            this.day = day;
            this.priest = priest;
            this.slots = slots;
            this.begun = level.getGameTime();
        }

        Vec3 face() {
            // This is the point the worshippers face, 1.6 blocks above the bottom centre of the
            // statue.
            return Vec3.atBottomCenterOf(statue).add(0, 1.6, 0);
        }
    }

    /**
     * GATHERINGS is keyed by statue key and PRAYING by mob UUID. A mob is in at most one
     * gathering, and is listed in PRAYING while it is a member.
     */
    private static final Map<String, Gathering> GATHERINGS = new HashMap<>();
    private static final Map<UUID, Gathering> PRAYING = new HashMap<>();
    /** Statues that could not begin a prayer: key -> retry game time. */
    private static final Map<String, Long> WAITING = new HashMap<>();
    /** Day numbers per epoch. */
    static final long EPOCH = 1_000_000L;

    private FaithPrayers() {
    }

    /** The day number, offset by the epoch so a per-statue "once a day" stamp never repeats. */
    public static long day(ServerLevel level) {
        // The epoch is multiplied by a million, so day numbers of different epochs never meet. For
        // example, epoch 2 at day time 50,000 gives 2 × 1,000,000 + floorDiv(50,000, 24,000) =
        // 2,000,002.
        return StatueData.get(level.getServer()).epoch * EPOCH + Math.floorDiv(level.getDayTime(), 24000L);
    }

    /** A backward jump of the clock into a day before the hour ends starts a new epoch. */
    private static void watchTime(MinecraftServer server, StatueData data) {
        long time = server.overworld().getDayTime();
        // If the clock is set back, day numbers could repeat, and a statue stamped with a repeated
        // day would never pray again. A new epoch makes the numbers fresh. This only happens when
        // the jump lands before END, because after END the hour is already gone for that day. A
        // step back of a single tick does not count.
        if (data.lastDayTime >= 0 && time < data.lastDayTime - 1 && Math.floorMod(time, 24000L) < END) {
            data.epoch++;
            data.setDirty();
        }
        data.lastDayTime = time;
    }

    /** Ticks into the current day — the hour's clock. */
    static int timeOfDay(ServerLevel level) {
        return (int) Math.floorMod(level.getDayTime(), 24000L);
    }

    public static boolean praying(PathfinderMob mob) {
        return PRAYING.containsKey(mob.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // All the work here runs once every 10 ticks, at offset 3. The 100-tick retry and rescan,
        // the 600-tick stray limit and the 1700-tick backstop are therefore checked with up to 10
        // ticks of lag.
        if (server.getTickCount() % 10 != 3) return;
        StatueData data = StatueData.get(server);
        watchTime(server, data);
        for (ServerLevel level : server.getAllLevels()) {
            boolean open = timeOfDay(level) >= CALL && timeOfDay(level) < END;
            if (open) {
                for (StatueData.Statue s : data.in(level)) {
                    String k = StatueData.key(s.dimension, s.pos);
                    Long denied = WAITING.get(k);
                    // A statue begins at most one gathering at a time, and only if its day stamp
                    // is not today. A statue that was denied waits out its retry time first.
                    if (!GATHERINGS.containsKey(k) && s.prayedDay != day(level)
                            && (denied == null || level.getGameTime() >= denied)) {
                        begin(server, level, s, k);
                    }
                }
            }
        }
        Iterator<Gathering> it = GATHERINGS.values().iterator();
        while (it.hasNext()) {
            Gathering g = it.next();
            int t = timeOfDay(g.level);
            boolean standing = g.level.isLoaded(g.statue)
                    && g.level.getBlockState(g.statue).is(ModBlocks.STATUE.get())
                    && g.level.getBlockEntity(g.statue) instanceof StatueBlockEntity be
                    && g.god.equals(be.ownerId());
            // A hard backstop wider than the hour: if the clock misreads the
            // time of day, kneeling villagers must not stand arrested forever.
            boolean expired = g.level.getGameTime() - g.begun > 1700;
            // If the statue is gone, unloaded or owned by another god, the gathering ends with
            // standing false and no one is rewarded. If the hour closes, the day changes or the
            // backstop passes, it ends with rewards.
            if (!standing || expired || t < CALL || t >= END || day(g.level) != g.day) {
                end(server, g, standing);
                it.remove();
            } else {
                lead(g);
            }
        }
    }

    /** Starts a gathering at a statue, led by its priest if one is found. */
    private static void begin(MinecraftServer server, ServerLevel level, StatueData.Statue s, String key) {
        // There is no WAITING entry here, so an unloaded or missing statue is simply checked again
        // on the next pass.
        if (!level.isLoaded(s.pos) || !level.getBlockState(s.pos).is(ModBlocks.STATUE.get())) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
        PathfinderMob named = (owner == null || AscensionState.isDeity(owner))
                ? FaithPriests.priestAt(server, level, s) : null;
        // A statue whose owner is online but not a deity never begins. One whose owner is offline
        // needs a priest. An online deity may begin with no priest at all.
        if (owner == null && named == null || owner != null && !AscensionState.isDeity(owner)) {
            // Nobody to lead the prayer yet: try again shortly.
            WAITING.put(key, level.getGameTime() + 100);
            return;
        }
        WAITING.remove(key);
        Gathering g = new Gathering(key, level, s.pos, s.owner, day(level),
                named == null ? null : named.getUUID(), slots(level, s.pos));
        GATHERINGS.put(key, g);
        level.playSound(null, s.pos.above(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.6f, 0.9f);
        // The priest is set before the call, so it claims the front slot first. Also, comes() then
        // lets lukewarm villagers in.
        if (named != null) led(server, g, named);
        call(g);
    }

    /** Makes the priest lead the gathering; it preaches once per day. */
    private static void led(MinecraftServer server, Gathering g, PathfinderMob named) {
        g.priest = named.getUUID();
        FaithData data = FaithData.get(server);
        FaithData.Believer faithful = data.believer(named.getUUID());
        FaithData.Bond own = faithful == null ? null : faithful.bonds.get(g.god);
        // A priest with no bond to this god never preaches. The day stamp limits the sermon to
        // once a day, even when the priest is found again in a later call.
        if (own != null && own.preached != g.day) {
            own.preached = g.day;
            data.setDirty();
            preach(server, g, named);
        }
        // An existing member becomes the priest; otherwise the priest joins,
        // taking the front slot if it is free.
        Member led = g.members.get(named.getUUID());
        // A priest already praying at another statue is still named leader here, but is not made a
        // member.
        if (led != null) led.priest = true;
        else if (!PRAYING.containsKey(named.getUUID())) join(g, named, g.level.getGameTime(), true);
    }

    /** The sermon: listeners in reach gain a little faith in this god and lose some in others. */
    static void preach(MinecraftServer server, Gathering g, PathfinderMob priest) {
        AABB area = new AABB(g.statue).inflate(REACH, 16, REACH);
        // The reach is a box 48 blocks out horizontally and 16 up and down from the statue. The
        // priest and baby villagers are excluded.
        for (PathfinderMob v : g.level.getEntitiesOfClass(PathfinderMob.class, area,
                m -> m != priest && Faith.believes(m) && !(m instanceof Villager vm && vm.isBaby()))) {
            float was = Faith.faith(v, g.god);
            if (was <= FaithLevel.WARY.threshold) Faith.change(v, g.god, CALM, 0);
            else if (was < SPREAD_CAP) Faith.change(v, g.god, SPREAD, SPREAD_CAP);
            // Other gods the listener still holds wane, unless the listener
            // is their priest.
            FaithData.Believer their = FaithData.get(server).believer(v.getUUID());
            if (their != null) {
                // This loops over a copy of the keys because faith changes may alter the bonds
                // during the loop. The null check covers bonds that disappear partway through.
                for (UUID other : List.copyOf(their.bonds.keySet())) {
                    FaithData.Bond otherBond = their.bonds.get(other);
                    if (!other.equals(g.god) && otherBond != null && !otherBond.priest
                            && Faith.effective(otherBond, Faith.now(server)) > 0) {
                        Faith.change(v, other, -WANE, 0);
                    }
                }
            }
        }
    }

    /** Call (or recall) villagers in range to the free slots, nearest first. */
    private static void call(Gathering g) {
        long now = g.level.getGameTime();
        g.rescan = now + 100;
        if (g.priest == null && g.level.getServer() != null) {
            StatueData.Statue s = StatueData.get(g.level.getServer()).at(g.level, g.statue);
            PathfinderMob named = s == null ? null : FaithPriests.priestAt(g.level.getServer(), g.level, s);
            if (named != null) led(g.level.getServer(), g, named);
        }
        // There can be fewer slots than MAX_FAITHFUL when columns have no floor, so capacity is
        // the smaller of the two.
        if (g.members.size() >= Math.min(MAX_FAITHFUL, g.slots.size())) return;
        AABB area = new AABB(g.statue).inflate(REACH, 16, REACH);
        List<PathfinderMob> nearby = new ArrayList<>();
        for (PathfinderMob v : g.level.getEntitiesOfClass(PathfinderMob.class, area,
                c -> c.isAlive() && !(c instanceof Villager vm && vm.isBaby()))) {
            if (PRAYING.containsKey(v.getUUID()) || g.astray.contains(v.getUUID()) || !Faith.believes(v) || v.isSleeping()
                    || busy(v) || prayedToday(g, v) || !comes(g, v)) continue;
            nearby.add(v);
        }
        // Candidates are sorted nearest to the statue first, so the closest villagers claim slots
        // first.
        nearby.sort(java.util.Comparator.comparingDouble(v -> v.distanceToSqr(Vec3.atCenterOf(g.statue))));
        for (PathfinderMob v : nearby) {
            // A failed join means no free slot is left, so no later candidate can join either.
            if (!join(g, v, now, false)) break;
        }
    }

    /** Believers always come; those between wary and believer come only when a priest leads. */
    static boolean comes(Gathering g, PathfinderMob v) {
        float f = Faith.faith(v, g.god);
        if (f >= FaithLevel.BELIEVER.threshold) return true;
        if (g.priest == null || f <= FaithLevel.WARY.threshold) return false;
        // One already fervent for another god does not come.
        MinecraftServer server = v.getServer();
        FaithData.Believer their = server == null ? null : FaithData.get(server).believer(v.getUUID());
        return Faith.devotionElsewhere(their, g.god, Faith.now(server)) < FaithLevel.FERVENT.threshold;
    }

    private static boolean prayedToday(Gathering g, PathfinderMob v) {
        MinecraftServer server = v.getServer();
        FaithData.Believer believer = server == null ? null : FaithData.get(server).believer(v.getUUID());
        FaithData.Bond bond = believer == null ? null : believer.bonds.get(g.god);
        // A villager with no bond to this god never counts as having prayed today.
        return bond != null && bond.prayed == g.day;
    }

    private static boolean join(Gathering g, PathfinderMob v, long now, boolean priest) {
        // The priest takes slot 0, the front slot, only if it is free. Otherwise the priest scores
        // for a slot like anyone else.
        Vec3 slot = priest && !g.slots.isEmpty() && !taken(g, g.slots.get(0))
                ? g.slots.get(0) : freeSlot(g, v.position());
        if (slot == null) return false;
        float faith = Faith.faith(v, g.god);
        g.members.put(v.getUUID(), new Member(v.getUUID(), slot, FaithLevel.of(faith), now, priest));
        PRAYING.put(v.getUUID(), g);
        return true;
    }

    /** Trading, panicking, raiding or fighting mobs can't pray. */
    private static boolean busy(PathfinderMob v) {
        if (v instanceof Villager vm) {
            return vm.isTrading() || vm.getBrain().isActive(Activity.PANIC)
                    || vm.getBrain().isActive(Activity.RAID) || vm.getBrain().isActive(Activity.PRE_RAID)
                    || vm.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    || vm.getTarget() != null;
        }
        return v.getTarget() != null;
    }

    // --- SLOTS --------------------------------------------------------------

    /** Three rings of slots around the statue, starting in front of it.
     * Deterministic, so the congregation forms the same way every day. */
    static List<Vec3> slots(ServerLevel level, BlockPos statue) {
        float yaw = StatueBlock.yaw(level.getBlockState(statue));
        double facing = Math.toRadians(yaw + 90.0); // forward = +Z -> atan2(z, x) = 90
        List<Vec3> out = new ArrayList<>();
        // Each pair is a radius and a slot count. 8 + 12 + 16 = 36, which matches MAX_FAITHFUL
        // when every column has a floor.
        double[][] rings = {{2.4, 8}, {3.6, 12}, {4.8, 16}};
        for (double[] ring : rings) {
            int n = (int) ring[1];
            for (int i = 0; i < n; i++) {
                // k steps outward from the front on alternating sides. On the 8-slot ring, i = 7
                // gives k = −4, which is half a turn, directly behind the statue.
                int k = (i + 1) / 2 * (i % 2 == 0 ? 1 : -1); // 0, -1, +1, -2, +2, ...
                double angle = facing + k * (2 * Math.PI / n);
                double x = statue.getX() + 0.5 + Math.cos(angle) * ring[0];
                double z = statue.getZ() + 0.5 + Math.sin(angle) * ring[0];
                // The search for a floor starts two blocks above the statue's base and goes down
                // to three below. Columns with no floor are skipped, and ring order is kept.
                BlockPos column = BlockPos.containing(x, statue.getY() + 2, z);
                BlockPos floor = floor(level, column, statue.getY() - 3);
                if (floor != null) out.add(new Vec3(x, floor.getY(), z));
            }
        }
        return out;
    }

    /** The highest spot down to minY with solid ground below, free space at and above, and no fluid. */
    private static BlockPos floor(ServerLevel level, BlockPos from, int minY) {
        BlockPos.MutableBlockPos pos = from.mutable();
        while (pos.getY() >= minY) {
            BlockPos below = pos.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    && level.getFluidState(pos).isEmpty()) {
                return pos.immutable();
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    private static boolean taken(Gathering g, Vec3 slot) {
        for (Member m : g.members.values()) if (m.slot == slot) return true;
        return false;
    }

    /** The best free slot among the first MAX_FAITHFUL, scored by distance and by ring order. */
    private static Vec3 freeSlot(Gathering g, Vec3 from) {
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        int rank = 0;
        for (Vec3 slot : g.slots) {
            // Only the first MAX_FAITHFUL slots are considered. Rank counts from 1 because it is
            // incremented before scoring.
            if (rank++ >= MAX_FAITHFUL) break;
            boolean occupied = false;
            for (Member m : g.members.values()) if (m.slot == slot) {
                occupied = true;
                break;
            }
            // Ring order outweighs nearness. A slot 3 blocks away at rank 1 scores 9 × 0.25 + 4 =
            // 6.25. A slot 2 blocks away at rank 10 scores 1 + 40 = 41.
            double score = from.distanceToSqr(slot) * 0.25 + rank * 4.0;
            if (!occupied && score < bestDistance) {
                bestDistance = score;
                best = slot;
            }
        }
        return best;
    }

    // --- LEADING ------------------------------------------------------------

    /** Drop the dead, the busy, and the stragglers; invite newcomers as slots free. */
    private static void lead(Gathering g) {
        long now = g.level.getGameTime();
        Iterator<Member> it = g.members.values().iterator();
        while (it.hasNext()) {
            Member m = it.next();
            PathfinderMob v = g.level.getEntity(m.villager) instanceof PathfinderMob pm ? pm : null;
            // A member still not kneeling thirty seconds after being called is
            // dropped and counted astray, leaving the slot to someone else.
            boolean stray = m.kneeling < 0 && now - m.since > 600;
            // The priest is kept even when comes() would turn it away.
            if (v == null || !v.isAlive() || v.isSleeping() || busy(v)
                    || !(m.priest || comes(g, v)) || stray) {
                // Only stragglers are barred for the rest of the gathering. Members dropped for
                // being dead, asleep or busy may be called again.
                if (stray) g.astray.add(m.villager);
                if (m.priest) g.priest = null;
                release(g, m, v);
                it.remove();
            }
        }
        if (now >= g.rescan) call(g);
    }

    /** Remove one worshipper and let their brain take them back. */
    private static void release(Gathering g, Member m, PathfinderMob v) {
        PRAYING.remove(m.villager);
        if (v == null) return;
        // The end gesture, with −1, goes only to clients that were sent a kneel gesture.
        if (m.kneeling >= 0) {
            PacketDistributor.sendToPlayersTrackingEntity(v, new FaithGesturePayload(v.getId(), m.gesture, -1));
        }
        if (v instanceof Villager vm) {
            vm.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            vm.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        } else {
            v.getNavigation().stop();
        }
    }

    /** The hour closes: members who knelt long enough gain faith, and the statue records the prayer. */
    private static void end(MinecraftServer server, Gathering g, boolean standing) {
        long now = g.level.getGameTime();
        int prayed = 0, converted = 0;
        boolean led = false;
        FaithData data = FaithData.get(server);
        // The priest's bonus applies only if the priest knelt.
        for (Member m : g.members.values()) if (m.priest && m.kneeling >= 0) led = true;
        for (Member m : g.members.values()) {
            PathfinderMob v = g.level.getEntity(m.villager) instanceof PathfinderMob pm ? pm : null;
            // 200 ticks is the MIN_PRAYER span. A member whose entity is not loaded gets nothing.
            if (standing && v != null && m.kneeling >= 0 && now - m.kneeling >= 200) {
                prayed++;
                // The priest counts toward prayed and gets the day stamp, but gains no faith.
                if (!m.priest) {
                    float was = Faith.faith(v, g.god);
                    float bonus = led ? PRIEST_BONUS : 1.0f;
                    // The gain and cap depend on faith before the prayer. Converted counts only
                    // those who crossed into believer.
                    float after = was < FaithLevel.BELIEVER.threshold
                            ? Faith.change(v, g.god, LUKEWARM_GAIN * bonus, LUKEWARM_CAP)
                            : Faith.change(v, g.god, FAITHFUL_GAIN * bonus, FAITHFUL_CAP);
                    if (was < FaithLevel.BELIEVER.threshold && after >= FaithLevel.BELIEVER.threshold) converted++;
                }
                FaithData.Believer believer = data.believer(m.villager);
                FaithData.Bond bond = believer == null ? null : believer.bonds.get(g.god);
                if (bond != null) bond.prayed = g.day;
            }
            // Every member is released, including those who never knelt.
            release(g, m, v);
        }
        g.members.clear();
        // If no one prayed, the statue keeps its old day stamp. A gathering that ends inside the
        // hour can then be begun again.
        if (prayed > 0 && standing) {
            data.setDirty();
            StatueData sd = StatueData.get(server);
            StatueData.Statue s = sd.at(g.level, g.statue);
            if (s != null) {
                s.prayedDay = g.day;
                s.prayedAt = Faith.now(server);
                s.prayers = prayed;
                s.gave = converted;
                sd.setDirty();
            }
            g.level.playSound(null, g.statue.above(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.4f, 1.2f);
        }
    }

    // --- PER-TICK (called from the Pray goal) -------------------------------

    /** Walks one worshipper to its slot and kneels it there; false means they are not praying at all.
     * Called every tick for praying mobs from their own goal. */
    static boolean tick(PathfinderMob v, ServerLevel level) {
        Gathering g = PRAYING.get(v.getUUID());
        if (g == null) return false;
        Member m = g.members.get(v.getUUID());
        // A member in another level is removed from PRAYING here. It stays in the gathering until
        // lead() cannot find it and drops it.
        if (m == null || g.level != level) {
            PRAYING.remove(v.getUUID());
            return false;
        }
        long now = level.getGameTime();
        Vec3 pos = v.position();
        double d2 = (pos.x - m.slot.x) * (pos.x - m.slot.x) + (pos.z - m.slot.z) * (pos.z - m.slot.z);
        if (m.kneeling < 0) {
            boolean nearY = Math.abs(pos.y - m.slot.y) < 1.2;
            // Arrived when right on the slot, or close to it once movement has stopped.
            boolean atSlot = nearY && (d2 < 0.7 * 0.7
                    || (now - m.since > 20 && d2 < 2.25 && (v instanceof Villager vv
                        ? !vv.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)
                        : v.getNavigation().isDone())));
            // Near enough to the statue after a long walk also counts.
            boolean near = now - m.since > 300 && v.distanceToSqr(Vec3.atBottomCenterOf(g.statue)) < 49;
            // "On the slot" means within 0.7 blocks horizontally (0.49 squared). "Close once
            // still" means within 1.5 blocks (2.25 squared) after 20 ticks. The fallback is within
            // 7 blocks of the statue (49 squared) after 300 ticks.
            if (atSlot || near) {
                kneel(g, m, v, now);
            } else {
                // Adding the entity id spreads the refresh of different villagers across the 10
                // ticks.
                if (v instanceof Villager vv) {
                    // Re-assert the walk target periodically, or at once if the
                    // brain dropped it.
                    if ((vv.tickCount + vv.getId()) % 10 == 0
                            || !vv.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                        vv.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                                new WalkTarget(m.slot, 0.55f, 0));
                        vv.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(g.face()));
                    }
                } else if ((v.tickCount + v.getId()) % 10 == 0) {
                    // Within 2.5 blocks (6.25 squared), the mob is steered straight at the slot
                    // instead of pathing.
                    if (d2 < 6.25 && Math.abs(pos.y - m.slot.y) < 1.2) {
                        v.getNavigation().stop();
                        v.getMoveControl().setWantedPosition(m.slot.x, m.slot.y, m.slot.z, 0.6);
                    } else {
                        v.getNavigation().moveTo(m.slot.x, m.slot.y, m.slot.z, 0.7);
                    }
                }
            }
            return true;
        }
        hold(g, v);
        return true;
    }

    private static void kneel(Gathering g, Member m, PathfinderMob v, long now) {
        m.kneeling = now;
        // Devout members use gesture 3, others gesture 2.
        m.gesture = m.level == FaithLevel.DEVOUT ? 3 : 2;
        hold(g, v);
        PacketDistributor.sendToPlayersTrackingEntity(v,
                new FaithGesturePayload(v.getId(), m.gesture, remaining(g)));
    }

    /** Ticks left in this hour's service, at least 20. */
    private static int remaining(Gathering g) {
        // The extra 10 ticks cover the lag of the 10-tick check. For example, at time of day
        // 10,000 this gives 10,500 − 10,000 + 10 = 510.
        return Math.max(20, END - timeOfDay(g.level) + 10);
    }

    /** Keeps a kneeling worshipper still and facing the statue. */
    private static void hold(Gathering g, PathfinderMob v) {
        v.getNavigation().stop();
        Vec3 toward = Vec3.atBottomCenterOf(g.statue).subtract(v.position());
        // atan2 is skipped when the mob stands on the statue's centre horizontally, so it keeps
        // its current yaw.
        if (toward.horizontalDistanceSqr() > 1.0E-4) {
            // Turn body and head together.
            float yaw = (float) (Mth.atan2(toward.z, toward.x) * (180 / Math.PI)) - 90.0f;
            v.setYRot(yaw);
            v.setYBodyRot(yaw);
            v.setYHeadRot(yaw);
        }
        if (v instanceof Villager vm) {
            vm.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            vm.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(g.face()));
        }
        v.getLookControl().setLookAt(g.face());
    }

    // --- GOAL ---------------------------------------------------------------

    /** Runs a praying mob's prayer every tick. */
    static final class Pray extends Goal {
        private final PathfinderMob mob;

        Pray(PathfinderMob mob) {
            this.mob = mob;
            // Holds both MOVE and LOOK so other goals can't move or turn the
            // mob while it prays.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return praying(mob);
        }

        @Override
        public boolean canContinueToUse() {
            return praying(mob);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // On the client this does nothing; the prayer state exists only on the server.
            if (mob.level() instanceof ServerLevel level) FaithPrayers.tick(mob, level);
        }
    }

    // --- EVENTS -------------------------------------------------------------

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking a mob that is already kneeling is sent its gesture with the
        // time remaining.
        if (!(event.getTarget() instanceof PathfinderMob v) || !(event.getEntity() instanceof ServerPlayer player)) return;
        Gathering g = PRAYING.get(v.getUUID());
        Member m = g == null ? null : g.members.get(v.getUUID());
        if (m != null && m.kneeling >= 0) {
            PacketDistributor.sendToPlayer(player, new FaithGesturePayload(v.getId(), m.gesture, remaining(g)));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Gatherings live only in memory. They are dropped when the server stops, so none carry
        // over into a later world load.
        GATHERINGS.clear();
        PRAYING.clear();
        WAITING.clear();
    }
}
