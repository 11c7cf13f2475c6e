package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothFeet;
import com.welnorex.divinity.entity.behemoth.BehemothPose;
import com.welnorex.divinity.entity.behemoth.BehemothSkeleton;
import com.welnorex.divinity.entity.behemoth.BehemothStomp;
import com.welnorex.divinity.entity.behemoth.BehemothTail;
import com.welnorex.divinity.registry.ModSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Behemoth's defensive reflexes while it fights: a tail swing at the
 * nearest player behind it, and a stomp with the leg closest to a player in
 * reach.  Each reflex rests for a while after it has been used.
 */
final class BehemothDefense {
    /** Fraction of max health a stomp takes. */
    static final float STOMP_DAMAGE = 0.5F;

    /** Fraction of max health the stomp's shockwave takes. */
    static final float SHOCK_DAMAGE = 0.12F;

    /** Fraction of max health a tail hit takes. */
    static final float TAIL_DAMAGE = 0.35F;

    /** How hard the tail flings a player. */
    private static final double TAIL_PUSH = 3.4;

    /** How hard a crushed player is driven clear of the foot. */
    private static final double CRUSH_PUSH = 2.2;

    /** Ticks between tail swings (10 seconds). */
    private static final int TAIL_REST = 200;

    /** Ticks between stomps. */
    private static final int STOMP_REST = 140;

    /** Ticks a fight must run before the first tail swing or stomp. */
    private static final int FIRST = 60;

    /**
     * Marks "no swing" in tailStart. All checks compare against it directly.
     */
    static final long NONE = Long.MIN_VALUE;

    private final BehemothEntity behemoth;
    private final BehemothFight fight;

    /** Whether the reflexes are active; the opening delay is applied when this turns on. */
    private boolean fighting;

    // --- The tail --------------------------------------------------------

    /** When the current swing began, or NONE. */
    long tailStart = NONE;

    /** The target's entity id, re-aimed at while the swing charges, or -1. */
    int tailVictim = -1;

    /**
     * Earliest tick at which a new swing may start.
     */
    private long nextTail;

    /** Players the club has already struck this swing. */
    private final Set<UUID> lashed = new HashSet<>();

    /** Whether last frame's club position is known, for the sweep since. */
    private boolean clubKnown;

    /**
     * World position of the club at the last strike(), valid only while clubKnown.
     */
    private double clubX;
    private double clubY;
    private double clubZ;

    // --- The stomp -------------------------------------------------------

    /** The leg mid-stomp, or -1. */
    private int stompLeg = -1;

    /**
     * The foot's start tick when this stomp was set. strike() compares it to tell this stomp from
     * a later one.
     */
    private long stompStart;

    private long nextStomp;

    /** Players this stomp has struck. */
    private final Set<UUID> crushed = new HashSet<>();

    /** The sole's y at the last strike (NaN = fresh), to catch the slam between frames. */
    private double soleWas = Double.NaN;

    /**
     * Scratch buffers shared by the helpers. Each call overwrites them, so read results before the
     * next helper call.
     */
    private final float[] point = new float[3];
    private final double[] at = new double[3];

    BehemothDefense(BehemothEntity behemoth, BehemothFight fight) {
        this.behemoth = behemoth;
        this.fight = fight;
    }

    /**
     * Time the tail and the stomp. Only runs while the fight's mood allows it and
     * the body is not down; otherwise a running swing ends.
     */
    void think(ServerLevel server, BehemothPose pose, BehemothFeet feet) {
        long now = server.getGameTime();
        boolean may = fight.wounds.mood() == 2 && fight.down < 0.01F;
        if (!may) {
            // Ending a swing early still starts its TAIL_REST.
            if (tailStart != NONE) endTail(now);
            fighting = false;
            return;
        }
        if (!fighting) {
            fighting = true;
            // max keeps a rest that outlasts the opening delay. A nextTail of now + 150 stays,
            // while a past nextTail becomes now + 60.
            nextTail = Math.max(nextTail, now + FIRST);
            nextStomp = Math.max(nextStomp, now + FIRST);
        }

        if (tailStart != NONE) {
            double age = now - tailStart;
            if (BehemothTail.over(age)) {
                endTail(now);
            } else if (age < 10.0 && tailVictim >= 0
                    && server.getEntity(tailVictim) instanceof Player victim && victim.isAlive()) {
                aimTail(pose, victim);
            }
        } else if (now >= nextTail) {
            Player behind = behindIt(server, pose);
            if (behind != null) startTail(server, pose, behind, now);
        }

        // No new stomp while one is running, during STOMP_REST, or while feet.inAir reports true.
        if (stompLeg < 0 && now >= nextStomp && !feet.inAir(now)) {
            Player nearest = null;
            int leg = -1;
            double best = Double.MAX_VALUE;
            double s = behemoth.scale();
            for (ServerPlayer p : server.players()) {
                if (!targetable(p)) continue;
                for (int l = 0; l < 4; l++) {
                    BehemothFeet.Foot f = feet.feet[l];
                    // Worked at scale 0.1: the band reaches 26 blocks above the foot's target
                    // height, and the reach below is 21 blocks.
                    double high = p.getY() - f.toY;

                    // Only players within the stomp's height band above the foot's ground.
                    if (high > BehemothStomp.LOW * s || high < -4.0) continue;
                    soleOf(f.toX, f.toZ, at);
                    // Distance is measured to the sole, which lies ahead of the foot's target, not
                    // to the target itself.
                    double d = flat(p.getX() - at[0], p.getZ() - at[2]);

                    // Pick the closest player and leg within reach.
                    if (d < BehemothStomp.NEAR * s && d < best) {
                        best = d;
                        nearest = p;
                        leg = l;
                    }
                }
            }
            // The result of stomp is not kept. A refused stomp leaves stompLeg at -1 and nextStomp
            // unchanged, so the check runs again on the next think.
            if (nearest != null) stomp(server, feet, leg, nearest, now);
        }
    }

    private boolean targetable(Player p) {
        return p.isAlive() && !p.isSpectator() && p.level() == behemoth.level();
    }

    /** The nearest targetable player behind it, or null. */
    @Nullable
    private Player behindIt(ServerLevel server, BehemothPose pose) {
        Player chosen = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : server.players()) {
            if (!targetable(p)) continue;
            creature(p.position().add(0, p.getBbHeight() * 0.5, 0), point);
            if (!BehemothTail.behind(pose, point[0], point[1], point[2])) continue;
            double d = p.distanceToSqr(behemoth);
            if (d < best) {
                best = d;
                chosen = p;
            }
        }
        return chosen;
    }

    private void startTail(ServerLevel server, BehemothPose pose, Player victim, long now) {
        tailStart = now;
        tailVictim = victim.getId();
        // A new swing may strike everyone again. Setting clubKnown false keeps the first frame
        // from sweeping out of an old position.
        lashed.clear();
        clubKnown = false;
        aimTail(pose, victim);
        fight.dirty = true;
    }

    /** Aim the tail at the victim's middle, and pick the side it swings from. */
    private void aimTail(BehemothPose pose, Player victim) {
        creature(victim.position().add(0, victim.getBbHeight() * 0.5, 0), point);
        tailX = point[0];
        tailY = point[1];
        tailZ = point[2];
        float rootX = pose.matrices[BehemothSkeleton.TAIL[0]][3];
        // A target exactly at the root's x counts as side 1.
        tailSide = tailX >= rootX ? 1.0F : -1.0F;
    }

    /** Aim, in the creature's frame, and the side the swing comes from. */
    float tailX;

    float tailY;
    float tailZ;
    float tailSide = 1.0F;

    private void endTail(long now) {
        tailStart = NONE;
        tailVictim = -1;
        clubKnown = false;
        // The rest counts from the end of the swing, not its start.
        nextTail = now + TAIL_REST;
        fight.dirty = true;
    }

    /** Set the foot to come down on the victim, within the leg's reach from its home spot. */
    private boolean stomp(ServerLevel server, BehemothFeet feet, int leg, Player victim, long now) {
        double s = behemoth.scale();
        double rad = Math.toRadians(behemoth.getYRot());
        // Unit facing vector for the yaw as Minecraft uses it: forward is (-sin, cos).
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);

        // The foot's target sits behind the victim along the facing line, so the
        // sole, which lies ahead of the foot, lands on the victim.
        double tx = victim.getX() - fx * BehemothStomp.SOLE_AHEAD * s;
        double tz = victim.getZ() - fz * BehemothStomp.SOLE_AHEAD * s;
        // home fills at[0] and at[1] as x and z. soleOf, by contrast, writes z to at[2].
        feet.home(leg, behemoth.getX(), behemoth.getZ(), behemoth.getYRot(), s, at);
        double dx = tx - at[0];
        double dz = tz - at[1];
        double d = flat(dx, dz);
        double reach = BehemothStomp.REACH * s;
        // Clamped onto the reach circle along the same direction. Worked at scale 1: a target 200
        // blocks away is pulled in to 150. The check d > reach also keeps d from being zero in the
        // division.
        if (d > reach) {
            tx = at[0] + dx / d * reach;
            tz = at[1] + dz / d * reach;
        }

        double ground = behemoth.groundUnder(server, tx, tz);
        if (Double.isNaN(ground)) ground = feet.feet[leg].toY; // no ground found: keep the foot's current height

        // A refused stomp changes none of the state below.
        if (!feet.stomp(leg, now, tx, ground, tz)) return false;
        stompLeg = leg;
        stompStart = now;
        crushed.clear();
        // NaN so the first frame of this stomp records a height instead of crushing from a stale
        // one.
        soleWas = Double.NaN;
        fight.dirty = true;
        return true;
    }

    /**
     * Per-frame interaction: the tail's club sweep and the stomping sole, both
     * taken from the pose being shown.
     */
    void strike(ServerLevel server, BehemothPose pose, BehemothFeet feet) {
        long now = server.getGameTime();
        double s = behemoth.scale();

        if (tailStart != NONE) {
            // Sweep the club from last frame's position to this frame's.
            BehemothTail.club(pose, point);
            Vec3 club = world(point[0], point[1], point[2]);
            double age = now - tailStart;
            // The first frame of a swing only records the club, since a sweep needs two positions.
            if (BehemothTail.striking(age) && clubKnown) {
                Vec3 from = new Vec3(clubX, clubY, clubZ);
                for (ServerPlayer p : server.players()) {
                    if (!targetable(p) || lashed.contains(p.getUUID())) continue;
                    Vec3 middle = p.position().add(0, p.getBbHeight() * 0.5, 0);

                    // The club's radius plus half the player's width, tested against the
                    // whole segment so a body passed between frames is still met.
                    double reach = BehemothTail.CLUB_RADIUS * s + p.getBbWidth() * 0.5;
                    if (distanceToSegment(middle, from, club) <= reach + 0.5) {
                        lashed.add(p.getUUID());
                        Vec3 way = club.subtract(from);
                        // Fallbacks: a club that barely moved pushes the player away from it, and
                        // a player at the club's point goes straight up.
                        way = way.lengthSqr() < 1e-6 ? middle.subtract(club) : way;
                        way = way.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : way.normalize();
                        hurt(p, TAIL_DAMAGE, BehemothBlowDamage.TAIL);
                        // Worked: a horizontal unit direction gives (3.4, 0.7, 0), length about
                        // 3.47, under push's cap of 5.
                        push(p, way.scale(TAIL_PUSH).add(0, 0.7, 0));
                        server.sendParticles(ParticleTypes.EXPLOSION,
                                middle.x, middle.y, middle.z, 3, 1.0, 1.0, 1.0, 0);
                        server.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                                middle.x, middle.y, middle.z, 12, 0.6, 0.6, 0.6, 0.3);
                        server.playSound(null, middle.x, middle.y, middle.z,
                                ModSounds.BEHEMOTH_GLANCE.get(), SoundSource.HOSTILE, 5, 0.5f);
                    }
                }
            }
            // Recorded every frame, including outside the striking window, so the first striking
            // frame sweeps from a real position.
            clubX = club.x;
            clubY = club.y;
            clubZ = club.z;
            clubKnown = true;
        }

        if (stompLeg >= 0) {
            BehemothFeet.Foot f = feet.feet[stompLeg];
            if (!f.stomp || f.start != stompStart) {
                stompLeg = -1; // the stomp is no longer the one started here
                return;
            }
            feet.at(stompLeg, now, s, at);
            double sole = at[1];
            // Crushes whatever lies between last frame's sole height and this one, so a fast drop
            // cannot pass over a player.
            if (BehemothStomp.slamming(now - f.start) && !Double.isNaN(soleWas)) {
                crush(server, f, sole, soleWas);
            }
            soleWas = sole;
        }
    }

    /** Landing: the shockwave, and the rest the beast keeps before it may stomp again. */
    void landed(ServerLevel server, BehemothFeet feet, int leg) {
        BehemothFeet.Foot f = feet.feet[leg];
        if (leg != stompLeg || !f.stomp) return; // a routine step
        long now = server.getGameTime();
        double s = behemoth.scale();

        // Crush whoever is between the sole's last height and the ground.
        crush(server, f, f.toY, Double.isNaN(soleWas) ? f.toY + BehemothStomp.LIFT * s : soleWas);

        // The shockwave hurts everyone near the ground around the sole who was not crushed.
        soleOf(f.toX, f.toZ, at);
        double sx = at[0], sz = at[2];
        for (ServerPlayer p : server.players()) {
            if (!targetable(p) || crushed.contains(p.getUUID())) continue;

            // Height above the ground the foot landed on, not above the sole.
            double high = p.getY() - f.toY;
            // Worked at scale 1: the shock reaches 40 blocks above and 4 below the foot's ground,
            // and 300 blocks out from the sole.
            if (high > BehemothStomp.SHOCK_HIGH * s || high < -4.0) continue;
            if (flat(p.getX() - sx, p.getZ() - sz) <= BehemothStomp.SHOCK * s) hurt(p, SHOCK_DAMAGE, BehemothBlowDamage.SHOCK);
        }
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                sx, f.toY + 2.0, sz, 4, 12.0 * s, 1.0, 12.0 * s, 0);
        stompLeg = -1;
        soleWas = Double.NaN;
        // The stomp rest counts from landing.
        nextStomp = now + STOMP_REST;
        fight.dirty = true;
    }

    /** Everyone under the foot between {@code bottom} and {@code top} takes the stomp once and is driven off. */
    private void crush(ServerLevel server, BehemothFeet.Foot f, double bottom, double top) {
        double s = behemoth.scale();

        soleOf(f.toX, f.toZ, at);
        double sx = at[0], sz = at[2];
        double footprint = BehemothStomp.CRUSH * s;
        for (ServerPlayer p : server.players()) {
            if (!targetable(p) || crushed.contains(p.getUUID())) continue;
            double d = flat(p.getX() - sx, p.getZ() - sz);

            // Footprint plus half the player's width. At scale 1 and width 0.6 this is 44.3
            // blocks.
            if (d > footprint + p.getBbWidth() * 0.5) continue;
            // Vertical overlap of the player's box with bottom to top, with one block of slack on
            // each side.
            if (p.getY() > top + 1.0) continue;
            if (p.getY() + p.getBbHeight() < bottom - 1.0) continue;
            crushed.add(p.getUUID());
            hurt(p, STOMP_DAMAGE, BehemothBlowDamage.STOMP);

            // Driven radially off the sole, with a small lift.
            double ox = p.getX() - sx, oz = p.getZ() - sz;
            double ol = flat(ox, oz);
            // A player right at the sole's centre is pushed along +x.
            Vec3 out = ol < 0.001 ? new Vec3(1, 0, 0) : new Vec3(ox / ol, 0, oz / ol);
            push(p, out.scale(CRUSH_PUSH).add(0, 0.4, 0));
            server.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    p.getX(), p.getY() + 1.0, p.getZ(), 16, 0.6, 0.6, 0.6, 0.3);
        }
    }

    /** The sole's world x and z for a foot at (x, z): ahead of it along the facing. */
    private void soleOf(double x, double z, double[] out) {
        double rad = Math.toRadians(behemoth.getYRot());
        double ahead = BehemothStomp.SOLE_AHEAD * behemoth.scale();
        out[0] = x - Math.sin(rad) * ahead;
        out[2] = z + Math.cos(rad) * ahead;
    }

    /** Damage as a fraction of max health, ignoring the invulnerability window; creative and spectators are spared. */
    private void hurt(Player p, float part, String cause) {
        if (p.isCreative() || p.isSpectator()) return;

        // Cleared so a hit taken just before does not cancel this one through the invulnerability
        // window. Worked: STOMP_DAMAGE 0.5 on 20 max health is 10.
        p.invulnerableTime = 0;
        p.hurt(BehemothBlowDamage.of(behemoth, cause), p.getMaxHealth() * part);
    }

    /** Set the player's motion, capped in length, and clear fall distance. */
    private static void push(Player p, Vec3 v) {
        double l = v.length();
        // Worked: (6, 8, 0), length 10, becomes (3, 4, 0).
        if (l > 5.0) v = v.scale(5.0 / l);
        p.setDeltaMovement(v);
        p.hurtMarked = true; // send the new motion to the client
        // Fall distance built up before the push does not add to the landing.
        p.resetFallDistance();
    }

    /** Players the current stomp has struck. */
    Set<UUID> crushed() {
        // The live set, not a copy.
        return crushed;
    }

    /** The body moved: the next club and sole positions do not form a sweep. */
    void moved() {
        clubKnown = false;
        soleWas = Double.NaN;
    }

    /** Fell: the tail swing and any stomp end here. */
    void fallen(BehemothFeet feet) {
        reset();

        // Clears the foot's stomp flag so the feet do not carry the stomp on.
        if (stompLeg >= 0) feet.feet[stompLeg].stomp = false;
        stompLeg = -1;
        soleWas = Double.NaN;
    }

    /**
     * Leaves nextTail and the stomp alone. The opening delay comes back through fighting being
     * false.
     */
    void reset() {
        tailStart = NONE;
        tailVictim = -1;
        clubKnown = false;
        fighting = false; // the opening delay applies again
    }

    /** The tail's state for the pose: its age (-1 when idle), aim and side. */
    void poseTail(BehemothPose pose, long now) {
        pose.tailAge = tailStart == NONE ? -1 : (float) (now - tailStart);
        pose.tailTarget[0] = tailX;
        pose.tailTarget[1] = tailY;
        pose.tailTarget[2] = tailZ;
        pose.tailSide = tailSide;
    }

    /**
     * Converts a world point to the creature's frame: offset from the body, turned by minus the
     * yaw, then divided by the scale. world() is its inverse. Worked at yaw 0 and scale 2: a point
     * 10 blocks away in x gives 5.
     */
    private void creature(Vec3 p, float[] out) {
        double s = behemoth.scale();
        double a = -Math.toRadians(behemoth.getYRot());
        double ca = Math.cos(a), sa = Math.sin(a);
        double dx = p.x - behemoth.getX();
        double dz = p.z - behemoth.getZ();
        out[0] = (float) ((dx * ca - dz * sa) / s);
        out[1] = (float) ((p.y - behemoth.getY()) / s);
        out[2] = (float) ((dx * sa + dz * ca) / s);
    }

    private Vec3 world(double x, double y, double z) {
        double s = behemoth.scale();
        double a = -Math.toRadians(behemoth.getYRot());
        double ca = Math.cos(a), sa = Math.sin(a);
        return new Vec3(
                behemoth.getX() + (x * ca + z * sa) * s,
                behemoth.getY() + y * s,
                behemoth.getZ() + (-x * sa + z * ca) * s);
    }

    /**
     * Distance from {@code p} to the segment from {@code a} to {@code b} — the
     * club's sweep since last frame, not just its end.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double ll = ab.lengthSqr();
        // t is the projection clamped to [0, 1], so the nearest point stays on the segment. A
        // near-zero segment uses its start.
        double t = ll < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / ll));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /**
     * Horizontal distance only; y is ignored.
     */
    private static double flat(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }
}
