/*
 * Keeps the live hazards of the Panoptes fight and ticks each one by its integer kind against the
 * fighters. It also heats and breaks blocks under sunbeam hazards and sends the whole list to
 * clients that watch the boss. Each call to tick works out a hazard's age from the game time,
 * dispatches it through tickOne to its kind's method, then drops hazards that are over or dead and
 * syncs. The kind methods share the dirty flag, the per-hazard struck sets through firstHit, and
 * the burns map keyed by hazard id. Timings and sizes come from each hazard's p array. Every
 * strike and sound goes through the boss.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.welnorex.divinity.entity.archetype.Archetypes;
import com.welnorex.divinity.network.PanoptesHazardsPayload;
import com.welnorex.divinity.network.PanoptesPullPayload;
import com.welnorex.divinity.registry.ModSoundsThrone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Panoptes boss's hazard field: owns the list of live hazards, ticks each one against the
 * fighters, burns blocks under the sunbeam and sends the field to watching clients.
 */
final class PanoptesHazards {

    /**
     * The boss supplies the core, home, floor height and watchers, and handles every strike, sound
     * and screen shake that the hazards trigger.
     */
    private final PanoptesEntity boss;

    /** Every live hazard, in insertion order. */
    private final List<PanoptesHazard> list = new ArrayList<>();

    /** Scale given to hazards added from now on. */
    float creating = 1f;

    /** Per sunbeam hazard: the heat and crack ids of the blocks it is burning. */
    private final Map<Integer, Burn> burns = new HashMap<>();
    /**
     * Ids start at 1 and rise by one per add, so hazards in one field never share an id; burns and
     * each Burn's crack-id range are keyed by it, and tickGaze uses it as a wander phase.
     */
    private int nextId = 1;

    /** The field changed since it was last sent. Cleared by {@link #sync}. */
    private boolean dirty;

    PanoptesHazards(PanoptesEntity boss) {
        this.boss = boss;
    }

    /** Adds a hazard with the next id, scaled by {@link #creating}. */
    PanoptesHazard add(int kind, long start, int duration) {
        PanoptesHazard h = new PanoptesHazard(nextId++, kind, start, duration);
        // The scale is copied once, so changing creating later does not touch hazards already in
        // the list.
        h.scale = creating;
        list.add(h);
        // The new hazard reaches clients on the next tick's sync, or sooner if something calls
        // sync directly.
        dirty = true;
        return h;
    }

    /** The live hazards, oldest first. */
    List<PanoptesHazard> all() {
        // Returns the live list itself, so callers that change it change the field; tick removes
        // entries only at the end of its pass.
        return list;
    }

    /** Wipes the field and cools anything it was burning. */
    void clear(ServerLevel level) {
        // Each burn's crack overlays are cleared before the map is dropped, so no half-cracked
        // block is left showing.
        for (Burn b : burns.values()) b.cool(level);
        burns.clear();
        list.clear();
        dirty = true;
        // Syncs at once instead of waiting for tick, so clients drop the field even if no further
        // tick runs.
        sync(level);
    }

    /** Marks the field for the tick to re-send. */
    void markDirty() {
        dirty = true;
    }

    /** Removes every hazard of this kind. */
    void removeKind(int kind) {
        // removeIf reports whether anything matched, so dirty is raised only when the field really
        // changed.
        if (list.removeIf(h -> h.kind == kind)) dirty = true;
    }

    /** Whether a live eye beam (kind 17) belongs to this eye. */
    boolean hasBeamOf(int eyeId) {
        // For kind 17, m0 holds the eye's entity id (tickEyeBeam looks the eye up by it); a dead
        // beam still in the list does not count.
        for (PanoptesHazard h : list) if (h.kind == 17 && h.m0 == eyeId && !h.dead) return true;
        return false;
    }

    /** Kills every live eye beam belonging to this eye. */
    void removeBeamsOf(int eyeId) {
        // Beams are only marked dead here; tick's removeIf takes them out at the end of its pass
        // and then syncs because dirty is set.
        for (PanoptesHazard h : list) {
            if (h.kind == 17 && h.m0 == eyeId && !h.dead) { h.dead = true; dirty = true; }
        }
    }

    /** Pushes the whole field to every watcher. */
    void sync(ServerLevel level) {
        // dirty is cleared first; the payload gets a shallow copy of the list, so hazards added or
        // removed afterwards do not change what is sent.
        dirty = false;
        PanoptesHazardsPayload payload = new PanoptesHazardsPayload(boss.getId(), new ArrayList<>(list));
        for (ServerPlayer p : boss.watchers(level)) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }

    /** Re-sends the field to one player. */
    void resend(ServerPlayer p) {
        // Leaves dirty untouched, so a pending full sync still goes out on the next tick.
        PacketDistributor.sendToPlayer(p, new PanoptesHazardsPayload(boss.getId(), new ArrayList<>(list)));
    }

    /**
     * Runs one tick of the field at game time now: ticks each live, started hazard in list order,
     * removes those that are over or dead, cooling the burn of any sunbeam among them, then syncs
     * if anything changed. If an unlocked moving hazard is present, it also syncs on every even
     * tick.
     */
    void tick(ServerLevel level, List<ServerPlayer> fighters, long now) {
        boolean moving = false;
        // Indexed loop over the live list: a hazard's tick may add new hazards.
        for (int index = 0; index < list.size(); index++) {
            // list.size() is read again on each pass, so a hazard appended during this loop is
            // ticked in the same call; the ring from tickSlab starts at age edge and can strike at
            // once.
            PanoptesHazard h = list.get(index);
            if (h.dead) continue;              // killed, awaiting removal below
            // A start later than now delays a hazard; it stays in the list untouched until its
            // start arrives.
            long age = now - h.start;
            if (age < 0) {
                continue;                      // not started yet
            }
            tickOne(level, h, (int) age, fighters, now);
            // Unlocked moving hazards ask for a periodic re-sync.
            moving |= h.moving() && !h.locked;
        }
        if (list.removeIf(other -> {
            // over(now) is the hazard's own end check; dead marks an early end set by a kind
            // method or by removeBeamsOf.
            boolean gone = other.over(now) || other.dead;
            // Only sunbeams (kind 8) own a Burn; its crack overlays are cleared as it leaves, and
            // the map entry is removed so it cannot pile up.
            if (gone && other.kind == 8) {
                Burn b = burns.remove(other.id);
                if (b != null) b.cool(level);
            }
            return gone;
        })) dirty = true;
        // With moving hazards present, the field is re-sent every other game tick even when
        // nothing else changed; a sync caused by dirty happens on any tick.
        if (dirty || (moving && now % 2 == 0)) sync(level);
    }

    /**
     * Kinds with no case, 14 among them, do nothing here but still age and leave through the
     * removal in tick.
     */
    private void tickOne(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters, long now) {
        switch (h.kind) {
            case 1 -> tickLighthouse(h, age, fighters);
            case 2 -> tickVice(level, h, age, fighters, now);
            case 3 -> tickSlab(level, h, age, fighters, now);
            case 4 -> tickRing(level, h, age, fighters);
            case 5 -> tickSlice(h, age, fighters);
            case 6 -> tickBeams(level, h, age, fighters);
            case 7 -> tickShard(level, h, age, fighters);
            case 8 -> tickSunbeam(level, h, age, fighters, now);
            case 9 -> tickMoon(level, h, age, fighters);
            case 10 -> tickCrescent(level, h, age, fighters);
            case 11 -> tickGaze(level, h, age, fighters);
            case 12 -> tickCharge(level, h, age, fighters);
            case 13 -> tickRewrite(level, h, age, fighters);
            case 15 -> tickFold(h, age, fighters);
            case 16 -> tickSummon(level, h, age);
            case 17 -> tickEyeBeam(level, h, age, fighters);
            default -> {
            }
        }
    }

    /**
     * A player is struck at most once per beat of a hazard; a new beat clears the set of
     * players already struck.
     */
    private static boolean firstHit(PanoptesHazard h, int beat, ServerPlayer p) {
        // Example: tickVice passes beat 0 for a wall crossing and beat 1 when the slab drives in,
        // so switching beats empties struck, and a player hit at the wall can still be hit by the
        // slab.
        if (h.beat != beat) {
            h.beat = beat;
            h.struck.clear();
        }
        // Set.add returns false for a UUID already present, so a second touch within the same beat
        // deals no damage.
        return h.struck.add(p.getUUID());
    }

    /** Strikes from a hazard: the tier is multiplied by the hazard's scale. */
    private void strike(PanoptesHazard h, ServerPlayer p, float tier, String cause) {
        // Example: a HEAVY strike from a hazard created with scale 0.5 reaches the boss as half of
        // HEAVY.
        boss.strike(p, tier * h.scale, cause);
    }

    private double floorY() {
        return boss.floorY();
    }

    /** Height of the player above the ground under them, or 99 when no ground is found. */
    static double aboveGround(ServerLevel level, ServerPlayer p) {
        // The search starts half a block above the feet so the block or slab under the player is
        // found; more than about 24.5 blocks of air below, or an unloaded chunk, gives 99.
        double ground = standHeight(level, p.getX(), p.getY() + 0.5, p.getZ(), 24);
        if (Double.isNaN(ground)) return 99.0;
        return p.getY() - ground;
    }

    static boolean flies(ServerPlayer p) {
        // Counts creative-style flight and elytra gliding alike.
        return p.getAbilities().flying || p.isFallFlying();
    }

    /**
     * Moves the hazard horizontally towards its target by at most speed blocks per call, and with
     * ground set puts it on the surface below. Example: at speed 0.3 a target 10 blocks away is
     * closed by 0.3 per call, and from 0.2 away the hazard lands exactly on it.
     */
    private void follow(PanoptesHazard h, ServerLevel level, double speed, boolean ground) {
        if (h.target < 0) return;
        Entity e = level.getEntity(h.target);
        if (e == null || !e.isAlive()) return;
        double dx = e.getX() - h.x, dz = e.getZ() - h.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The guard avoids dividing by a near-zero distance when the hazard already sits on the
        // target.
        if (d > 1e-3) {
            double step = Math.min(speed, d);
            h.x += (float) (dx / d * step);
            h.z += (float) (dz / d * step);
        }
        if (ground) {
            int top = PanoptesGround.top(level, h.x, e.getY() + 0.5, h.z, 40);
            // Integer.MIN_VALUE from PanoptesGround.top means no surface was found, so the
            // target's feet height is used; otherwise the hazard rests 0.02 above the top block.
            h.y = top == Integer.MIN_VALUE ? (float) e.getY() : top + 1.02f;
        }
    }

    /**
     * Locks a hazard once; later calls do nothing. Locking sets dirty, stops the moving re-sync
     * for it, and marks each current fighter as judged for until more ticks from now.
     */
    private void lock(PanoptesHazard h, ServerLevel level, List<ServerPlayer> fighters, int until) {
        if (h.locked) return;
        h.locked = true;
        dirty = true;
        // Every fighter is marked as judged until the lock's end.
        long end = level.getGameTime() + until;
        for (ServerPlayer p : fighters) AbyssWatcherEntity.judging(p, end);
    }

    /** A strike's damage: the hazard's own value in p[7] if set, else the given tier. */
    private static float damage(PanoptesHazard h, float tier) {
        // A positive p[7] overrides the tier; zero or negative falls back to it. In tickRing,
        // tickCrescent and tickFold, the same p[7] also selects the NAME cause.
        return h.p[7] > 0f ? h.p[7] : tier;
    }

    /**
     * A rotating lighthouse: p[2] is the tick firing starts, p[0] the number of beams, the sign of
     * p[3] the turning direction, and p[6] how far the player boxes are inflated.
     */
    private void tickLighthouse(PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        if (age == 0)
            boss.playThrone(ModSoundsThrone.OCULUS_OPEN, h.x, h.y, h.z, 6f, 0.5f);
        if (age == (int) h.p[2])
            boss.playThrone(ModSoundsThrone.BEAM_FIRE, h.x, h.y, h.z, 8f, 0.7f);

        if (!PanoptesHazard.lighthouseFiring(h, age)) return;
        // Example: with p[2] = 40 the chime plays at ages 55, 85, 115, and so on while firing
        // lasts.
        if ((age - (int) h.p[2]) % 30 == 15)
            boss.playThrone(ModSoundsThrone.CRESCENT_HIGH, h.x, h.y, h.z, 5f, 1.5f);

        Vec3 o = new Vec3(h.x, h.y, h.z);
        // At least one beam is used even when p[0] is below 1.
        int beams = Math.max(1, (int) h.p[0]);
        double turn = Math.signum(h.p[3]);
        // The beams grow out over the first few firing ticks.
        double out = Math.min(1.0, 0.15 + (age - h.p[2]) / 4.0);
        for (int k = 0; k < beams; k++) {
            Vec3 end = o.add(PanoptesHazard.lighthouseEnd(h, age, k).subtract(o).scale(out));
            double angle = PanoptesHazard.lighthouseAngle(h, age, k);
            for (ServerPlayer p : fighters) {
                AABB box = p.getBoundingBox().inflate(h.p[6]);
                // The containment test catches a player standing right on the origin as well as
                // those the beam segment passes through.
                if (!box.contains(o) && box.clip(o, end).isEmpty()) continue;
                // The player's bearing around the origin, measured with 0 towards negative z.
                double phi = Math.atan2(p.getX() - h.x, -(p.getZ() - h.z));
                // Counts how many turns the beam has made past this player, rounding at the
                // half-turn. Example: with turn 1, a beam 1.2 turns ahead gives floor(1.7) = 1.
                // The count changes while the beam is on the far side, so each sweep over the
                // player gets a new pass number.
                long pass = (long) Math.floor((angle - phi) * turn / (2 * Math.PI) + 0.5);
                // One strike per pass and per beam: the pass and beam index are mixed into the
                // player's UUID to form the key.
                UUID id = p.getUUID();
                // Because k + 1 is at least 1, the pass 0 beam 0 key never equals the bare UUID.
                // Keys stay distinct for up to eight beams; the large odd multiplier spreads
                // neighbouring pass and beam values across the low bits.
                UUID key = new UUID(id.getMostSignificantBits(),
                        id.getLeastSignificantBits() ^ ((pass * 8 + k + 1) * -7046029254386353131L));
                if (h.struck.add(key)) strike(h, p, PanoptesEntity.HEAVY, PanoptesDamage.LIGHTHOUSE);
            }
        }
    }

    /**
     * Cages the target player: the cage follows them until it locks, then a door is chosen, a
     * slab appears in it and drives in. Crossing a wall before then is a lighter hit; being
     * inside when the slab drives in is the heavy one.
     */
    private void tickVice(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters, long now) {
        // The prisoner must still be in the fighter list; a caged player who leaves it counts as
        // gone.
        ServerPlayer prisoner = prisoner(h, fighters);

        // p[6] is a placement flag: below 0.5 the cage has not been placed, so this branch runs
        // once per vice and then sets it to 1.
        if (h.p[6] < 0.5f) {                               // arriving
            if (prisoner == null) {
                h.dead = true;
                dirty = true;
                return;
            }
            h.at(prisoner.getBoundingBox().getCenter());
            // With no usable door the vice is dropped on its first tick, before anything is shown.
            if (!chooseDoor(level, h, prisoner, now, false)) {
                h.dead = true;
                dirty = true;
                return;
            }
            h.p[6] = 1f;
            dirty = true;
            Vec3 c = boss.core();
            boss.playThrone(ModSoundsThrone.FACE_SLAM, c.x, c.y, c.z, 4f, 1.6f);
            // Returning here keeps the placement tick free of strikes and of the stand-phase
            // logic.
            return;
        }

        // Until age p[1] the cage keeps moving with the prisoner; the lock happens at the first
        // tick at or past it.
        int stand = (int) h.p[1];
        if (age < stand) {
            if (prisoner != null) h.at(prisoner.getBoundingBox().getCenter());   // the cage follows
            return;
        }

        if (!h.locked) {
            h.locked = true;
            dirty = true;
            // Re-check the door at lock time; without one the vice is dropped.
            if (prisoner != null && !chooseDoor(level, h, prisoner, now, true)) {
                h.dead = true;
                // dirty was already raised by the lock, so the dead vice is removed and synced in
                // the same tick.
                return;
            }
            boss.playThrone(ModSoundsThrone.FACE_SLAM, h.x, h.y, h.z, 5f, 1.2f);
        }
        if (age == (int) h.p[2])                           // the slab appears in the doorway
            boss.playThrone(ModSoundsThrone.FACE_SLAM, PanoptesHazard.viceDoor(h).x, PanoptesHazard.viceDoor(h).y, PanoptesHazard.viceDoor(h).z, 5f, 0.8f);
        if (age == (int) h.p[3]) {                         // and drives in
            boss.playThrone(ModSoundsThrone.LOCK_BREAK, h.x, h.y, h.z, 6f, 0.6f);
            // p[0] is the distance from the centre to the cage walls, the same value doorScore
            // uses, so the burst spreads with the cage size.
            level.sendParticles(ParticleTypes.END_ROD, h.x, h.y, h.z, 60, h.p[0] * 0.4, h.p[0] * 0.4, h.p[0] * 0.4, 0.1);
        }

        // Strikes stop one tick after the drive-in; clearing trail keeps a stale position from
        // feeding a later crossing test.
        if (prisoner == null || age > h.p[3] + 1f) {
            h.trail = null;
            return;
        }
        Vec3 c = prisoner.getBoundingBox().getCenter();
        // From the drive-in tick on, being inside is the lethal hit, once under beat 1. Before
        // that, only a path that crossed a wall between the last tick's centre and this one
        // counts, once under beat 0.
        if (age >= (int) h.p[3]) {
            if (PanoptesHazard.inVice(h, c) && firstHit(h, 1, prisoner)) strike(h, prisoner, PanoptesEntity.LETHAL, PanoptesDamage.VICE);
        } else if (h.trail != null && PanoptesHazard.viceWallCrossed(h, age, h.trail, c)
                && firstHit(h, 0, prisoner)) {
            strike(h, prisoner, PanoptesEntity.HEAVY, PanoptesDamage.VICE);
        }
        // trail holds the prisoner's centre for the next tick's crossing test; it is null on the
        // first tick after the lock, so no crossing can be seen then.
        h.trail = c;
    }

    /** The caged player, found by the hazard's target id. */
    private static ServerPlayer prisoner(PanoptesHazard h, List<ServerPlayer> fighters) {
        // Matched by entity id; null when the target is not among the current fighters.
        for (ServerPlayer p : fighters) if (p.getId() == h.target) return p;
        return null;
    }

    /**
     * Picks the vice's door: the axis and side stored in p[4] and p[5]. On a recheck the stored
     * door is kept if still usable. Otherwise the allowed sides are tried, the one facing the
     * boss first, preferring a door whose end stays inside the zone.
     */
    private boolean chooseDoor(ServerLevel level, PanoptesHazard h, ServerPlayer prisoner, long now, boolean recheck) {
        boolean fly = prisoner.getAbilities().flying;
        boolean glide = prisoner.isFallFlying();
        // On a recheck, the stored door is kept only while all DOOR_STEPS steps out of it still
        // pass doorScore.
        if (recheck) {
            int axis = (int) h.p[4];
            // The side is stored as a sign in p[5]; zero reads as +1.
            int side = h.p[5] >= 0 ? 1 : -1;
            if (allowed(axis, side, fly, glide) && doorScore(level, h, axis, side, fly || glide) == DOOR_STEPS) return true;
        }
        Vec3 toHim = boss.core().subtract(h.x, h.y, h.z);
        List<int[]> sides = new ArrayList<>();
        for (int axis = 0; axis < 3; axis++) for (int side = -1; side <= 1; side += 2)
            if (allowed(axis, side, fly, glide)) sides.add(new int[] {axis, side});
        // Sorted by facing, largest first. Example: with the boss 10 blocks towards +x and 3
        // above, side (x, +1) scores 10 and comes first, (x, -1) scores -10 and comes last.
        sides.sort((a, b) -> Double.compare(facing(toHim, b), facing(toHim, a)));
        int[] pick = null;
        int[] outside = null;
        for (int[] s : sides) {
            if (doorScore(level, h, s[0], s[1], fly || glide) != DOOR_STEPS) continue;
            // The first fully open door whose end point lies in the arena wins at once; the first
            // fully open one ending outside is kept only as a fallback.
            if (insideZone(doorPath(h, s[0], s[1], DOOR_STEPS))) {
                pick = s;
                break;
            }
            if (outside == null) outside = s;
        }
        if (pick == null) pick = outside;
        if (pick == null) return false;
        // The params are written, and a sync triggered, only when the chosen door differs from the
        // stored one or this is the first choice.
        if (!recheck || pick[0] != (int) h.p[4] || pick[1] != (h.p[5] >= 0 ? 1 : -1)) {
            h.param(4, pick[0]).param(5, pick[1]);
            dirty = true;
        }
        return true;
    }

    private static double facing(Vec3 toHim, int[] side) {
        // The component of the cage-to-boss vector along the door's axis, signed by its side, so a
        // door pointing at the boss scores high.
        double c = side[0] == 0 ? toHim.x : side[0] == 1 ? toHim.y : toHim.z;
        return c * side[1];
    }

    /** Vertical doors need flight; a glider may only get the downward one. */
    private static boolean allowed(int axis, int side, boolean fly, boolean glide) {
        // && binds tighter than ||: horizontal doors are always allowed, vertical ones need
        // flight, and a glider gets only the downward door.
        return axis != 1 || fly || glide && side < 0;
    }

    /**
     * ceil(5.0) + 3 makes the door path 8 steps long.
     */
    private static final int DOOR_STEPS = (int) Math.ceil(5.0) + 3;

    /** The point {@code step} blocks from the vice's centre along the door's axis and side. */
    private static Vec3 doorPath(PanoptesHazard h, int axis, int side, int step) {
        // Example: axis 2, side -1, step 3 gives the point 3 blocks towards negative z from the
        // centre.
        double d = side * step;
        return new Vec3(h.x + (axis == 0 ? d : 0), h.y + (axis == 1 ? d : 0), h.z + (axis == 2 ? d : 0));
    }

    /** Whether a point lies within the boss's arena, horizontally and vertically. */
    private boolean insideZone(Vec3 out) {
        // The arena is a vertical cylinder of radius 76 around home, from 56 below the floor to 96
        // above it, shrunk by 2 blocks at each end. Example: with the floor at 64 the accepted
        // heights run from 10 to 158.
        Vec3 home = boss.home();
        double lim = 76.0;
        double dx = out.x - home.x, dz = out.z - home.z;
        double floor = boss.floorY();
        return dx * dx + dz * dz <= lim * lim
                && out.y >= floor - 56.0 + 2.0
                && out.y <= floor + 96.0 - 2.0;
    }

    /**
     * How many steps out of the door are walkable (or, in the air, free). On foot each step must
     * have ground no more than a step up, room for the body, and near the wall a height that
     * stays within the cage's band.
     */
    private static int doorScore(ServerLevel level, PanoptesHazard h, int axis, int side, boolean air) {
        // Walking doors: the path is followed step by step on foot. Vertical doors, and any door
        // for a flying or gliding prisoner, use the free-air loop below.
        if (!air && axis != 1) {
            double stand = standHeight(level, h.x, h.y + 0.5, h.z, 5);
            // Without ground under the cage, the feet are put 0.9 below the centre, half the
            // 1.8-block body used by bodyFree.
            if (Double.isNaN(stand)) stand = h.y - 0.9;
            // Example: with p[0] = 2.6 the wall is at step 3, so steps 2 to 4 must keep the body
            // centre within 2.1 blocks of the cage centre height.
            int wall = Math.round(h.p[0]);
            double band = h.p[0] - 0.5;
            for (int step = 1; step <= DOOR_STEPS; step++) {
                Vec3 at = doorPath(h, axis, side, step);
                // Each next ground is searched from 1.5 above the current feet down 9 blocks; a
                // result more than 1.2 higher is a climb and ends the path.
                double next = standHeight(level, at.x, stand + 1.5, at.z, 9);
                // The return value is the count of good steps before the first bad one, so only
                // DOOR_STEPS means the whole path is open.
                if (Double.isNaN(next) || next > stand + 1.2 || !bodyFree(level, at.x, next, at.z)) return step - 1;
                if (Math.abs(step - wall) <= 1 && Math.abs(next + 0.9 - h.y) > band) return step - 1;
                stand = next;
            }
            return DOOR_STEPS;
        }
        for (int step = 1; step <= DOOR_STEPS; step++) {
            Vec3 at = doorPath(h, axis, side, step);
            // In the air, the body is centred on the path point, with its feet 0.9 below.
            if (!bodyFree(level, at.x, at.y - 0.9, at.z)) return step - 1;
        }
        return DOOR_STEPS;
    }

    /** The top of the first collision shape found searching down from {@code fromY} up to
     * {@code depth} blocks, or NaN if none is found or a chunk is unloaded. */
    private static double standHeight(ServerLevel level, double x, double fromY, double z, int depth) {
        // Each block's chunk is checked first, so the search never reads a block from an unloaded
        // chunk and gives NaN instead.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int from = Mth.floor(fromY);
        // Both ends are included, so depth + 1 blocks are tested. Example: from 64 with depth 5
        // covers y 64 down to 59.
        for (int y = from; y >= from - depth; y--) {
            cursor.set(bx, y, bz);
            if (!level.hasChunkAt(cursor)) return Double.NaN;
            VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
            // The height is the shape's top, not the block's. Example: a bottom slab at y 63 gives
            // 63.5.
            if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /** A body standing at this spot touches nothing harmful and collides with nothing. */
    private static boolean bodyFree(ServerLevel level, double x, double y, double z) {
        // A 0.6-wide, 1.8-tall body, lifted 0.01 so that resting on the ground is not counted as a
        // collision.
        AABB body = new AABB(x - 0.3, y + 0.01, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Harmful blocks are looked for in the body's central column, from the block at its feet
        // to the one at its head.
        for (int by = Mth.floor(body.minY); by <= Mth.floor(body.maxY); by++) {
            cursor.set(Mth.floor(x), by, Mth.floor(z));
            if (level.hasChunkAt(cursor) && harmful(level.getBlockState(cursor))) return false;
        }
        return level.noCollision(body);
    }

    private static boolean harmful(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA)
                || state.is(BlockTags.FIRE)
                || state.is(Blocks.COBWEB)
                || state.is(Blocks.POWDER_SNOW);
    }

    /** The boss aims at the target, then rushes from its core through and past them. */
    private void tickCharge(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // p[3] is the tick the aim is fixed and p[4] the tick the rush starts. At the aim tick,
        // p[0..2] get the start point, the hazard's position gets the end point, and p[5] gets the
        // rush length in ticks.
        int aimUntil = (int) h.p[3];
        int rush = (int) h.p[4];
        if (age == 0) {
            Vec3 c = boss.core();
            boss.playThrone(ModSoundsThrone.CRESCENT_LOW, c.x, c.y, c.z, 6f, 1.5f);
        }
        if (age == aimUntil) {
            Entity e = h.target >= 0 ? level.getEntity(h.target) : null;
            Vec3 from = boss.core();
            Vec3 aim = e != null && e.isAlive() ? e.getBoundingBox().getCenter() : new Vec3(h.x, h.y, h.z);
            Vec3 dir = aim.subtract(from);
            // A target sitting on the core would give no direction, so +x is used.
            if (dir.lengthSqr() < 1e-4) dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            Vec3 to = aim.add(dir.scale(12.0));            // overshoot past the target
            Vec3 home = boss.home();
            double lim = 74.0;
            Vec3 flat = new Vec3(to.x - home.x, 0, to.z - home.z);
            // Example: an end 90 blocks from home is pulled back along the same bearing to 74
            // blocks, keeping its height.
            if (flat.length() > lim) {
                flat = flat.normalize().scale(lim);
                to = new Vec3(home.x + flat.x, to.y, home.z + flat.z);
            }
            // p[6] is both the hit radius and the least height of the end above the floor.
            double low = floorY() + h.p[6];
            to = new Vec3(to.x, Math.max(low, to.y), to.z);
            // The path is capped at 72 blocks from the core, keeping its direction.
            if (from.distanceTo(to) > 72.0) to = from.add(to.subtract(from).normalize().scale(72.0));
            h.param(0, from.x).param(1, from.y).param(2, from.z).at(to);
            // The rush moves about 1.6 blocks per tick for at least 4 ticks. Example: a 40-block
            // path takes 25 ticks, and a 5-block one takes ceil(3.125) = 4.
            h.param(5, Math.max(4.0, Math.ceil(from.distanceTo(to) / 1.6)));
            // locked is set directly instead of through lock, so a charge marks no one as judged.
            h.locked = true;
            dirty = true;
            boss.playThrone(ModSoundsThrone.BEAM_LOCK, from.x, from.y, from.z, 5f, 0.5f);
        }
        if (age == rush)
            boss.playThrone(ModSoundsThrone.CRESCENT_HIGH, h.p[0], h.p[1], h.p[2], 8f, 0.6f);
        // The hit window runs from the rush tick through one tick past its end.
        if (age < rush || age > rush + h.p[5] + 1f) return;

        Vec3 a = PanoptesHazard.chargeCore(h, age - 1);
        Vec3 b = PanoptesHazard.chargeCore(h, age);
        double r = h.p[6];
        // The box spans the core's positions at the last tick and this one, so a fast rush cannot
        // step over a player between ticks.
        AABB swept = new AABB(a, b).inflate(r);
        for (ServerPlayer p : fighters) {
            // Beat 0 is never changed here, so each player is hit at most once per charge.
            if (p.getBoundingBox().intersects(swept) && firstHit(h, 0, p)) {
                strike(h, p, PanoptesEntity.HEAVY, PanoptesDamage.CHARGE);
                Vec3 push = p.position().subtract(b);
                push = new Vec3(push.x, 0, push.z);
                if (push.lengthSqr() > 1e-4) {
                    push = push.normalize().scale(1.2);
                    // The push throws the player 1.2 horizontally away from the core and 0.45 up;
                    // hurtMarked makes the server send the new velocity to the client.
                    p.push(push.x, 0.45, push.z);
                    p.hurtMarked = true;
                }
            }
        }
        // The impact effects play once, on the tick the rush reaches its end.
        if (age == (int) (rush + h.p[5])) {
            Vec3 end = new Vec3(h.x, h.y, h.z);
            boss.playThrone(ModSoundsThrone.FACE_SLAM, end.x, end.y, end.z, 6f, 0.9f);
            level.sendParticles(ParticleTypes.EXPLOSION, end.x, end.y, end.z, 3, 1.5, 1.0, 1.5, 0);
            boss.shake(end.x, end.z, 24.0, 0.6f);
        }
    }

    /** A slab hovers over the target, locks, then crushes down and sends out a ring. */
    private void tickSlab(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters, long now) {
        int lockAt = (int) h.p[1];
        int strikeAt = (int) h.p[2];
        if (age == 0) {
            Entity e = h.target >= 0 ? level.getEntity(h.target) : null;
            if (e != null && e.isAlive()) {
                // On its first tick the slab is put over the target, at least 14 above the floor
                // and 9 above their feet.
                h.at(e.getX(), Math.max(floorY() + 14.0, e.getY() + 9.0), e.getZ());
                dirty = true;
            }
            boss.playThrone(ModSoundsThrone.FOLD, h.x, h.y, h.z, 5f, 0.7f);
        }
        if (age < lockAt) {
            // Before the lock it follows at 0.5 blocks per tick, clamped to a square of half-side
            // 76 around home.
            follow(h, level, 0.5, false);
            Vec3 home = boss.home();
            double lim = 76.0;
            h.x = (float) Mth.clamp(h.x, home.x - lim, home.x + lim);
            h.z = (float) Mth.clamp(h.z, home.z - lim, home.z + lim);
            if (h.target >= 0 && level.getEntity(h.target) != null) {
                double want = Math.max(floorY() + 14.0, level.getEntity(h.target).getY() + 9.0);
                // The height eases by at most 0.6 per tick. Example: a slab 6 blocks below its
                // wanted height needs 10 ticks to reach it.
                h.y += (float) Mth.clamp(want - h.y, -0.6, 0.6);
            }
            return;
        }
        if (age == lockAt) {
            // Fighters are marked as judged until four ticks after the slam.
            lock(h, level, fighters, strikeAt - lockAt + 4);
            boss.playThrone(ModSoundsThrone.GRID_CHARGE, h.x, h.y, h.z, 4f, 0.6f);
        }
        if (age == strikeAt) {
            double half = h.p[0];
            // The ground is looked up below the slab; the last argument is the lower of one block
            // under the slab and the arena floor.
            double ground = PanoptesGround.stand(level, h.x, h.y, h.z, 96, Math.min(h.y - 1.0, floorY()));
            List<UUID> crushed = new ArrayList<>();
            for (ServerPlayer p : fighters) {
                // Crushed means inside the slab's square, widened by 0.3 for the body, with feet
                // under the slab's underside plus 0.6 and above two blocks below the ground.
                if (Math.abs(p.getX() - h.x) <= half + 0.3 && Math.abs(p.getZ() - h.z) <= half + 0.3
                        && p.getY() < h.y + 0.6 && p.getY() > ground - 2.0) {
                    strike(h, p, PanoptesEntity.JUDGEMENT, PanoptesDamage.FACE);
                    crushed.add(p.getUUID());
                }
            }
            boss.playThrone(ModSoundsThrone.FACE_SLAM, h.x, ground, h.z, 6f, 1f);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, h.x, ground, h.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, h.x, ground + 0.2, h.z, 120, half, 0.2, half, 0.15);
            boss.shake(h.x, h.z, 24.0, 0.8f);
            // The shockwave starts already grown to the slab's edge and spares those crushed.
            int edge = (int) Math.ceil(half / 0.8);
            PanoptesHazard ring = add(4, now - edge, 24 + edge);
            ring.scale = h.scale;
            // Beat 0 matches the beat tickRing passes to firstHit, so the prefilled struck set is
            // not cleared and the crushed players are spared by the ring.
            ring.beat = 0;
            ring.struck.addAll(crushed);
            ring.at(h.x, ground, h.z).param(0, 0.8).param(1, 0.9).param(2, 1.0).param(3, 18.0).param(4, 0.0);
        }
    }

    /** An expanding ring; p[5] selects a vertical band around the ring instead of a ground test. */
    private void tickRing(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // The radius grows p[0] blocks per tick; once it passes p[3] the ring stops striking.
        double r = age * h.p[0];
        if (age == 0) {
            boss.playThrone(h.p[7] > 0f ? ModSoundsThrone.PULSE : ModSoundsThrone.CRESCENT_LOW, h.x, h.y, h.z, 5f, 1.2f);
            boss.shake(h.x, h.z, h.p[3], 0.25f);
        }
        if (r > h.p[3]) return;
        // The cause comes from p[7] first, then from p[6].
        String cause = h.p[7] > 0f ? PanoptesDamage.NAME : h.p[6] > 0.5f ? PanoptesDamage.ECLIPSE : PanoptesDamage.SHOCKWAVE;
        for (ServerPlayer p : fighters) {
            double dx = p.getX() - h.x, dz = p.getZ() - h.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            boolean inBand;
            // With p[5] set, only players whose box overlaps a band p[2] tall centred on the
            // ring's height are hit; otherwise players less than p[2] above the ground under them
            // are hit.
            if (h.p[5] > 0.5f) {
                double half = h.p[2] * 0.5;
                inBand = p.getBoundingBox().minY < h.y + half && p.getBoundingBox().maxY > h.y - half;
            } else {
                inBand = aboveGround(level, p) < h.p[2];
            }
            // Example: at r = 8 with p[1] = 0.9, players between 6.8 and 9.2 blocks from the
            // centre are hit, once per ring.
            if (Math.abs(d - r) <= h.p[1] + 0.3 && inBand && firstHit(h, 0, p))
                strike(h, p, damage(h, PanoptesEntity.MEDIUM), cause);
        }
    }

    private void tickSlice(PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // A warning plays 12 ticks before each beat. Example: with p[4] = 30 and p[5] = 20 it
        // plays at ages 18, 38, 58 and so on.
        if (age >= h.p[4] - 12f && (age - h.p[4] + 12f) % h.p[5] == 0f) {
            Vec3 c = PanoptesHazard.sliceCentre(h, age);
            boss.playThrone(ModSoundsThrone.FOLD, c.x, c.y, c.z, 4f, 1.6f);
        }
        if (!PanoptesHazard.sliceSolid(h, age)) return;
        // Each period of p[5] ticks from p[4] is a new beat, so a player can be cut once per beat.
        int beat = (int) ((age - h.p[4]) / h.p[5]);
        Vec3 c = PanoptesHazard.sliceCentre(h, age);
        double s = h.p[3];
        // The cutting volume is a cube of half-size p[3] around the slice's current centre.
        AABB box = new AABB(c.x - s, c.y - s, c.z - s, c.x + s, c.y + s, c.z + s);
        for (ServerPlayer p : fighters)
            if (p.getBoundingBox().intersects(box) && firstHit(h, beat, p)) strike(h, p, PanoptesEntity.HEAVY, PanoptesDamage.SLICE);
    }

    /** Beams from several sources converge on a point that tracks the target until it locks. */
    private void tickBeams(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // p[0] is the lock tick, p[1] the fire tick and p[2] the firing length; p[3] is the radius
        // around the meeting point, and p[5..7] the place the charge and lock sounds play.
        int lockAt = (int) h.p[0];
        int fireAt = (int) h.p[1];
        int fireTicks = (int) h.p[2];
        if (age == 0)
            boss.playThrone(ModSoundsThrone.OCULUS_CHARGE, h.p[5], h.p[6], h.p[7], 6f, 0.8f);
        if (age < lockAt) {
            if (h.target >= 0) {
                Entity e = level.getEntity(h.target);
                // Until the lock, the meeting point rides one block above the target's feet.
                if (e != null && e.isAlive()) h.at(e.position().add(0, 1, 0));
            }
            return;
        }
        if (age == lockAt) {
            // The judging mark lasts through the firing and two ticks beyond.
            lock(h, level, fighters, fireAt - lockAt + fireTicks + 2);
            boss.playThrone(ModSoundsThrone.BEAM_LOCK, h.p[5], h.p[6], h.p[7], 6f, 1f);
        }
        if (age == fireAt)
            boss.playThrone(ModSoundsThrone.BEAM_FIRE, h.x, h.y, h.z, 5f, 1f);
        if (age < fireAt || age >= fireAt + fireTicks) return;

        Vec3 point = new Vec3(h.x, h.y, h.z);
        Vec3[] sources = PanoptesHazard.beamSources(h);
        for (ServerPlayer p : fighters) {
            AABB box = p.getBoundingBox().inflate(0.45);
            // A player is hit within p[3] of the meeting point, or when any beam from a source to
            // that point crosses their box inflated by 0.45.
            boolean hit = p.getBoundingBox().getCenter().distanceTo(point) <= h.p[3];
            for (int i = 0; i < sources.length && !hit; i++) hit = box.clip(sources[i], point).isPresent();
            // Beat 0 is fixed, so each player takes at most one beam strike per hazard.
            if (hit && firstHit(h, 0, p)) strike(h, p, PanoptesEntity.JUDGEMENT, PanoptesDamage.BEAMS);
        }
    }

    /** A falling shard, or a star when p[2] is set, that bursts at its impact tick. */
    private void tickShard(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // p[0] is the burst radius, p[1] the impact tick, and p[3..5] where the launch sound
        // plays.
        boolean star = h.p[2] > 0.5f;
        if (age == 0)
            boss.playThrone(star ? ModSoundsThrone.STAR_LAUNCH : ModSoundsThrone.MOON, h.p[3], h.p[4], h.p[5], 8f,
                    star ? 0.6f : 1.6f);
        // The warning plays 14 ticks before impact, or on the first tick if the impact is sooner.
        if (age == Math.max(0, (int) h.p[1] - 14))
            boss.playThrone(star ? ModSoundsThrone.SUN : ModSoundsThrone.CRESCENT_LOW, h.x, h.y, h.z, 3f,
                    star ? 1.6f : 1.9f);
        if (age != (int) h.p[1]) return;

        double r = h.p[0];
        Vec3 at = new Vec3(h.x, h.y, h.z);
        for (ServerPlayer p : fighters) {
            AABB bb = p.getBoundingBox();
            // The nearest point of the player's box to the impact is used, so this is a
            // sphere-against-box test. Example: feet 2 blocks straight below the impact, with r =
            // 2.5, is a hit.
            double dx = Mth.clamp(at.x, bb.minX, bb.maxX) - at.x;
            double dy = Mth.clamp(at.y, bb.minY, bb.maxY) - at.y;
            double dz = Mth.clamp(at.z, bb.minZ, bb.maxZ) - at.z;
            if (dx * dx + dy * dy + dz * dz <= r * r)
                strike(h, p, star ? PanoptesEntity.HEAVY : PanoptesEntity.MEDIUM, star ? PanoptesDamage.STAR : PanoptesDamage.SHARD);
        }
        boss.playThrone(ModSoundsThrone.FACE_SLAM, at.x, at.y, at.z, 4f, star ? 1.4f : 1.8f);
        level.sendParticles(star ? ParticleTypes.FLASH : ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(star ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH, at.x, at.y + 0.5, at.z, 40,
                r * 0.4, 0.5, r * 0.4, 0.12);
    }

    /**
     * A beam from the sun at (p[0], p[1], p[2]) whose aim starts beside a fighter and drifts onto
     * them. It burns blocks along its path and rests for a while after each hit.
     */
    private void tickSunbeam(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters, long now) {
        // p[4] is the tick firing starts, p[5] the tick it stops, and p[3] the beam radius.
        int fire = (int) h.p[4];
        int end = (int) h.p[5];
        Vec3 sun = new Vec3(h.p[0], h.p[1], h.p[2]);
        if (age == 0)
            boss.playThrone(ModSoundsThrone.SUN, sun.x, floorY() + 30.0, sun.z, 12f, 0.8f);
        if (age == Math.max(0, fire - 24))
            boss.playThrone(ModSoundsThrone.OCULUS_CHARGE, boss.home().x, floorY() + 20.0, boss.home().z, 10f, 0.5f);

        Entity e = h.target >= 0 ? level.getEntity(h.target) : null;
        // The target must be alive and still a fighter; otherwise a random fighter is picked and
        // stored, so the choice sticks on later ticks.
        ServerPlayer target = e instanceof ServerPlayer sp && sp.isAlive() && fighters.contains(sp) ? sp : null;
        if (target == null && !fighters.isEmpty()) {
            target = fighters.get(level.random.nextInt(fighters.size()));
            h.target = target.getId();
        }
        // The beam is unlocked only while firing, so it is the only time it asks for the moving
        // re-sync.
        h.locked = age < fire || age >= end;
        if (age >= fire && age < end) {
            // The aim is normally set by the pre-fire branch below; this covers firing with no aim
            // yet, falling back on the hazard's position.
            if (h.aim == null) h.aim = target != null ? beside(level, target) : new Vec3(h.x, h.y, h.z);
            if (age == fire)
                boss.playThrone(ModSoundsThrone.BEAM_FIRE, h.aim.x, h.aim.y, h.aim.z, 8f, 0.5f);
            // While resting after a hit, the aim stops drifting but the beam still burns.
            if (target != null && now >= h.restUntil) {
                // Grounded players are aimed at by their feet, airborne ones by their centre.
                Vec3 want = !flies(target) && !(aboveGround(level, target) > 3.0) ? target.position()
                        : target.getBoundingBox().getCenter();
                Vec3 d = want.subtract(h.aim);
                double len = d.length();
                // Example: at 0.17 blocks per tick, an aim starting six blocks beside a still
                // target reaches them in about 36 ticks.
                double speed = h.scale < 1f ? 0.13 : 0.17;
                if (len > 1e-3) h.aim = h.aim.add(d.scale(Math.min(speed, len) / len));
            }
            Vec3 dir = h.aim.subtract(sun);
            // The ray runs 48 blocks past the aim, so it goes on into the ground when the aim is
            // above it.
            double reach = dir.length() + 48.0;
            if (reach < 1.0) return;
            dir = dir.normalize();
            Vec3 far = sun.add(dir.scale(reach));
            // The ray starts at the top of the arena when the sun is above it.
            Vec3 from = sun;
            double top = floorY() + 96.0 + 8.0;
            // When the sun is above the arena's top and the beam points down, the ray is moved to
            // start where it crosses that top height.
            if (sun.y > top && dir.y < -1e-3) from = sun.add(dir.scale((top - sun.y) / dir.y));
            // A tick is skipped while either end of the ray lies in an unloaded chunk.
            if (!level.hasChunkAt(BlockPos.containing(from)) || !level.hasChunkAt(BlockPos.containing(h.aim))) return;

            // Clips against block collision shapes only; fluids do not stop the beam.
            BlockHitResult axis = SableCompat.clip(level,
                    new ClipContext(from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                            CollisionContext.empty()));
            Vec3 stop = axis.getType() == HitResult.Type.MISS ? far : axis.getLocation();
            // The hazard's position follows the beam's impact point and is moved only when it
            // shifts by more than 0.01.
            if (stop.distanceToSqr(h.x, h.y, h.z) > 1e-4) h.at(stop);
            double length = stop.distanceTo(sun);
            double r = h.p[3];
            // keepBelow half a block above the aim spares the ground the target stands on.
            // Example: with the aim at 64, a block at y 63 (top 64) is kept and only set alight,
            // while one at y 64 (top 65) is heated.
            burn(level, h, from, dir, far, r, h.aim.y + 0.5, now);
            if (age % 6 == 0) {
                level.sendParticles(ParticleTypes.FLAME, stop.x, stop.y + 0.2, stop.z, 6, r * 0.4, 0.2, r * 0.4, 0.02);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, stop.x, stop.y + 0.4, stop.z, 2, r * 0.3, 0.2, r * 0.3,
                        0.01);
            }
            if (age % 20 == 0)
                boss.playThrone(ModSoundsThrone.SUN_BURN, stop.x, stop.y, stop.z, 3f, 0.7f);
            if (now < h.restUntil) return;
            for (ServerPlayer p : fighters) {
                Vec3 c = p.getBoundingBox().getCenter();
                // t is the player's centre projected on the beam axis; only projections from the
                // sun to 0.6 past the impact count.
                double t = c.subtract(sun).dot(dir);
                if (t < 0.0 || t > length + 0.6) continue;
                Vec3 onAxis = sun.add(dir.scale(t));
                // A hit needs the centre within the beam radius plus 0.45 of the axis.
                if (onAxis.distanceToSqr(c) <= (r + 0.45) * (r + 0.45)) {
                    strike(h, p, PanoptesEntity.HEAVY, PanoptesDamage.SUNBEAM);
                    // The player is set burning for at least 100 ticks, without shortening a
                    // longer fire.
                    p.setRemainingFireTicks(Math.max(p.getRemainingFireTicks(), 100));
                    // The rest is checked only before the loop, so every player caught on the same
                    // tick is struck before the 30-tick rest begins.
                    h.restUntil = now + 30L;
                    boss.playThrone(ModSoundsThrone.SUN_BURN, c.x, c.y, c.z, 2f, 1f);
                }
            }
            return;
        }
        if (age < fire && target != null) {
            // Before firing, the aim is recomputed beside the target each tick; two ticks before
            // fire the hazard snaps to it and syncs, so clients see where the beam will start.
            h.aim = beside(level, target);
            if (age == fire - 2) {
                h.at(h.aim);
                dirty = true;
            }
        }
    }

    /** A point six blocks beside the target, on the ground unless they are airborne. */
    private Vec3 beside(ServerLevel level, ServerPlayer target) {
        // The target's id spreads different players to different angles, and tickCount × 0.01
        // slowly turns the point, a full circle in about 628 ticks.
        double a = (target.getId() * 2.399 + target.tickCount * 0.01) % (2 * Math.PI);
        double x = target.getX() + Math.sin(a) * 6.0;
        double z = target.getZ() + Math.cos(a) * 6.0;
        if (!flies(target) && !(aboveGround(level, target) > 3.0)) {
            // For a grounded target the point is dropped onto the ground found near their height.
            double y = PanoptesGround.stand(level, x, target.getY() + 3.0, z, 12, target.getY());
            return new Vec3(x, y, z);
        }
        return new Vec3(x, target.getBoundingBox().getCenter().y, z);
    }

    /**
     * Heats the blocks the beam's centre and eight offset rays hit, cracking and finally
     * breaking them. Blocks at or below {@code keepBelow} are not broken; the centre ray
     * sets fire on them instead.
     */
    private void burn(ServerLevel level, PanoptesHazard h, Vec3 sun, Vec3 dir, Vec3 far, double r, double keepBelow,
            long now) {
        // Blocks are only heated, broken or set alight when the level's mob griefing check allows
        // it for the boss.
        boolean griefing = EventHooks.canEntityGrief(level, boss);
        // One Burn per sunbeam, created on first use and removed by tick or clear.
        Burn hot = burns.computeIfAbsent(h.id, k -> new Burn(h.id));
        // side and up are unit vectors square to the beam; a vertical beam has no cross product
        // with up, so +x is used instead.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // Collected in a set so a block hit by several rays heats only once per tick.
        Set<Long> touched = new HashSet<>();
        // k = -1 is the centre ray; k = 0 to 7 are eight rays 45 degrees apart on a circle of 0.75
        // × r around it.
        for (int k = -1; k < 8; k++) {
            Vec3 off = k < 0 ? Vec3.ZERO
                    : side.scale(Math.cos(k * Math.PI / 4.0) * r * 0.75)
                            .add(up.scale(Math.sin(k * Math.PI / 4.0) * r * 0.75));
            BlockHitResult hit = SableCompat.clip(level,
                    new ClipContext(sun.add(off), far.add(off), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                            CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) continue;
            BlockPos pos = hit.getBlockPos();
            if (!level.hasChunkAt(pos)) continue;
            if (pos.getY() + 1.0 <= keepBelow) {
                // Only the centre ray sets fire on the kept ground, on the block above the hit,
                // every tenth game tick.
                if (griefing && k < 0 && now % 10 == 0) ignite(level, pos.above());
            } else {
                touched.add(pos.asLong());
            }
        }
        for (Long l : touched) {
            long key = l;
            BlockPos pos = BlockPos.of(key);
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            // Blocks that cannot be broken (negative hardness), blocks with a block entity, and
            // air are never heated.
            if (!griefing || hardness < 0f || state.hasBlockEntity() || state.isAir()) continue;
            // Example: hardness 4 needs 6 + 2 × 8 = 22 heat, which is 22 ticks of being touched.
            float need = 6f + (float) Math.sqrt(hardness) * 8f;
            // Heat rises by one for each tick the block is touched and stays between ticks.
            float heat = hot.heat.merge(key, 1f, Float::sum);
            // Maps heat onto crack stages 0 to 9. Example: 11 of 22 heat shows stage 5.
            int stage = Mth.clamp((int) (heat / need * 10f), 0, 9);
            level.destroyBlockProgress(hot.crack(key), pos, stage);
            // Smoke puffs on each fifth heat unit.
            if (heat % 5f == 0f)
                level.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2,
                        0.3, 0.3, 0.3, 0.01);
            if (heat >= need) {
                // The overlay and heat are dropped before the block goes, so no crack is left on
                // the empty spot.
                hot.forget(level, key);
                // The second argument false breaks the block without drops.
                level.destroyBlock(pos, false);
                level.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8,
                        0.3, 0.3, 0.3, 0.03);
                // One broken block in three, on average, leaves fire if the spot can hold it.
                if (level.random.nextInt(3) == 0) ignite(level, pos);
            }
        }
    }

    private static void ignite(ServerLevel level, BlockPos pos) {
        // Fire is placed only into air where a fire block can stand on the block below.
        if (level.getBlockState(pos).isAir() && BaseFireBlock.canBePlacedAt(level, pos, Direction.UP))
            level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
    }

    /** The heat and crack-progress ids of the blocks one sunbeam is burning. */
    private static final class Burn {

        /**
         * Heat per block, keyed by BlockPos.asLong.
         */
        final Map<Long, Float> heat = new HashMap<>();
        /**
         * The crack-progress id handed out for each block being burned.
         */
        final Map<Long, Integer> cracks = new HashMap<>();
        final int base;
        int next;

        Burn(int hazardId) {
            // Each hazard gets its own range of 4096 crack ids.
            base = 94437376 + (hazardId & 0x3FF) * 0x1000;
        }

        int crack(long key) {
            // Ids are negated and stay fixed for a block until it is forgotten; the counter wraps
            // after 4096 blocks within one hazard's range.
            return cracks.computeIfAbsent(key, k -> -(base + (next++ & 0xFFF)));
        }

        void forget(ServerLevel level, long key) {
            Integer id = cracks.remove(key);
            // Stage -1 removes the crack overlay for that id.
            if (id != null) level.destroyBlockProgress(id, BlockPos.of(key), -1);
            heat.remove(key);
        }

        void cool(ServerLevel level) {
            // Every crack overlay is removed and all heat forgotten, so a later Burn for the same
            // id starts cold.
            for (Map.Entry<Long, Integer> e : cracks.entrySet()) {
                level.destroyBlockProgress(e.getValue(), BlockPos.of(e.getKey()), -1);
            }
            cracks.clear();
            heat.clear();
        }
    }

    private void tickMoon(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // Mode 0 is the tide that pulls and crushes, mode 1 pulls flyers down, mode 3 only plays
        // the eclipse sound; other modes do nothing after the first tick.
        int mode = (int) h.p[0];
        if (age == 0)
            boss.playThrone(mode == 3 ? ModSoundsThrone.ECLIPSE : ModSoundsThrone.MOON,
                    h.x, h.y + 20f, h.z, 8f, 1f);

        if (mode == 1) {
            // Pulls flying players down.
            if (age < 30 || age >= h.duration - 10 || age % 2 != 0) return;
            for (ServerPlayer p : fighters)
                if (flies(p) && aboveGround(level, p) > 2.0)
                    PacketDistributor.sendToPlayer(p, new PanoptesPullPayload(0f, -0.055f, 0f));
            return;
        }
        if (mode != 0) return;

        int crushAt = (int) h.p[3];
        // The tide pull runs on even ages from 40 until the crush.
        if (age >= 40 && age < crushAt && age % 2 == 0)
            for (ServerPlayer p : fighters) {
                Vec3 to = new Vec3(h.x - p.getX(), 0, h.z - p.getZ());
                double len = to.length();
                // Players within 0.6 of the centre or more than 80 away are not pulled.
                if (len < 0.6 || len > 80) continue;
                // Each pulse is 0.085 towards the centre on the ground and 0.045 in the air.
                Vec3 pull = to.scale((p.onGround() ? 0.085 : 0.045) / len);
                // Airborne players are also drawn towards the tide's height.
                double down = p.onGround() ? 0 : Mth.clamp((h.y + 1.0 - p.getY()) * 0.004, -0.06, 0.06);
                PacketDistributor.sendToPlayer(p,
                        new PanoptesPullPayload((float) pull.x, (float) down, (float) pull.z));
            }

        // The warning plays 30 ticks before the crush.
        if (age == crushAt - 30)
            boss.playThrone(ModSoundsThrone.CRESCENT_LOW, h.x, h.y, h.z, 8f, 0.5f);
        if (age == crushAt) {
            double r = h.p[2];
            for (ServerPlayer p : fighters) {
                double dx = p.getX() - h.x, dz = p.getZ() - h.z;
                // The crush hits a column of radius p[2], from 3 below the tide's height to 160
                // above.
                if (dx * dx + dz * dz <= r * r && p.getY() > h.y - 3 && p.getY() < h.y + 160)
                    strike(h, p, PanoptesEntity.LETHAL, PanoptesDamage.TIDE);
            }
            boss.playThrone(ModSoundsThrone.FACE_SLAM, h.x, h.y, h.z, 8f, 0.6f);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, h.x, h.y, h.z, 3, r * 0.5, 0.5, r * 0.5, 0);
            boss.shake(h.x, h.z, 48.0, 1f);
        }
    }

    private void tickCrescent(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // p[1] is the warning length, p[2] the sweep length, and p[3] the type: 0 low, 1 high, 2
        // breach. p[4] is the arm's reach and p[5..6] the breach opening's bottom and top.
        int warn = (int) h.p[1];
        int sweep = (int) h.p[2];
        boolean high = h.p[3] > 0.5f;
        // A breach crescent takes its opening's height from a fighter when it starts.
        if (age == 0 && h.p[3] > 1.5f) {
            // Example: a fighter standing at y 64 gives a bottom of 63, 62 or 61 and a top 7
            // higher.
            h.param(5, breachHeight(level, fighters, h.p[5])).param(6, h.p[5] + 7.0);
            dirty = true;
        }
        if (age == 0) {
            // The first sound plays 60 percent out along the arm's starting angle p[0].
            double a = h.p[0], far = h.p[4];
            boss.playThrone(high ? ModSoundsThrone.CRESCENT_HIGH : ModSoundsThrone.CRESCENT_LOW,
                    h.x + Math.sin(a) * far * 0.6, h.y + 2, h.z - Math.cos(a) * far * 0.6, 8f, 1f);
        }
        if (age == warn)
            boss.playThrone(high ? ModSoundsThrone.CRESCENT_HIGH : ModSoundsThrone.CRESCENT_LOW, h.x, h.y + 2, h.z, 6f, 1.3f);

        // Strikes happen only after the warning, for sweep ticks.
        if (age <= warn || age > warn + sweep) return;

        double prev = PanoptesHazard.crescentAngle(h, age - 1);
        double cur = PanoptesHazard.crescentAngle(h, age);
        String cause = h.p[7] > 0f ? PanoptesDamage.NAME : PanoptesDamage.CRESCENT;
        for (ServerPlayer p : fighters) {
            double dx = p.getX() - h.x, dz = p.getZ() - h.z;
            // Players beyond the arm's reach p[4] are skipped.
            if (dx * dx + dz * dz > h.p[4] * h.p[4]) continue;
            double above = aboveGround(level, p);
            // Only players the arm swept past this tick.
            double phi = Math.atan2(dx, -dz) + 0.25 * Math.sqrt(dx * dx + dz * dz) / h.p[4];
            // Example: with prev 1.0 and cur 1.1, a player at phi 1.05 gives rel 0.05, within 0.1
            // + 0.06, and is hit.
            double rel = Mth.positiveModulo(phi - prev, 2 * Math.PI);
            if (rel > cur - prev + 0.06) continue;
            // A player's scale counts as at least 1 for the high-arm heights.
            float scale = Math.max(1f, p.getScale());
            // Breach: struck unless the body (or, if it does not fit, the eyes) is in the opening.
            // High: struck unless ducking low. Low: struck unless off the ground.
            boolean struck;
            if (h.p[3] > 1.5f) {
                AABB bb = p.getBoundingBox();
                // A body short enough to fit the opening must be wholly inside it; a taller one
                // only needs its eyes inside.
                struck = bb.getYsize() <= h.p[6] - h.p[5]
                        ? !(bb.minY >= h.p[5] && bb.maxY <= h.p[6])
                        : !(p.getEyeY() >= h.p[5] && p.getEyeY() <= h.p[6]);
            } else if (high) {
                double top = p.getBoundingBox().maxY - (p.getY() - above);
                // top is the head's height above the ground; only heads above 1.62 times the scale
                // are hit, and only below 6 times the scale.
                struck = top > 1.62 * scale && above < 6.0 * scale;
            } else {
                // The low arm misses anyone at least 0.9 above the ground.
                struck = above < 0.9;
            }
            if (struck && firstHit(h, 0, p)) strike(h, p, damage(h, PanoptesEntity.HEAVY), cause);
        }
    }

    /** A height just under a random grounded fighter's feet, or any fighter's if none is
     * grounded; the written height if there are no fighters. */
    private double breachHeight(ServerLevel level, List<ServerPlayer> fighters, double written) {
        List<ServerPlayer> walkers = new ArrayList<>();
        for (ServerPlayer p : fighters) if (!flies(p) && aboveGround(level, p) < 3.0) walkers.add(p);
        List<ServerPlayer> from = walkers.isEmpty() ? fighters : walkers;
        if (from.isEmpty()) return written;
        ServerPlayer p = from.get(level.random.nextInt(from.size()));
        // nextInt(3) gives 0 to 2, so the height is 1, 2 or 3 blocks under the feet.
        return p.getY() - 1.0 - level.random.nextInt(3);
    }

    /** A gaze that follows its target (or wanders) over the ground, locks, then strikes a column. */
    private void tickGaze(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // p[0] is the column radius, p[1] the lock tick and p[2] the strike tick; p[3..5] are
        // where the opening sound plays.
        int lockAt = (int) h.p[1];
        int strikeAt = (int) h.p[2];
        if (age == 0) {
            Entity e = h.target >= 0 ? level.getEntity(h.target) : null;
            if (e != null && e.isAlive()) {
                h.at(e.position());
                dirty = true;
            }
            boss.playThrone(ModSoundsThrone.OCULUS_OPEN, h.p[3], h.p[4], h.p[5], 10f, 0.8f);
        }
        if (age < lockAt) {
            if (h.target < 0) {
                // With no target, the gaze wanders by at most 0.25 per axis per tick, phased by
                // its id so gazes drift apart, then drops onto the ground below.
                h.x += (float) (Math.sin(age * 0.05 + h.id) * 0.25);
                h.z += (float) (Math.cos(age * 0.037 + h.id) * 0.25);
                int top = PanoptesGround.top(level, h.x, h.y + 4.0, h.z, 24);
                if (top != Integer.MIN_VALUE) h.y = top + 1.02f;
            } else {
                // With a target, it follows at 0.3 blocks per tick along the ground.
                follow(h, level, 0.3, true);
            }
            return;
        }
        if (age == lockAt) {
            // The judging mark lasts until four ticks after the strike.
            lock(h, level, fighters, strikeAt - lockAt + 4);
            boss.playThrone(ModSoundsThrone.OCULUS_CHARGE, h.x, h.y, h.z, 5f, 0.7f);
        }
        if (age == strikeAt) {
            double r = h.p[0];
            for (ServerPlayer p : fighters) {
                double dx = p.getX() - h.x, dz = p.getZ() - h.z;
                // The column reaches from 2 below the gaze's height to 160 above.
                if (dx * dx + dz * dz <= r * r && p.getY() > h.y - 2 && p.getY() < h.y + 160)
                    strike(h, p, PanoptesEntity.JUDGEMENT, PanoptesDamage.GAZE);
            }
            boss.playThrone(ModSoundsThrone.BEAM_FIRE, h.x, h.y, h.z, 6f, 0.6f);
            boss.shake(h.x, h.z, 30.0, 0.6f);
        }
    }

    private void tickRewrite(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // p[0] is the box's half-size, p[1] the first active tick and p[2] how many ticks it stays
        // active.
        int at = (int) h.p[1];
        int lasts = (int) h.p[2];
        if (age == 0)
            boss.playThrone(ModSoundsThrone.GLITCH, h.x, h.y, h.z, 3f, 1.4f);
        if (age == at) {
            boss.playThrone(ModSoundsThrone.LOCK_BREAK, h.x, h.y, h.z, 4f, 0.6f);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, h.x, h.y, h.z, 80,
                    h.p[0] * 0.5, h.p[0] * 0.5, h.p[0] * 0.5, 0.05);
        }
        // Outside the active window nothing is struck.
        if (age < at || age >= at + lasts) return;
        double half = h.p[0];
        AABB box = new AABB(h.x - half, h.y - half, h.z - half,
                h.x + half, h.y + half, h.z + half);
        for (ServerPlayer p : fighters)
            if (p.getBoundingBox().intersects(box) && firstHit(h, 0, p)) strike(h, p, PanoptesEntity.HEAVY, PanoptesDamage.REWRITE);
    }

    /** The unfolding: from p[3] on, a player is hit if its centre, top or bottom is struck. */
    private void tickFold(PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        if (age == 0)
            boss.playThrone(ModSoundsThrone.VERTEX_SYNC, h.x, h.y, h.z, 6f, 0.5f);
        if (age == (int) h.p[3])
            boss.playThrone(ModSoundsThrone.FOLD, h.x, h.y, h.z, 8f, 1f);
        if (age < h.p[3]) return;

        String cause = h.p[7] > 0f ? PanoptesDamage.NAME : PanoptesDamage.FOLD;
        for (ServerPlayer p : fighters) {
            AABB bb = p.getBoundingBox();
            // Three points are tested: the centre, 0.2 under the top and 0.2 over the bottom, so a
            // player can be hit at the head, the middle or the feet.
            boolean hit = PanoptesHazard.unfoldStrikes(h, age, bb.getCenter())
                    || PanoptesHazard.unfoldStrikes(h, age, new Vec3(p.getX(), bb.maxY - 0.2, p.getZ()))
                    || PanoptesHazard.unfoldStrikes(h, age, new Vec3(p.getX(), bb.minY + 0.2, p.getZ()));
            // Beat 0 is fixed, so each player is hit at most once per fold.
            if (hit && firstHit(h, 0, p)) strike(h, p, damage(h, PanoptesEntity.HEAVY), cause);
        }
    }

    /** Spawns the archetype in p[2] at p[1], facing the boss's home. */
    private void tickSummon(ServerLevel level, PanoptesHazard h, int age) {
        // The spawn happens once, on the tick p[1].
        if (age != (int) h.p[1]) return;
        ArchetypeKind[] kinds = ArchetypeKind.values();
        // An out-of-range p[2] is clamped to the first or last archetype.
        ArchetypeKind kind = kinds[Mth.clamp((int) h.p[2], 0, kinds.length - 1)];
        Vec3 home = boss.home();
        // The yaw is the standard facing from the spawn point towards home.
        float yaw = (float) Math.toDegrees(Math.atan2(-(home.x - h.x), home.z - h.z));
        Archetypes.spawn(level, kind, new Vec3(h.x, h.y, h.z), yaw, boss);
    }

    private void tickEyeBeam(ServerLevel level, PanoptesHazard h, int age, List<ServerPlayer> fighters) {
        // m0 carries the eye's entity id; the beam ends as soon as that entity is no longer an
        // open oculus.
        if (!(level.getEntity((int) h.m0) instanceof PanoptesOculusEntity eye) || !eye.open()) {
            h.dead = true;                 // the eye is gone or closed: the beam goes with it
            dirty = true;
            return;
        }
        int lockAt = (int) h.p[0];
        int fireAt = (int) h.p[1];
        int fireTicks = (int) h.p[2];
        // The origin follows the eye and is stored in p[4..6].
        Vec3 from = eye.centre();
        // p[4..6] are overwritten with the eye's position each tick and reach clients with the
        // next sync.
        h.p[4] = (float) from.x;
        h.p[5] = (float) from.y;
        h.p[6] = (float) from.z;
        Vec3 point = new Vec3(h.x, h.y, h.z);
        if (age < lockAt) {
            // The aim moves towards the target at a capped speed.
            Entity at = h.target >= 0 ? level.getEntity(h.target) : null;
            if (at != null && at.isAlive()) {
                Vec3 aim = at.getBoundingBox().getCenter();
                Vec3 d = aim.subtract(point);
                double len = d.length();
                if (len > 1e-3) {
                    // Example: a target 3 blocks from the aim is closed at 0.7 per tick, reaching
                    // it in 5 ticks.
                    Vec3 step = d.scale(Math.min(0.7, len) / len);
                    h.x += (float) step.x;
                    h.y += (float) step.y;
                    h.z += (float) step.z;
                }
            }
            // The eye turns to the aim each tick until the lock.
            eye.lookAt(new Vec3(h.x, h.y, h.z));
            return;
        }
        if (age == lockAt)
            lock(h, level, fighters, fireAt - lockAt + fireTicks + 2);
        if (age == fireAt)
            boss.playThrone(ModSoundsThrone.BEAM_FIRE, from.x, from.y, from.z, 4f, 1.3f);
        if (age < fireAt || age >= fireAt + fireTicks) return;

        Vec3 dir = point.subtract(from);
        // An aim sitting on the eye gives no direction, so that tick is skipped.
        if (dir.lengthSqr() < 1e-6) return;
        // The beam runs EYE_BEAM_REACH past the aim point.
        Vec3 end = from.add(dir.normalize().scale(dir.length() + PanoptesHazard.EYE_BEAM_REACH));
        for (ServerPlayer p : fighters) {
            // The player's box is inflated by p[3], the beam's radius; beat 0 allows one hit per
            // beam.
            AABB box = p.getBoundingBox().inflate(h.p[3]);
            if ((box.contains(from) || box.clip(from, end).isPresent()) && firstHit(h, 0, p))
                strike(h, p, PanoptesEntity.HEAVY, PanoptesDamage.EYE);
        }
    }

}
