package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothBox;
import com.welnorex.divinity.entity.behemoth.BehemothFall;
import com.welnorex.divinity.entity.behemoth.BehemothPose;
import com.welnorex.divinity.entity.behemoth.BehemothWeakPoints;
import com.welnorex.divinity.entity.behemoth.BehemothWounds;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The server-side state of a behemoth fight: the wounds, the posture they
 * drive, who is hostile, and the per-player weak point proxies that take hits.
 */
public final class BehemothFight {

    /** Minimum ticks between two counted wounds from one player on one point; see {@link #admit}. */
    public static final int HIT_THROTTLE = 3;

    public static final float CAP_PER_HIT = 1_500_000f;

    /** How far from a player's eye a proxy may be kept. */
    private static final double PROXY_RANGE = 256.0;

    /** Inflation of a proxy's bounding box around its anchor point. */
    private static final double MARGIN = 8.0;

    /** Length of the look ray used to anchor a proxy on a hitbox. */
    private static final double RAY = 48.0;

    /** Horizontal range within which a player still counts as the foe. */
    private static final double FOE_RANGE = 3_000.0;

    private final BehemothEntity behemoth;

    final BehemothWounds wounds = new BehemothWounds();

    /** Scratch result for {@link BehemothWounds#wound}, reused for every blow. */
    private final BehemothWounds.Blow blow = new BehemothWounds.Blow();

    /** Live proxies per player, indexed by hitbox. */
    private final Map<UUID, BehemothWeakPointEntity[]> proxies = new HashMap<>();

    /** Player -> point -> last tick a wound from them counted. */
    private final Map<UUID, long[]> counted = new HashMap<>();

    /** Player -> last tick a glance or sealed blow was answered, to throttle the effects. */
    private final Map<UUID, Long> glanced = new HashMap<>();

    /** Players who wounded the beast -> last tick they counted. */
    private final Map<UUID, Long> attackers = new HashMap<>();

    /** Other entities marked hostile -> tick of marking. */
    private final Map<UUID, Long> marked = new HashMap<>();

    /** Trident entity ids already struck -> tick until which they are ignored. */
    private final Map<Integer, Long> struckTridents = new HashMap<>();

    /**
     * Indexed by hitbox, not by point. BehemothWeakPoints.hitPoint maps a hitbox to its point.
     */
    private final BehemothBox[] boxes = new BehemothBox[BehemothWeakPoints.hitCount()];

    private final boolean[] open = new boolean[BehemothWeakPoints.hitCount()];

    /**
     * Scratch space for the eight corners of one hitbox, three coordinates each, in model space.
     */
    private final float[] corners = new float[8 * 3];

    /**
     * The same eight corners after rotation, scaling and translation into the world.
     */
    private final double[] world = new double[8 * 3];

    /**
     * Scratch output of anchor, reused for every player and hitbox.
     */
    private final double[] near = new double[3];

    /** Blow counts per point, for {@link #blowBytes}. */
    private final byte[] blows = new byte[11];

    /** The last player who wounded the beast; {@code null} until someone does. */
    @Nullable
    private UUID foe;

    /**
     * Starts at half of Long.MIN_VALUE so that now - staggerAt cannot overflow and reads as "long
     * ago" before any point is destroyed.
     */
    long staggerAt = Long.MIN_VALUE / 2;

    float staggerSide;

    /**
     * Kept in 0..1, and clamped to that range on load.
     */
    float crouch;

    float down;

    float rage;

    /**
     * After a load this is always 1 or -1.
     */
    float fallSide = 1.0f;

    /** Set whenever the fight state changes. */
    boolean dirty;

    final BehemothDefense defense;

    /** Per-scale addition to the range within which a player counts as near. */
    private static final double BODY_REACH = 650.0;

    BehemothFight(BehemothEntity behemoth) {
        this.behemoth = behemoth;
        for (int j = 0; j < boxes.length; j++) boxes[j] = new BehemothBox();
        // Created last, after the boxes exist, because the defense is handed this fight.
        defense = new BehemothDefense(behemoth, this);
    }

    public long tailStart() { return defense.tailStart; }

    /**
     * Returns a fresh array on each call.
     */
    public float[] tailTarget() { return new float[] {defense.tailX, defense.tailY, defense.tailZ}; }

    public int tailVictim() { return defense.tailVictim; }

    public float tailSide() { return defense.tailSide; }

    public BehemothWounds wounds() { return wounds; }

    /** Health per point as bytes: 0 when destroyed, else 1..255. */
    public byte[] healthBytes() {
        byte[] out = new byte[11];
        for (int k = 0; k < out.length; k++) {
            // Living points are clamped to at least 1, so 0 always means destroyed. Health 0.001
            // gives 1, not 0, and 0.5 gives 128. Values above 127 read back negative as signed
            // bytes, so readers mask with 0xFF.
            out[k] = (byte) (wounds.destroyed(k)
                    ? 0 : Mth.clamp(Math.round(wounds.health(k) * 255), 1, 255));
        }
        return out;
    }

    /** Regrowth per point as bytes, 0..255. */
    public byte[] growthBytes() {
        byte[] out = new byte[11];
        for (int k = 0; k < out.length; k++) {
            // Growth 0.5 gives round(127.5) = 128, and 1.0 gives 255, which reads back as -1
            // unless masked with 0xFF.
            out[k] = (byte) Mth.clamp(Math.round(wounds.growth(k) * 255), 0, 255);
        }
        return out;
    }

    public byte[] blowBytes() {
        // A copy, so callers cannot change the stored counts.
        return blows.clone();
    }

    public float crouch() { return crouch; }

    public float down() { return down; }

    public float rage() { return rage; }

    public long staggerAt() { return staggerAt; }

    public float staggerSide() { return staggerSide; }

    public float fallSide() { return fallSide; }

    public long fellAt() { return wounds.fellAt(); }

    void tick(ServerLevel server) {
        long now = server.getGameTime();
        // The proximity check runs once every 20 ticks.
        if (now % 20 == 0 && someoneNear(server)) wounds.near(now);
        // A true result means the beast rose, so hostility is refreshed before mood is read.
        if (wounds.tick(now)) rose(server, now);
        int mood = wounds.mood();
        float prev = down;
        crouch = BehemothWounds.follow(crouch, BehemothWounds.crouchFor(wounds.destroyedSacs()), BehemothWounds.CROUCH_RATE, BehemothWounds.CROUCH_RATE, 1.0);
        down = BehemothWounds.follow(down, BehemothWounds.downFor(mood), BehemothWounds.FALL_RATE, BehemothWounds.RISE_RATE, 1.0);
        rage = BehemothWounds.follow(rage, BehemothWounds.rageFor(mood), BehemothWounds.ROUSE_RATE, BehemothWounds.SOOTHE_RATE, 1.0);
        // The ground strike needs the previous down value, read before down moves, and only
        // happens while the beast is falling or lying (moods 3 and 4).
        if ((mood == 3 || mood == 4) && BehemothFall.struck(prev, down)) behemoth.struckTheGround();
        if (now % 20 == 0) {
            /* Hostility does not expire while the beast is down (moods 3 and 4). */
            if (mood != 3 && mood != 4) {
                // 2400 ticks is two minutes at 20 ticks per second without a new blow or mark.
                attackers.values().removeIf(t -> now - t > 2400);
                marked.values().removeIf(t -> now - t > 2400);
            }
            // Throttle records are dropped for players no longer in this level.
            counted.keySet().removeIf(id -> server.getPlayerByUUID(id) == null);
            // 200 ticks is well past the 8-tick glance throttle, so dropping older entries changes
            // nothing.
            glanced.values().removeIf(t -> now - t > 200);
            struckTridents.values().removeIf(t -> t < now);
        }
    }

    /**
     * Whom the beast goes for: the last striker, else the nearest who
     * attacked and still fights, else nobody.
     */
    @Nullable
    Player foe(ServerLevel server) {
        // The last striker is kept only while still valid. Otherwise the nearest valid attacker is
        // chosen by full 3D distance.
        Player chosen = valid(server, foe);
        if (chosen != null) return chosen;
        double best = Double.MAX_VALUE;
        for (UUID id : attackers.keySet()) {
            Player p = valid(server, id);
            if (p == null) continue;
            double d = p.distanceToSqr(behemoth);
            if (d < best) { best = d; chosen = p; }
        }
        return chosen;
    }

    /** Marks an entity hostile; behemoths and colossi are never marked. */
    public void markHostile(LivingEntity e, long now) {
        if (e instanceof BehemothEntity || e instanceof ColossusEntity) return;
        marked.put(e.getUUID(), now);
    }

    /** Whether {@code e} attacked the beast or was marked hostile. */
    public boolean hostile(LivingEntity e) {
        return attackers.containsKey(e.getUUID()) || marked.containsKey(e.getUUID());
    }

    /** Live hostile entities on the beast's layer: attackers first, then marked ones. */
    public List<LivingEntity> hostiles(ServerLevel server) {
        List<LivingEntity> out = new ArrayList<>();
        for (UUID id : attackers.keySet()) addHostile(server, id, out);
        // Marked entities that are also attackers are skipped, so each appears once.
        for (UUID id : marked.keySet()) if (!attackers.containsKey(id)) addHostile(server, id, out);
        out.removeIf(e -> !AbyssDimensions.sameLayer(server, behemoth.getY(), e.getY()));
        return out;
    }

    /** Adds the entity with this id if it is alive in this level and not a spectating or creative player. */
    private static void addHostile(ServerLevel server, UUID id, List<LivingEntity> out) {
        Entity e = server.getEntity(id);
        // Falls back to the player list when the entity lookup by id finds nothing.
        if (e == null) e = server.getPlayerByUUID(id);
        if (e instanceof LivingEntity living && living.isAlive() && !living.isRemoved() && living.level() == server
                && !(living instanceof Player p && (p.isSpectator() || p.isCreative()))) out.add(living);
    }

    /** The player with this id if alive, not spectating, on the beast's layer and within {@link #FOE_RANGE}. */
    @Nullable
    private Player valid(ServerLevel server, @Nullable UUID id) {
        if (id == null) return null;
        Player p = server.getPlayerByUUID(id);
        if (p == null || !p.isAlive() || p.isSpectator() || p.level() != server) return null;
        if (!AbyssDimensions.sameLayer(server, behemoth.getY(), p.getY())) return null;
        double dx = p.getX() - behemoth.getX();
        double dz = p.getZ() - behemoth.getZ();
        // Only horizontal distance counts here. Height is handled by the layer check.
        return dx * dx + dz * dz <= FOE_RANGE * FOE_RANGE ? p : null;
    }

    /**
     * Places the hitboxes of the open weak points in world space for this
     * pose, keeps the proxies in line with them and, every other tick,
     * catches projectiles passing through them.
     */
    void place(ServerLevel server, BehemothPose pose) {
        double s = behemoth.scale();
        double a = -Math.toRadians(behemoth.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        double ox = behemoth.getX();
        double oy = behemoth.getY();
        double oz = behemoth.getZ();
        // While the beast is down (mood 3) or dead, every hitbox is closed, and so every proxy is
        // discarded.
        boolean standing = wounds.mood() != 3 && !wounds.dead();
        for (int j = 0; j < boxes.length; j++) {
            int point = BehemothWeakPoints.hitPoint(j);
            open[j] = standing && !wounds.destroyed(point);
            // Closed boxes keep their last coordinates, so anything reading boxes must check
            // open[j] first.
            if (!open[j]) continue;
            BehemothWeakPoints.hitCorners(pose, j, corners);
            for (int c = 0; c < 8; c++) {
                double px = corners[c * 3], py = corners[c * 3 + 1], pz = corners[c * 3 + 2];
                // Rotates the model corner about the vertical axis by the negated yaw, scales it,
                // then moves it to the beast. At yaw 90 and scale 2, a corner at (px, pz) lands at
                // (ox - 2pz, oz + 2px).
                world[c * 3] = ox + (px * ca + pz * sa) * s;
                world[c * 3 + 1] = oy + py * s;
                world[c * 3 + 2] = oz + (-px * sa + pz * ca) * s;
            }
            boxes[j].set(world);
        }
        keepProxies(server);
        if (server.getGameTime() % 2 == 0) catchProjectiles(server);
    }

    /** Spawns, moves and discards each non-spectating player's proxies so they sit where that player looks at an open hitbox. */
    private void keepProxies(ServerLevel server) {
        List<UUID> present = new ArrayList<>();
        for (ServerPlayer player : server.players()) {
            if (player.isSpectator()) continue;
            UUID id = player.getUUID();
            present.add(id);
            BehemothWeakPointEntity[] mine = proxies.get(id);
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getViewVector(1.0f);
            for (int j = 0; j < boxes.length; j++) {
                BehemothWeakPointEntity proxy = mine == null ? null : mine[j];
                // A proxy removed elsewhere is forgotten here, so a new one can be spawned for the
                // same hitbox on this tick.
                if (proxy != null && proxy.isRemoved()) proxy = mine[j] = null;
                double ax = 0, ay = 0, az = 0;
                boolean wanted = false;
                if (open[j]) {
                    anchor(boxes[j], eye, look, near);
                    ax = near[0];
                    ay = near[1];
                    az = near[2];
                    double dx = ax - eye.x, dy = ay - eye.y, dz = az - eye.z;
                    // Proxies are only wanted within PROXY_RANGE of the eye and in a loaded chunk.
                    wanted = dx * dx + dy * dy + dz * dz <= PROXY_RANGE * PROXY_RANGE
                            && server.hasChunkAt(BlockPos.containing(ax, ay, az));
                }
                if (!wanted) {
                    if (proxy != null) {
                        proxy.discard();
                        mine[j] = null;
                    }
                } else if (proxy == null) {
                    proxy = ModEntities.BEHEMOTH_WEAK_POINT.get().create(server);
                    if (proxy != null) {
                        proxy.setup(behemoth, j, player);
                        // The proxy's box is a 16-block cube, MARGIN on each side of the anchor.
                        proxy.place(ax, ay, az, new AABB(ax, ay, az, ax, ay, az).inflate(MARGIN));
                        showLife(proxy, j);
                        // The proxy is only stored if the level accepted it. Otherwise nothing is
                        // kept and spawning is retried next tick.
                        if (server.addFreshEntity(proxy)) {
                            if (mine == null) {
                                mine = new BehemothWeakPointEntity[boxes.length];
                                proxies.put(id, mine);
                            }
                            mine[j] = proxy;
                        }
                    }
                } else {
                    proxy.place(ax, ay, az, new AABB(ax, ay, az, ax, ay, az).inflate(MARGIN));
                    showLife(proxy, j);
                }
            }
        }
        /* Players no longer present lose their proxies. */
        Iterator<Map.Entry<UUID, BehemothWeakPointEntity[]>> it = proxies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, BehemothWeakPointEntity[]> e = it.next();
            if (!present.contains(e.getKey())) {
                for (BehemothWeakPointEntity proxy : e.getValue()) {
                    if (proxy != null) proxy.discard();
                }
                it.remove();
            }
        }
    }

    /**
     * Where a proxy sits: on the look ray where it enters the box, at least
     * 1.5 blocks from the eye; the box's nearest point when the ray misses.
     */
    static void anchor(BehemothBox box, Vec3 eye, Vec3 look, double[] out) {
        // A NaN result means the look ray misses the box within RAY blocks.
        double t = box.ray(eye.x, eye.y, eye.z, look.x, look.y, look.z, RAY);
        if (!Double.isNaN(t)) {
            // Since RAY is 48, this floor is 1.5 blocks. An entry point 0.4 blocks from the eye is
            // pushed out to 1.5.
            t = Math.max(t, Math.min(1.5, RAY));
            out[0] = eye.x + look.x * t;
            out[1] = eye.y + look.y * t;
            out[2] = eye.z + look.z * t;
        } else {
            box.nearest(eye.x, eye.y, eye.z, out);
        }
    }

    private void showLife(BehemothWeakPointEntity proxy, int j) {
        int point = BehemothWeakPoints.hitPoint(j);
        proxy.showLife(wounds.health(point), wounds.life(point));
    }

    void discardProxies() {
        for (BehemothWeakPointEntity[] mine : proxies.values()) {
            for (BehemothWeakPointEntity proxy : mine) {
                if (proxy != null) proxy.discard();
            }
        }
        proxies.clear();
    }

    /** The player's own live proxy for hitbox {@code j}, else any other live one, else {@code null}. */
    @Nullable
    private BehemothWeakPointEntity proxyFor(int j, @Nullable UUID player) {
        BehemothWeakPointEntity any = null;
        for (Map.Entry<UUID, BehemothWeakPointEntity[]> e : proxies.entrySet()) {
            BehemothWeakPointEntity proxy = e.getValue()[j];
            if (proxy == null || proxy.isRemoved()) continue;
            // The player's own proxy wins at once. Otherwise the last other live proxy met in the
            // map is returned.
            if (e.getKey().equals(player)) return proxy;
            any = proxy;
        }
        return any;
    }

    /**
     * Hands player-owned arrows, tridents and divinium bolts inside an open
     * hitbox to a proxy as damage.
     */
    private void catchProjectiles(ServerLevel server) {
        long now = server.getGameTime();
        for (int j = 0; j < boxes.length; j++) {
            BehemothBox box = boxes[j];
            // With no live proxy for this hitbox there is nothing to pass damage to, so the box is
            // skipped.
            if (!open[j] || proxyFor(j, null) == null) continue;
            // The 1-block inflation matches the 1-block tolerance given to box.contains below.
            AABB around = new AABB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ).inflate(1);
            // Only moving arrows count: squared speed above 0.04 means more than 0.2 blocks per
            // tick, so arrows at rest inside a box are ignored.
            for (AbstractArrow arrow : server.getEntitiesOfClass(AbstractArrow.class, around,
                    p -> p.isAlive() && p.getOwner() instanceof Player && p.getDeltaMovement().lengthSqr() > 0.04
                            && box.contains(p.getX(), p.getY(), p.getZ(), 1))) {
                Player owner = (Player) arrow.getOwner();
                BehemothWeakPointEntity proxy = proxyFor(j, owner.getUUID());
                if (proxy == null) continue;
                // The projectile position is exposed on the proxy only for the duration of hurt,
                // then cleared.
                proxy.hitAt = arrow.position();
                if (arrow instanceof ThrownTrident) {
                    /* A trident strikes once, then is ignored for 100 ticks. */
                    if (struckTridents.containsKey(arrow.getId())) {
                        proxy.hitAt = null;
                        continue;
                    }
                    // Tridents are keyed by entity id. The entry lapses after 100 ticks, when tick
                    // clears it.
                    struckTridents.put(arrow.getId(), now + 100);
                    DamageSource source = server.damageSources().trident(arrow, owner);
                    float damage = 8;
                    if (arrow.getWeaponItem() != null)
                        damage = EnchantmentHelper.modifyDamage(server, arrow.getWeaponItem(), proxy, source, damage);
                    proxy.hurt(source, damage);
                    proxy.hitAt = null;
                    // Reverses and damps the trident's motion so it drops back out of the box
                    // instead of carrying on through.
                    arrow.setDeltaMovement(arrow.getDeltaMovement().multiply(-0.01, -0.1, -0.01));
                    continue;
                }
                DamageSource source = server.damageSources().arrow(arrow, owner);
                double base = arrow.getBaseDamage();
                if (arrow.getWeaponItem() != null) base = EnchantmentHelper.modifyDamage(server, arrow.getWeaponItem(), proxy, source, (float) base);
                // Damage is speed times base damage, rounded up. Speed 3 with base 2 gives 6. The
                // clamp keeps a huge product within int range.
                int damage = Mth.ceil(Mth.clamp(arrow.getDeltaMovement().length() * base, 0.0, Integer.MAX_VALUE));
                if (arrow.isCritArrow()) {
                    // A critical arrow adds a random 0..damage/2+1. Damage 6 gains 0 to 4. Summing
                    // in long keeps the total from passing Integer.MAX_VALUE.
                    damage = (int) Math.min((long) damage + server.random.nextInt(damage / 2 + 2), Integer.MAX_VALUE);
                }
                proxy.hurt(source, damage);
                proxy.hitAt = null;
                arrow.discard();
            }
            /* Bolts are checked along their last sweep, since they can pass through a box between ticks. */
            for (DiviniumBoltEntity bolt : server.getEntitiesOfClass(DiviniumBoltEntity.class, around.inflate(20),
                    p -> p.isAlive() && p.getOwner() instanceof Player)) {
                Vec3[] sweep = bolt.lastSweep();
                Vec3 in = enters(box, sweep[0], sweep[1]);
                if (in == null) continue;
                Player owner = (Player) bolt.getOwner();
                BehemothWeakPointEntity proxy = proxyFor(j, owner.getUUID());
                // The bolt deals damage only when strikeOnce accepts this proxy.
                if (proxy == null || !bolt.strikeOnce(proxy)) continue;
                proxy.hitAt = in;
                DamageSource source = bolt.damageSource(server);
                proxy.hurt(source, bolt.blowAgainst(server, proxy, source));
                proxy.hitAt = null;
            }
        }
    }

    /** The first point of the segment, sampled every 0.5 blocks, that lies in the box; {@code null} if none does. */
    @Nullable
    private static Vec3 enters(BehemothBox box, Vec3 from, Vec3 to) {
        double length = to.distanceTo(from);
        // Samples both ends and every half block between them. A 3.2-block sweep gives 7 steps and
        // 8 samples. A zero-length sweep still tests its point.
        int steps = Math.max(1, (int) Math.ceil(length / 0.5));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            if (box.contains(p.x, p.y, p.z, 1)) return p;
        }
        return null;
    }

    @Nullable
    static Player attacker(DamageSource source) {
        return PanoptesEntity.woundingAttacker(source);
    }

    /**
     * Whether a hit from this player on this proxy's point may wound: the
     * point must be intact and unsealed, the beast standing and alive, and
     * the hit throttled per player and per point.
     */
    boolean admit(ServerLevel server, BehemothWeakPointEntity proxy, Player attacker) {
        int point = proxy.point();
        if (wounds.destroyed(point) || wounds.mood() == 3
                || wounds.dead() || wounds.sealed(point)) return false;
        long now = server.getGameTime();
        long[] last = counted.computeIfAbsent(attacker.getUUID(), id -> {
            long[] fresh = new long[11];
            // Half of Long.MIN_VALUE keeps now - last[point] from overflowing, so a player's first
            // hit on any point always passes the throttle.
            Arrays.fill(fresh, Long.MIN_VALUE / 2);
            return fresh;
        });
        // With HIT_THROTTLE 3, a hit counted at tick 100 refuses hits at 101 and 102 and admits
        // one at 103. Refused hits do not move the stored tick.
        if (now - last[point] < HIT_THROTTLE) return false;
        last[point] = now;
        return true;
    }

    /** Wounds one point, records the attacker and plays the effects of the blow. */
    void wound(ServerLevel server, BehemothWeakPointEntity proxy, Player attacker, float amount) {
        int point = proxy.point();
        long now = server.getGameTime();
        // NaN and negative amounts become 0 and anything above CAP_PER_HIT is cut to it, so one
        // blow never exceeds 1,500,000.
        double wound = Math.max(0f, Math.min(Float.isNaN(amount) ? 0f : amount, CAP_PER_HIT));
        wounds.wound(point, wound, now, blow);
        wounds.near(now);
        // Only a blow that took health records the foe, counts the blow and plays effects. The
        // proximity refresh above happens even for a blow that took nothing.
        if (blow.taken <= 0) {
            return;
        }
        foe = attacker.getUUID();
        attackers.put(foe, now);
        blows[point]++;
        dirty = true;
        Vec3 at = proxy.struckAt();
        server.playSound(null, at.x, at.y, at.z, ModSounds.BEHEMOTH_WOUND.get(), SoundSource.HOSTILE,
                4.0f, 0.75f + server.random.nextFloat() * 0.3f);
        spill(server, point, at, 22);
        if (blow.destroyed) {
            staggerAt = now;
            staggerSide = BehemothWeakPoints.side(point);
            spill(server, point, at, 120);
            behemoth.pointDestroyed(server, point);
        }
        // The fall side follows which side of the beast the felling attacker stood on.
        if (blow.fell) fallSide = sideFor(BehemothFall.side(sideOf(attacker)));
        if (blow.woke || blow.fell) behemoth.roused(server, blow.fell);
    }

    /** Keeps the current fall side once the body is already partly down. */
    private float sideFor(float wanted) {
        // Once down passes 0.25 the body is committed, so a later fall keeps the side already
        // chosen.
        return down > 0.25f ? fallSide : wanted;
    }

    /** Lateral offset of {@code e} in the beast's frame; NaN without an entity. */
    private double sideOf(@Nullable Entity e) {
        if (e == null) return Double.NaN;
        double a = -Math.toRadians(behemoth.getYRot());
        // Positive and negative values are opposite sides of the beast's facing. Height is
        // ignored.
        return (e.getX() - behemoth.getX()) * Math.cos(a) - (e.getZ() - behemoth.getZ()) * Math.sin(a);
    }

    /** The beast rose again: every hostile record is refreshed to now. */
    private void rose(ServerLevel server, long now) {
        // Restarts the 2400-tick expiry for everyone, so hostility outlives the time spent down.
        attackers.replaceAll((id, t) -> now);
        marked.replaceAll((id, t) -> now);
        dirty = true;
        behemoth.rose(server);
    }

    /** A player's hit that did not wound: throttled sound and particles at the struck point. */
    void glance(ServerLevel server, BehemothWeakPointEntity proxy, DamageSource source) {
        if (!(source.getEntity() instanceof Player player)) return;
        long now = server.getGameTime();
        Long last = glanced.get(player.getUUID());
        // The 8-tick throttle is shared with sealedBlow through the glanced map, so one player
        // gets at most one answer per 8 ticks from either.
        if (last != null && now - last < 8) return;
        glanced.put(player.getUUID(), now);
        Vec3 at = proxy.struckAt();
        server.playSound(null, at.x, at.y, at.z, ModSounds.BEHEMOTH_GLANCE.get(), SoundSource.HOSTILE,
                3.0f, 0.8f + server.random.nextFloat() * 0.3f);
        server.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 6, 0.6, 0.6, 0.6, 0.02);
        server.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.4, 0.4, 0.4, 0.3);
    }

    boolean sealed(int point) {
        return wounds.sealed(point);
    }

    /** A player's hit on a sealed point: counted as a blow, answered with throttled sound and particles. */
    void sealedBlow(ServerLevel server, BehemothWeakPointEntity proxy, DamageSource source) {
        Player player = attacker(source);
        // Accepts a wounding attacker found through the source, else a player who is the direct
        // source entity.
        if (player == null && !(source.getEntity() instanceof Player)) return;
        UUID who = (player != null ? player : (Player) source.getEntity()).getUUID();
        long now = server.getGameTime();
        Long last = glanced.get(who);
        if (last != null && now - last < 8) return;
        glanced.put(who, now);
        // A sealed blow counts toward blows but does not make the player an attacker or the foe.
        blows[proxy.point()]++;
        dirty = true;
        Vec3 at = proxy.struckAt();
        server.playSound(null, at.x, at.y, at.z, ModSounds.BEHEMOTH_GLANCE.get(), SoundSource.HOSTILE,
                3.5f, 0.55f + server.random.nextFloat() * 0.15f);
        server.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 26, 1.2, 0.8, 1.2, 0.05);
        server.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 10, 0.8, 0.5, 0.8, 0.01);
    }

    /** Particles at a struck point, styled by the point's lineage; large counts spread wider and faster. */
    private static void spill(ServerLevel server, int point, Vec3 at, int count) {
        // Above 50 particles the spread and speed grow. Ordinary wounds use 22 particles and a
        // destroyed point uses 120.
        double r = count > 50 ? 4.0 : 1.4;
        double speed = count > 50 ? 0.25 : 0.1;
        switch (BehemothWeakPoints.lineage(point)) {
            case BREATH -> {
                server.sendParticles(ParticleTypes.SNEEZE, at.x, at.y, at.z, count, r, r, r, speed);
                server.sendParticles(ParticleTypes.ITEM_SLIME, at.x, at.y, at.z, count / 2, r, r, r, speed);
            }
            case LEGS -> {
                server.sendParticles(dust(0.85f, 0.08f, 0.06f), at.x, at.y, at.z, count, r, r, r, speed);
                server.sendParticles(ParticleTypes.DAMAGE_INDICATOR, at.x, at.y, at.z, count / 3, r, r, r, speed);
            }
            case VOID -> {
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, count * 2, r, r, r, speed * 2);
                server.sendParticles(ParticleTypes.PORTAL, at.x, at.y, at.z, count, r, r, r, speed * 4);
            }
            case BONES -> {
                server.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, count / 3, r, r, r, speed);
                server.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z, count, r, r, r, speed * 0.5);
                server.sendParticles(dust(0.9f, 0.25f, 0.05f), at.x, at.y, at.z, count, r, r, r, speed);
            }
            case FLESH -> {
                server.sendParticles(dust(0.72f, 0.78f, 0.18f), at.x, at.y, at.z, count, r, r, r, speed);
                server.sendParticles(ParticleTypes.ITEM_SLIME, at.x, at.y, at.z, count / 2, r, r, r, speed);
            }
            default -> {
            }
        }
    }

    private static ParticleOptions dust(float r, float g, float b) {
        return new DustParticleOptions(new Vector3f(r, g, b), 2.2f);
    }

    /** Revives the beast if the wounds allow it, clearing all hostility. Returns whether it revived. */
    boolean revive(ServerLevel server, long now) {
        if (!wounds.revive(now)) return false;
        foe = null;
        attackers.clear();
        marked.clear();
        defense.reset();
        dirty = true;
        behemoth.revived(server);
        return true;
    }

    /** Whether a non-spectating player is on the beast's layer within a horizontal range that grows with its scale. */
    private boolean someoneNear(ServerLevel server) {
        // At scale 1 the reach is 1150 blocks, and at scale 2 it is 1800.
        double reach = BehemothWounds.ALONE_RANGE + BODY_REACH * behemoth.scale();
        double range = reach * reach;
        for (ServerPlayer p : server.players()) {
            double dx = p.getX() - behemoth.getX();
            double dz = p.getZ() - behemoth.getZ();
            if (!p.isSpectator() && dx * dx + dz * dz <= range
                    && AbyssDimensions.sameLayer(server, p.getY(), behemoth.getY())) return true;
        }
        return false;
    }

    void save(CompoundTag tag, long now) {
        double[] state = wounds.save(now);
        long[] bits = new long[state.length];
        // Raw bits restore every double exactly, NaN included, which a float tag would not.
        for (int i = 0; i < state.length; i++) bits[i] = Double.doubleToRawLongBits(state[i]);
        tag.putLongArray("BehemothWounds", bits);
        tag.putFloat("BehemothCrouch", crouch);
        tag.putFloat("BehemothDown", down);
        tag.putFloat("BehemothFallSide", fallSide);
        // Long.MIN_VALUE means nobody has been near yet, and then neither field is written.
        if (wounds.lastNear() != Long.MIN_VALUE) {
            tag.putLong("BehemothLastNear", wounds.lastNear());
            tag.putInt("BehemothRegrownAlone", wounds.regrownAlone());
        }
    }

    /** Restores the fight; without saved wounds the beast is fully healed. */
    void load(CompoundTag tag, long now) {
        // Without saved wounds the other fields keep their current values.
        if (!tag.contains("BehemothWounds")) {
            wounds.heal();
            return;
        }
        long[] bits = tag.getLongArray("BehemothWounds");
        double[] state = new double[bits.length];
        for (int i = 0; i < bits.length; i++) state[i] = Double.longBitsToDouble(bits[i]);
        wounds.load(state, now);
        crouch = Mth.clamp(tag.getFloat("BehemothCrouch"), 0f, 1f);
        // The saved down value is only used while the beast is down. A dead beast lies fully down
        // and any other mood stands.
        down = wounds.mood() == 3
                ? (tag.contains("BehemothDown") ? Mth.clamp(tag.getFloat("BehemothDown"), 0f, 1f) : 1f)
                : wounds.dead() ? 1f : 0f;
        // Only the sign is kept. Any value that is not negative, including a missing tag read as
        // 0, becomes 1.
        fallSide = tag.getFloat("BehemothFallSide") < 0f ? -1f : 1f;
        if (tag.contains("BehemothLastNear")) {
            // A saved tick later than the current game time is clamped to now.
            wounds.lastNear(Math.min(now, tag.getLong("BehemothLastNear")), tag.getInt("BehemothRegrownAlone"));
        }
    }
}
