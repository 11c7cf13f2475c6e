package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothVomitPlan;
import com.welnorex.divinity.entity.behemoth.BehemothWeakPoints;
import com.welnorex.divinity.network.BehemothVomitPayload;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Behemoth's vomiting: it aims, heaves, ejects queued colossi toward the fight and closes again.
 * When the fight cries, an open throat closes.
 */
final class BehemothVomit {

    static final int AIM_TICKS = 50;
    static final int HEAVE_TICKS = 40;
    static final int EJECT_EVERY = 30;
    static final int CLOSE_TICKS = 40;
    static final int HEAVE_HEARD = 10;

    /** Rest after the throat closes. */
    static final int REST_TICKS = 100;

    /** Most colossi ejected in one session. */
    static final int SESSION_MOST = 6;

    /** A player must be this close for regular colossi to be queued. */
    static final double REGULAR_RANGE = 2000.0;
    private static final double SEEN = 6000.0;
    private static final double NEAR_FOE = 45.0;
    private static final double FAR_FOE = 125.0;
    private static final double GUARD_FAR = 36.0;
    /** Colossi unseen for longer than this are taken back into the queue. */
    private static final long UNSEEN = 300L;

    /** Time after the first think before unseen colossi are taken back. */
    private static final long WARMUP = 600L;

    /** Rest when no landing spot was found. */
    private static final int NOWHERE_REST = 80;

    /** Range the Ender call is sent to. */
    private static final double CALL_HEARD = 4000.0;
    /** Ticks of warning the call gives. */
    static final int CALL_BEFORE = 30;

    /**
     * Phases run NONE, AIM, HEAVE, EJECT, CLOSE, then back to NONE.
     */
    private static final int NONE = 0;
    private static final int AIM = 1;
    private static final int HEAVE = 2;
    private static final int EJECT = 3;
    private static final int CLOSE = 4;

    private final BehemothEntity behemoth;
    private final Random random = new Random();

    /** One colossus in the air toward its landing. */
    private record Flight(int lineage, Vec3 landing, long landAt, float yaw) {}

    private final List<Flight> flights = new ArrayList<>();

    private int phase = NONE;
    /**
     * Negative until the first think, which stamps it with the game time.
     */
    private long since = -1L;
    private int phaseTick;
    /** How many have gone out of this throat since it last opened. */
    private int thrown;
    private long restUntil;
    private float mouth;
    private @Nullable Vec3 next;
    /** The last landing, aimed at while next is empty. */
    private @Nullable Vec3 last;

    BehemothVomit(BehemothEntity behemoth) {
        this.behemoth = behemoth;
    }

    boolean active() {
        return phase != NONE;
    }

    float mouth() {
        return mouth;
    }

    /** Called when the Behemoth unloads. */
    void unloaded(ServerLevel server) {
        // Flights still in the air are forgotten.
        flights.clear();
    }

    @Nullable
    Vec3 aim() {
        // Aims only while the throat opens or ejects. Between throws it falls back to the last
        // landing.
        return (phase == AIM || phase == HEAVE || phase == EJECT) ? (next != null ? next : last) : null;
    }

    /** Queues the wave that follows the given weak point being destroyed. */
    void wave(ServerLevel server, int point) {
        BehemothWeakPoints.Lineage hit = BehemothWeakPoints.lineage(point);
        int lineage = hit.ordinal();
        BehemothColossi brood = BehemothColossi.get(server);
        // Room left under two VOID colossi alive, flying or queued.
        int room = BehemothVomitPlan.MOST_ENDER - endersAround(server, brood);
        List<Integer> wave = BehemothVomitPlan.wave(lineage, available(), random, room);
        brood.pushWave(server, wave);
    }

    /** Counts VOID colossi alive, in flight or waiting in the queue. */
    private int endersAround(ServerLevel server, BehemothColossi brood) {
        int lineage = BehemothWeakPoints.Lineage.VOID.ordinal();
        int around = brood.alive(server, lineage) + brood.flying(server, lineage);
        for (int queued : brood.queue(server)) {
            if (queued == lineage) {
                around++;
            }
        }
        return around;
    }

    private boolean[] available() {
        // One flag for each of the 11 weak points, indexes 0 to 10.
        boolean[] destroyed = new boolean[11];
        for (int k = 0; k < destroyed.length; k++) {
            destroyed[k] = behemoth.fight().wounds().destroyed(k);
        }
        return BehemothVomitPlan.available(destroyed);
    }

    /** Housekeeping of the brood, and opening a session when colossi are waiting. */
    void think(ServerLevel server, boolean crying) {
        long now = server.getGameTime();
        BehemothColossi brood = BehemothColossi.get(server);
        // Runs once for each instance, on its first think.
        if (since < 0L) {
            since = now;
            brood.touchAll(server);
            brood.requeueFlights(server);
        }

        // Housekeeping runs every 100 ticks. Unseen colossi are taken back only once WARMUP (600
        // ticks) has passed since the first think.
        if (now % 100L == 0L) {
            brood.purge(server);
            if (now - since > WARMUP) {
                takeBackUnseen(server, brood);
            }
        }

        if (now % 20L == 0L) {
            regular(server, brood, now);
        }

        // A session opens only when idle, not crying, rested, with something waiting and
        // releasable, and when the mood is not 1.
        if (phase == NONE && !crying && now >= restUntil && brood.waiting(server) > 0
                && behemoth.fight().wounds().mood() != 1 && nextIndex(server, brood) >= 0) {
            next = landing(server);
            if (next != null) {
                phase = AIM;
                phaseTick = 0;
                thrown = 0;
            } else {
                // No landing found: try again after NOWHERE_REST ticks.
                restUntil = now + 80L;
            }
        }
    }

    /** Colossi unseen for UNSEEN ticks in chunks that no longer tick are discarded and queued again. */
    private void takeBackUnseen(ServerLevel server, BehemothColossi brood) {
        for (UUID id : brood.unseen(server, UNSEEN)) {
            Entity e = server.getEntity(id);
            // Colossi in ticking chunks are left alone. Only those sitting in chunks that no
            // longer tick are taken back.
            if (!(e instanceof ColossusEntity c) || server.isPositionEntityTicking(e.blockPosition())) {
                continue;
            }
            int lineage = brood.lineageOf(server, id);
            c.discard();
            brood.forget(server, id);
            // A negative lineage is not requeued, so that colossus is only forgotten.
            if (lineage >= 0) {
                brood.pushBack(server, lineage);
            }
        }
    }

    private void regular(ServerLevel server, BehemothColossi brood, long now) {
        long at = brood.nextRegular(server);
        // nextDelay never exceeds 5999 ticks, so a time more than 6000 ahead cannot have come from
        // it. Like an unset time (negative), it is rescheduled.
        if (at < 0L || at > now + BehemothVomitPlan.REGULAR_MAX) {
            brood.setNextRegular(server, now + nextDelay());
            return;
        }
        if (now < at) {
            return;
        }
        // Rescheduled before the player check, so with nobody near, this slot is skipped rather
        // than retried every second.
        brood.setNextRegular(server, now + nextDelay());
        // Only queued while a player is within REGULAR_RANGE.
        if (!someoneNear(server, REGULAR_RANGE)) {
            return;
        }
        // Flights in the air count too, so the regular does not overfill.
        int room = BehemothVomitPlan.MOST - brood.alive(server) - flights.size() - brood.waiting(server);
        if (room <= 0) {
            return;
        }
        List<Integer> some = BehemothVomitPlan.regular(available(), random);
        // Extra entries are dropped from the end of the list.
        while (some.size() > room) {
            some.remove(some.size() - 1);
        }
        if (!some.isEmpty()) {
            brood.pushRegular(server, some);
        }
    }

    private int nextDelay() {
        // Between 3600 and 5999 ticks, which is 3 to just under 5 minutes at 20 ticks a second.
        return BehemothVomitPlan.REGULAR_MIN + random.nextInt(BehemothVomitPlan.REGULAR_MAX - BehemothVomitPlan.REGULAR_MIN);
    }

    /** Index in the queue of the next colossus that may be released, or -1. */
    private int nextIndex(ServerLevel server, BehemothColossi brood) {
        // Colossi in the air count as alive here.
        return BehemothVomitPlan.next(brood.queue(server), brood.alive(server) + flights.size());
    }

    private void callIfEnder(ServerLevel server, BehemothColossi brood, long now) {
        int index = nextIndex(server, brood);
        if (index >= 0 && brood.queue(server).get(index) == BehemothWeakPoints.Lineage.VOID.ordinal()) {
            call(server, now);
        }
    }

    private void call(ServerLevel server, long now) {
        calledAt = now;
        Vec3 maw = behemoth.maw();
        tell(server, new BehemothVomitPayload(3,
                BehemothWeakPoints.Lineage.VOID.ordinal(), now, BehemothVomit.CALL_BEFORE,
                maw, maw, maw, 0.0F), maw, BehemothVomit.CALL_HEARD);
    }

    /**
     * Half of Long.MIN_VALUE keeps now - calledAt from overflowing while still reading as long
     * ago, so called() starts false.
     */
    private long calledAt = Long.MIN_VALUE / 2;

    private boolean called(long now) {
        // A call stays good for the 70 ticks that follow it.
        return now - calledAt <= (BehemothVomit.CLOSE_TICKS + BehemothVomit.EJECT_EVERY);
    }

    void act(ServerLevel server, boolean crying) {
        long now = server.getGameTime();

        // Flights land whether or not the throat is open.
        Iterator<Flight> it = flights.iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            if (now >= f.landAt) {
                it.remove();
                land(server, f);
            }
        }

        if (phase == NONE) {
            // Eases shut by 0.05 a tick, so a fully open mouth takes 20 ticks to close.
            mouth = Math.max(0.0F, mouth - 0.05F);
            return;
        }

        // Crying closes an open throat.
        if (crying && phase != CLOSE) {
            phase = CLOSE;
            phaseTick = 0;
        }

        // Incremented before the switch, so the first tick of each phase sees 1.
        phaseTick++;
        BehemothColossi brood = BehemothColossi.get(server);
        switch (phase) {
            case AIM -> {
                // Stays 0 until tick 30, then reaches 0.3 at tick 50, where AIM ends.
                mouth = 0.3F * smooth((phaseTick - 30) / 20.0F);
                if (phaseTick == HEAVE_HEARD) {
                    // Warns nearby clients of the heave ahead.
                    Vec3 maw = behemoth.maw();
                    // 80 ticks is the 40 left of AIM after tick 10 plus the 40 of HEAVE.
                    tell(server, new BehemothVomitPayload(0,
                            lineageOfNext(server, brood), now, 80,
                            maw, maw, maw, 0.0F), maw);
                }
                if (phaseTick >= AIM_TICKS) {
                    phase = HEAVE;
                    phaseTick = 0;
                }
            }
            case HEAVE -> {
                mouth = 0.3F + 0.7F * smooth(phaseTick / (float) HEAVE_TICKS);
                // A call made at heave tick 11 comes 30 ticks before the first ejection (40 - 11 +
                // 1), which matches CALL_BEFORE.
                if (phaseTick == 11) {
                    callIfEnder(server, brood, now);
                }
                if (phaseTick >= HEAVE_TICKS) {
                    phase = EJECT;
                    // Starting at EJECT_EVERY - 1 makes the first ejection fall on the first EJECT
                    // tick.
                    phaseTick = EJECT_EVERY - 1;
                }
            }
            case EJECT -> {
                // Keeps the mouth wavering between 0.86 and 1.0.
                mouth = 0.93F + 0.07F * Mth.sin(phaseTick * 0.4F);
                if (phaseTick >= EJECT_EVERY) {
                    phaseTick = 0;
                    int index = thrown < SESSION_MOST ? nextIndex(server, brood) : -1;
                    int lineage = BehemothWeakPoints.Lineage.VOID.ordinal();
                    // A VOID colossus goes out only after its call: a called one is taken first, an
                    // uncalled one is called and the ejection waits a round.
                    if (index >= 0) {
                        List<Integer> queue = brood.queue(server);
                        int waiting = queue.indexOf(lineage);
                        // A called VOID colossus goes out ahead of the queue order. An uncalled
                        // one triggers the call, and this round is spent waiting.
                        if (called(now) && waiting >= 0) {
                            index = waiting;
                        } else if (queue.get(index) == lineage) {
                            call(server, now);
                            phaseTick = 0;
                            break;
                        }
                    }
                    if (index < 0) {
                        // Nothing more to eject: the session ends.
                        phase = CLOSE;
                        break;
                    }
                    // The aimed spot may no longer tick; look for another.
                    Vec3 to = next != null && fits(server, next) ? next : landing(server);
                    if (to == null) {
                        phase = CLOSE;
                        break;
                    }
                    int alive = brood.take(server, index);
                    if (alive == lineage) {
                        // Clearing the call means the next VOID colossus needs a call of its own.
                        calledAt = Long.MIN_VALUE / 2;
                    }
                    eject(server, alive, to);
                    last = to;
                    thrown++;
                    // Aim at the next one only if another will go out this session.
                    next = thrown < SESSION_MOST && nextIndex(server, brood) >= 0 ? landing(server) : null;
                    if (next != null) {
                        callIfEnder(server, brood, now);
                    }
                }
            }
            case CLOSE -> {
                // min() makes closing start from wherever the mouth stands, even mid-eject.
                mouth = Math.min(mouth, 1.0F - smooth(phaseTick / (float) CLOSE_TICKS));
                if (phaseTick >= CLOSE_TICKS) {
                    phase = NONE;
                    next = null;
                    last = null;
                    restUntil = now + REST_TICKS;
                }
            }
            default -> phase = NONE;
        }
    }

    private int lineageOfNext(ServerLevel server, BehemothColossi brood) {
        int index = nextIndex(server, brood);
        // Reads 0 when nothing is releasable.
        return index < 0 ? 0 : brood.queue(server).get(index);
    }

    // --- one ejection ------------------------------------------------------

    private void eject(ServerLevel server, int lineage, Vec3 to) {
        Vec3 maw = behemoth.maw();
        Vec3 forward = behemoth.mawForward();
        double[] m = {maw.x, maw.y, maw.z};
        double[] l = {to.x, to.y, to.z};
        double[] c = BehemothVomitPlan.control(m, new double[] {forward.x, forward.y, forward.z}, l);
        int ticks = BehemothVomitPlan.flightTicks(BehemothVomitPlan.length(m, c, l));
        long now = server.getGameTime();

        // Faces the foe on landing, else away from the Behemoth.
        LivingEntity foe = foe(server);
        // Mirrors the Behemoth through the landing: Behemoth at x = 0, landing at x = 100, faces x
        // = 200.
        Vec3 face = foe != null ? foe.position() : new Vec3(2.0 * to.x - behemoth.getX(), to.y, 2.0 * to.z - behemoth.getZ());
        // Minecraft yaw: 0 faces +Z, 90 faces -X.
        float yaw = (float) Math.toDegrees(Math.atan2(-(face.x - to.x), face.z - to.z));

        flights.add(new Flight(lineage, to, now + ticks, yaw));
        // Recorded in the brood until it lands.
        BehemothColossi.get(server).addFlight(server, lineage);
        tell(server, new BehemothVomitPayload(1, lineage, now, ticks,
                maw, new Vec3(c[0], c[1], c[2]), to, yaw), maw);
    }

    private void land(ServerLevel server, Flight f) {
        BlockPos pos = BlockPos.containing(f.landing);
        BehemothColossi brood = BehemothColossi.get(server);
        // The flight record ends however the landing goes.
        brood.removeFlight(server, f.lineage);
        // Landing in a chunk that does not tick puts the lineage back in the queue.
        if (!server.isPositionEntityTicking(pos)) {
            brood.pushBack(server, f.lineage);
            return;
        }
        // The ground under the landing may have changed while it was in the air.
        double ground = ColossusEntity.groundBelow(server, f.landing.x, f.landing.y + 40.0, f.landing.z, 120.0);
        double y = Double.isNaN(ground) ? f.landing.y : ground;
        ColossusEntity colossus = create(server, f.lineage);
        if (colossus == null) {
            return;
        }
        colossus.moveTo(f.landing.x, y, f.landing.z, f.yaw, 0.0F);
        colossus.yBodyRot = f.yaw;
        colossus.yHeadRot = f.yaw;
        colossus.finalizeSpawn(server, server.getCurrentDifficultyAt(colossus.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        colossus.bond(behemoth.getUUID(), f.lineage);
        colossus.landed();
        // A refused spawn puts the lineage back in the queue.
        if (!server.addFreshEntity(colossus)) {
            brood.pushBack(server, f.lineage);
            return;
        }
        brood.add(server, colossus.getUUID(), f.lineage);

        Vec3 at = new Vec3(f.landing.x, y, f.landing.z);
        server.playSound(null, at.x, at.y, at.z, ModSounds.COLOSSUS_LAND.get(), SoundSource.HOSTILE,
                8.0F, 0.9F + server.random.nextFloat() * 0.15F);
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 2.0, at.z, 3, 8.0, 1.0, 8.0, 0.0);
        server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 1.0, at.z, 60, 14.0, 1.0, 14.0, 0.02);

        // The landing pushes away living things standing around it.
        for (Entity e : server.getEntities(colossus, new AABB(at, at).inflate(26.0, 14.0, 26.0),
                e -> e instanceof LivingEntity && !(e instanceof ColossusEntity) && !(e instanceof BehemothEntity)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 away = new Vec3(e.getX() - at.x, 0.0, e.getZ() - at.z);
            double d = away.length();
            // Falls off linearly to nothing at 26 blocks. At 13 blocks, k = 0.5, giving 1.1
            // sideways and 0.3 up.
            double k = 1.0 - Math.min(1.0, d / 26.0);
            // Points straight at +X when standing on the spot, to avoid dividing by nearly zero.
            Vec3 dir = d < 0.01 ? new Vec3(1.0, 0.0, 0.0) : away.scale(1.0 / d);
            e.push(dir.x * 2.2 * k, 0.6 * k, dir.z * 2.2 * k);
            // Marks the velocity change to be sent to the client.
            e.hurtMarked = true;
        }

        tell(server, new BehemothVomitPayload(2, f.lineage,
                server.getGameTime(), 0, at, at, at, f.yaw), at);
    }

    private static @Nullable ColossusEntity create(ServerLevel server, int lineage) {
        // Clamped into the five lineages, 0 to 4.
        BehemothWeakPoints.Lineage l = BehemothWeakPoints.Lineage.values()[Mth.clamp(lineage, 0, 4)];
        return switch (l) {
            case BREATH -> ModEntities.CREEPER_COLOSSUS.get().create(server);
            case LEGS -> ModEntities.SPIDER_COLOSSUS.get().create(server);
            case VOID -> ModEntities.ENDER_COLOSSUS.get().create(server);
            case BONES -> ModEntities.SKELETON_COLOSSUS.get().create(server);
            case FLESH -> ModEntities.ROTTEN_COLOSSUS.get().create(server);
        };
    }

    // --- targeting ---------------------------------------------------------

    /** The fight's foe, else a random hostile. */
    private @Nullable LivingEntity foe(ServerLevel server) {
        Player foe = behemoth.fight().foe(server);
        if (foe != null) {
            return foe;
        }
        List<LivingEntity> hostile = behemoth.fight().hostiles(server);
        return hostile.isEmpty() ? null : hostile.get(random.nextInt(hostile.size()));
    }

    /**
     * A landing in a ring around the foe, else one within GUARD_FAR of the guard point, or null when
     * neither finds ground.
     */
    private @Nullable Vec3 landing(ServerLevel server) {
        LivingEntity foe = foe(server);
        if (foe != null) {
            // Between NEAR_FOE and FAR_FOE from the foe.
            for (int i = 0; i < 16; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                // Radius is uniform between 45 and 125, so spots cluster toward the inner edge of
                // the ring.
                double r = NEAR_FOE + random.nextDouble() * (FAR_FOE - NEAR_FOE);
                Vec3 at = ground(server, foe.getX() + Math.cos(a) * r, foe.getY() + 160.0,
                        foe.getZ() + Math.sin(a) * r, 480.0);
                if (at != null) {
                    return at;
                }
            }
        }
        Vec3 guard = behemoth.guardPoint();
        if (guard == null) {
            return null;
        }
        Vec3 maw = behemoth.maw();
        for (int i = 0; i < 16; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads spots evenly over the disc's area.
            double r = Math.sqrt(random.nextDouble()) * GUARD_FAR;
            // Searches from maw height down to 200 below the guard point.
            Vec3 at = ground(server, guard.x + Math.cos(a) * r, maw.y, guard.z + Math.sin(a) * r, maw.y - guard.y + 200.0);
            if (at != null) {
                return at;
            }
        }
        return null;
    }

    /** Ground below the point in a ticking chunk, or null when there is none or it lies in fluid. */
    private static @Nullable Vec3 ground(ServerLevel server, double x, double from, double z, double depth) {
        if (!server.isPositionEntityTicking(BlockPos.containing(x, from, z))) {
            return null;
        }
        double top = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        // Without a ceiling, the search starts 2 above the heightmap top. With one, as in the
        // Nether, it keeps the given height so it does not start on the roof.
        if (!server.dimensionType().hasCeiling()) {
            from = top + 2.0;
        }
        double g = ColossusEntity.groundBelow(server, x, from, z, depth);
        if (Double.isNaN(g)) {
            return null;
        }
        BlockPos at = BlockPos.containing(x, g + 0.5, z);
        // Refuses spots with fluid in the landing block or the one beneath.
        if (!server.getFluidState(at).isEmpty() || !server.getFluidState(at.below()).isEmpty()) {
            return null;
        }
        return new Vec3(x, g, z);
    }

    private static boolean fits(ServerLevel server, Vec3 at) {
        return server.isPositionEntityTicking(BlockPos.containing(at));
    }

    private boolean someoneNear(ServerLevel server, double range) {
        for (ServerPlayer p : server.players()) {
            if (p.isSpectator()) {
                continue;
            }
            double dx = p.getX() - behemoth.getX();
            double dz = p.getZ() - behemoth.getZ();
            if (dx * dx + dz * dz <= range * range) {
                return true;
            }
        }
        return false;
    }

    private static void tell(ServerLevel server, BehemothVomitPayload payload, Vec3 from) {
        tell(server, payload, from, SEEN);
    }

    /** Sends the payload to every player within range of the given point. */
    private static void tell(ServerLevel server, BehemothVomitPayload payload, Vec3 from, double range) {
        for (ServerPlayer p : server.players()) {
            // Full 3D distance, compared squared. someoneNear uses horizontal distance only.
            if (p.distanceToSqr(from) <= range * range) {
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5, with zero slope at both ends.
        return t * t * (3.0F - 2.0F * t);
    }

}
