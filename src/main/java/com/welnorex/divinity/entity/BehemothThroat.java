package com.welnorex.divinity.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.entity.behemoth.BehemothHeart;
import com.welnorex.divinity.entity.behemoth.BehemothInside;
import com.welnorex.divinity.entity.behemoth.BehemothPose;
import com.welnorex.divinity.entity.behemoth.BehemothWounds;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import org.joml.Vector3f;

/**
 * The Behemoth's throat: it swallows players while open, holds the heart that can be torn out to kill
 * it, spits players back out, and rewards whoever tore the heart.
 */
final class BehemothThroat {

    /**
     * Blocks per tick along the spit direction; SPIT_UP is added to the vertical part after
     * normalising.
     */
    private static final double SPIT_SPEED = 3.2;
    /** Spit speed when spitting far, for the tearer. */
    private static final double SPIT_FAR = 4.6;
    private static final double SPIT_UP = 0.9;
    /** Ticks a spat-out player is spared fall damage. */
    private static final int SPAT_GRACE = 300;

    /** How far outside the throat's shell still counts as inside (creature units). */
    private static final float SLACK = 2.0F;

    /** How far past the plug a player must be to count as swallowed (creature units). */
    private static final float PAST_PLUG = 6.0F;

    private final BehemothEntity behemoth;
    private final BehemothFight fight;
    private final BehemothInside inside = new BehemothInside();

    /** Who is swallowed. */
    private final Set<UUID> in = new HashSet<>();

    /**
     * Each tearer's pull on the heart ([0]) and the tick their hold lasts until ([1]); the hold has to be
     * renewed by touching the heart.
     */
    private final Map<UUID, double[]> tearing = new HashMap<>();

    /** How open the throat is, and how hard it squeezes. */
    float throat;
    float squeeze;

    /** Strongest pull among the tearers. */
    float tear;

    /** How many stages of the heart have snapped. */
    int snapped;
    /**
     * The pull last reported through fight.dirty; smaller drifts are not reported.
     */
    private float toldTear;

    /** already spat out of this death, so it spits once not every tick.*/
    private boolean spatOut;

    /** When the heart was torn out; {@code Long.MIN_VALUE} while alive. It revives 72,000 ticks later. */
    long tornAt;
    /**
     * Start of the revival, read by pose while not torn.
     */
    private long revivedAt;
    @Nullable
    UUID tearer;

    /** Gems owed to players who couldn't take them at once. */
    private final List<UUID> owedGems = new ArrayList<>();
    private static final int OWED_AFTER = 30;

    static final int TEAR_EXPERIENCE = 50_000;

    /** Players recently spat out, spared fall damage until a tick. */
    private static final Map<UUID, Spared> SPAT = new ConcurrentHashMap<>();

    private record Spared(ResourceKey<Level> world, long until) {}

    @Nullable
    private BehemothHeartEntity heart;

    /**
     * Scratch buffers reused by toCreature, core, station and spit, so each call overwrites the
     * last result.
     */
    private final float[] point = new float[3];
    private final float[] way = new float[3];

    BehemothThroat(BehemothEntity behemoth, BehemothFight fight) {
        this.behemoth = behemoth;
        this.fight = fight;
        tornAt = Long.MIN_VALUE;
        // Half of Long.MIN_VALUE, so now - revivedAt in pose stays positive instead of
        // overflowing.
        revivedAt = Long.MIN_VALUE / 2;
    }

    boolean occupied() {
        return !in.isEmpty();
    }

    // --- ticking ---

    /**
     * Per-tick state: the revival clock, how open the throat is, spitting everyone out after death, and
     * paying owed gems.
     */
    void think(ServerLevel server) {
        long now = server.getGameTime();
        BehemothWounds wounds = fight.wounds;

        // it rises again on its own a while after dying
        if (wounds.dead() && tornAt != Long.MIN_VALUE && now - tornAt >= BehemothWounds.DEAD_TICKS) {
            fight.revive(server, now);
        }

        // downed and held: the throat opens with the time since the fall
        long fellAt = wounds.fellAt();
        // Float tolerance: down is treated as fully down from 0.999.
        if (wounds.mood() == 3 && fellAt != Long.MIN_VALUE && fight.down >= 0.999f) {
            double age = now - fellAt;
            squeeze = BehemothHeart.squeeze(age);
            throat = BehemothHeart.throat(age, squeeze);
        } else if (wounds.dead() && tornAt != Long.MIN_VALUE) {
            // torn: the throat follows the death clock
            squeeze = 0f;
            throat = BehemothHeart.throatTorn(now - tornAt);
        } else {
            squeeze = 0f;
            throat = 0f;
        }

        // shortly after death, spit out everyone still inside; the tearer goes far
        if (tornAt != Long.MIN_VALUE && !spatOut && now - tornAt >= BehemothHeart.SPIT_AT) {
            spatOut = true;
            for (ServerPlayer p : server.players()) {
                if (in.contains(p.getUUID())) {
                    spit(server, p, p.getUUID().equals(tearer));
                }
            }
        }

        // paid while alive, or once dead and past the spit
        if (spatOut || tornAt == Long.MIN_VALUE) {
            payOwedGems(server);
        }
        // Revived from outside this class: the tear is cleared, and the revival clock starts now.
        if (!wounds.dead() && tornAt != Long.MIN_VALUE) {
            revivedAt = now;
            tornAt = Long.MIN_VALUE;
            tearer = null;
            spatOut = false;
        }

        // Leaving this mood drops every hold. A torn heart keeps its full pull and its stages.
        if (wounds.mood() != 3) {
            tearing.clear();
            if (tornAt == Long.MIN_VALUE) {
                tear = 0f;
                snapped = 0;
            }
        }
    }

    /** Writes the throat opening and the death or revival progress to the pose. */
    void pose(BehemothPose pose, long now) {
        pose.throat = throat;
        pose.dead = tornAt == Long.MIN_VALUE
                ? BehemothHeart.reviving(now - revivedAt) : BehemothHeart.dead(now - tornAt);
    }

    /** The death-cry since the tear; 0 while alive. */
    float deathCry(long now) {
        return tornAt == Long.MIN_VALUE ? 0f : BehemothHeart.deathCry(now - tornAt);
    }

    /** How wide the mouth hangs after death; 0 while alive. */
    float deathMouth(long now) {
        return tornAt == Long.MIN_VALUE ? 0f : BehemothHeart.deathMouth(now - tornAt);
    }

    // --- swallowing ---

    void act(ServerLevel server, BehemothPose pose) {
        long now = server.getGameTime();
        inside.update(pose, squeeze);

        // who is in the throat
        in.clear();
        // The same threshold bears uses.
        boolean open = throat >= BehemothHeart.OPEN_ENOUGH;
        double s = behemoth.scale();
        // Horizontal reach only, compared squared to avoid a square root; at scale 0.5 it is 700
        // blocks.
        double reach = 1400.0 * s;
        for (ServerPlayer p : server.players()) {
            if (p.isSpectator() || p.level() != server) {
                continue;
            }
            double dx = p.getX() - behemoth.getX();
            double dz = p.getZ() - behemoth.getZ();
            if (dx * dx + dz * dz > reach * reach) {
                continue;
            }
            // The player's mid-height, moved into the creature's frame.
            toCreature(p.getX(), p.getY() + p.getBbHeight() * 0.5, p.getZ(), point);
            // not inside the throat's shell
            if (inside.depth(point[0], point[1], point[2], -SLACK, 1) < 0f) {
                continue;
            }
            // not yet past the plug
            if (inside.past(1, point[0], point[1], point[2]) < PAST_PLUG) {
                continue;
            }
            // A player deep enough while the throat is shut is thrown out instead of kept.
            if (open) {
                in.add(p.getUUID());
            } else {
                // the throat closed on them: spit them out
                spit(server, p, false);
            }
        }

        // the spat-out grace expires
        if (!SPAT.isEmpty()) {
            Iterator<Map.Entry<UUID, Spared>> it = SPAT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Spared> e = it.next();
                // Entries from other dimensions are left for their own level's tick.
                if (e.getValue().world() != server.dimension()) {
                    continue;
                }
                ServerPlayer p = server.getServer().getPlayerList().getPlayer(e.getKey());
                long until = e.getValue().until();
                // spared while airborne; once on the ground, only during the first 10 ticks of the grace
                if (p == null || p.level() != server || now > until
                        || p.onGround() && now > until - SPAT_GRACE + 10) {
                    it.remove();
                } else {
                    // Reset every tick while spared, so a long flight builds no fall distance.
                    p.resetFallDistance();
                }
            }
        }

        // The heart is placed before the tear, so reaches measures from this tick's heart.
        heart(server, pose, open);
        tear(server, now);
    }

    private void heart(ServerLevel server, BehemothPose pose, boolean open) {
        boolean wanted = open && fight.wounds.mood() == 3 && tornAt == Long.MIN_VALUE;
        if (!wanted) {
            if (heart != null) {
                heart.discard();
                heart = null;
            }
            return;
        }
        inside.core(point);
        // follow the core every tick, since the pose changes each tick
        Vec3 core = behemoth.world(point[0], point[1], point[2]);
        // Recreated if it was removed or is in another level. If create returns null, it tries
        // again next tick.
        if (heart == null || heart.isRemoved() || heart.level() != server) {
            heart = ModEntities.BEHEMOTH_HEART.get().create(server);
            if (heart == null) {
                return;
            }
            // Entity position is its feet, so half the height is taken off to centre the box on
            // the core.
            heart.moveTo(core.x, core.y - heart.getBbHeight() * 0.5, core.z, 0f, 0f);
            server.addFreshEntity(heart);
        } else {
            // centred on the core
            heart.setPos(core.x, core.y - heart.getBbHeight() * 0.5, core.z);
        }
    }

    // --- the tear ---

    private void tear(ServerLevel server, long now) {
        if (tornAt != Long.MIN_VALUE) {
            return;
        }
        float most = 0f;
        ServerPlayer done = null;
        Iterator<Map.Entry<UUID, double[]>> it = tearing.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, double[]> e = it.next();
            double[] t = e.getValue();
            ServerPlayer p = server.getServer().getPlayerList().getPlayer(e.getKey());
            // A hold lasts until t[1], which hold sets 7 ticks ahead, so touches must keep coming.
            boolean held = p != null && now <= (long) t[1] && reaches(server, p);
            // Rises 0.01 a tick, so 100 held ticks take it from 0 to 1. It decays 1/300 a tick, so
            // a full pull fades in 300 ticks.
            t[0] = held
                    ? Math.min(1.0, t[0] + 0.01)
                    : Math.max(0.0, t[0] - BehemothHeart.TEAR_DECAY);
            // Kept while any pull remains, so letting go briefly loses only part of it.
            if (t[0] <= 0.0 && !held) {
                it.remove();
            } else {
                most = (float) Math.max(most, t[0]);
                // the first player found with a full pull is the tearer
                if (t[0] >= 1.0 && done == null && p != null) {
                    done = p;
                }
            }
        }
        // Sync when the pull moves by more than 0.04, falls to zero, or snaps a new stage.
        if (Math.abs(most - toldTear) > 0.04f
                || (most == 0f && toldTear != 0f)
                || BehemothHeart.snapped(most) > snapped) {
            fight.dirty = true;
            toldTear = most;
        }
        tear = most;
        // Stages never unsnap as the pull fades; think resets them only once the mood leaves.
        snapped = Math.max(snapped, BehemothHeart.snapped(most));

        if (done != null) {
            torn(server, done, now);
        }
    }

    /** Whether {@code p} is alive, swallowed, in this level and within reach of the heart. */
    private boolean reaches(ServerLevel server, ServerPlayer p) {
        if (!p.isAlive() || p.level() != server || !in.contains(p.getUUID()) || heart == null) {
            return false;
        }
        // At scale 2 the reach is 22 blocks.
        double r = BehemothHeart.REACH * behemoth.scale() + 4.0;
        return p.getEyePosition().distanceToSqr(heart.getBoundingBox().getCenter()) <= r * r;
    }

    private void torn(ServerLevel server, @Nullable ServerPlayer p, long now) {
        // When die refuses, nothing is recorded and no reward is given.
        if (!fight.wounds.die(now)) {
            return;
        }
        tornAt = now;
        tearer = p == null ? null : p.getUUID();
        spatOut = false;
        tearing.clear();
        tear = 1f;
        toldTear = 1f;
        // 6 is the same value load uses for a torn heart.
        snapped = 6;
        if (heart != null) {
            heart.discard();
            heart = null;
        }
        fight.dirty = true;
        behemoth.died(server);
        reward(server, p);
    }

    // --- the reward ---

    private void reward(ServerLevel server, @Nullable ServerPlayer p) {
        if (p == null) {
            // no tearer: give it to the nearest player within 256 blocks
            double best = 65536.0;
            for (ServerPlayer q : server.players()) {
                double d = q.distanceToSqr(behemoth);
                if (!q.isSpectator() && d < best) {
                    best = d;
                    p = q;
                }
            }
            if (p == null) {
                return;
            }
        }
        DivinityAdvancements.award(p, "behemoth");
        p.giveExperiencePoints(TEAR_EXPERIENCE);
        ItemStack gem = new ItemStack(ModItems.DARKNESS_GEM.get());
        // Each owed entry pays one gem; the same player may appear more than once.
        if (p.isAlive() && p.getInventory().add(gem)) {
            p.inventoryMenu.broadcastChanges();
        } else {
            // dead or full: paid later
            owedGems.add(p.getUUID());
        }
    }

    /** Pays owed gems, once the death is old enough, to players out of the throat and on steady footing. */
    private void payOwedGems(ServerLevel server) {
        // 50 ticks after the tear, which is 30 ticks after the spit.
        if (owedGems.isEmpty() || tornAt != Long.MIN_VALUE && server.getGameTime() - tornAt < BehemothHeart.SPIT_AT + OWED_AFTER) {
            return;
        }
        Iterator<UUID> it = owedGems.iterator();
        while (it.hasNext()) {
            UUID who = it.next();
            ServerPlayer p = server.getServer().getPlayerList().getPlayer(who);
            // out of the throat, alive, and standing, swimming or flying
            if (in.contains(who) || p == null || !p.isAlive() || p.isSpectator()
                    || !(p.onGround() || p.isInWater() || p.getAbilities().flying)) {
                continue;
            }
            it.remove();
            pay(p);
        }
    }

    private static void pay(ServerPlayer p) {
        ItemStack gem = new ItemStack(ModItems.DARKNESS_GEM.get());
        if (p.getInventory().add(gem)) {
            p.inventoryMenu.broadcastChanges();
            return;
        }
        // Dropped at the player's feet, without despawning, and targeted at them.
        ItemEntity item = new ItemEntity(p.level(), p.getX(), p.getY() + 0.3, p.getZ(), gem);
        item.setUnlimitedLifetime();
        item.setDeltaMovement(Vec3.ZERO);
        item.setTarget(p.getUUID());
        p.level().addFreshEntity(item);
    }

    /** A player touching the heart renews their hold on it. */
    void hold(ServerLevel server, BehemothHeartEntity box, ServerPlayer p) {
        // Touches count only on the current heart, while alive, in this mood, and within reach.
        if (box != heart || tornAt != Long.MIN_VALUE || fight.wounds.mood() != 3
                || !reaches(server, p)) {
            return;
        }
        long now = server.getGameTime();
        double[] t = tearing.computeIfAbsent(p.getUUID(), id -> new double[2]);
        t[1] = now + BehemothHeart.HOLD_GRACE;
    }

    // --- the spit ---

    /**
     * Spit a player out of the throat.
     *
     * @param far spit harder, as for the tearer
     */
    void spit(ServerLevel server, ServerPlayer p, boolean far) {
        if (!inside.ready()) {
            return;
        }

        // way is in the creature's frame; the yaw rotation below turns it into world axes. Scale
        // is ignored because only its direction is used.
        inside.spit(point, way);
        Vec3 target = behemoth.world(point[0], point[1], point[2]);

        // place them at a clear spot between the first station and the spit target
        inside.station(0, point);
        Vec3 at = clear(server, p, behemoth.world(point[0], point[1], point[2]), target);

        double a = -Math.toRadians(behemoth.getYRot());
        double wx = way[0] * Math.cos(a) + way[2] * Math.sin(a);
        double wz = -way[0] * Math.sin(a) + way[2] * Math.cos(a);
        double wy = way[1];
        double l = Math.sqrt(wx * wx + wy * wy + wz * wz);

        double speed = far ? SPIT_FAR : SPIT_SPEED;

        // dismount before teleporting
        if (p.isPassenger()) {
            p.stopRiding();
        }
        p.teleportTo(at.x, at.y, at.z);
        p.setDeltaMovement(wx / l * speed, wy / l * speed + SPIT_UP, wz / l * speed);
        // Sends the new velocity to the client.
        p.hurtMarked = true;
        p.resetFallDistance();
        SPAT.put(p.getUUID(), new Spared(server.dimension(), server.getGameTime() + SPAT_GRACE));
        // No longer counted as swallowed, so the player cannot reach the heart or be spat again
        // this tick.
        in.remove(p.getUUID());

        server.playSound(null, at.x, at.y, at.z, ModSounds.BEHEMOTH_SPIT.get(),
                SoundSource.HOSTILE, 24.0f, 0.9f + server.random.nextFloat() * 0.15f);
        server.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 8, 6.0, 6.0, 6.0, 0.0);
        server.sendParticles(new DustParticleOptions(new Vector3f(0.45f, 0.05f, 0.04f), 3.0f),
                at.x, at.y, at.z, 160, 8.0, 8.0, 8.0, 0.6);
    }

    // --- placement ---

    /**
     * The first spot, from {@code target} back toward {@code from}, where the player fits in a loaded
     * chunk with ground below; otherwise the ground under the target, then the ground under the creature.
     */
    private Vec3 clear(ServerLevel server, ServerPlayer p, Vec3 from, Vec3 target) {
        // k = 10 is the target itself, so 11 points are tried from the target back to the first
        // station.
        for (int k = 10; k >= 0; k--) {
            Vec3 c = from.lerp(target, k / 10.0);
            if (!server.hasChunkAt(BlockPos.containing(c))) {
                continue;
            }
            // the player's own shape, with ground below
            if (server.noCollision(p, p.getDimensions(p.getPose()).makeBoundingBox(c)) && ground(server, c) > -1e9) {
                return c;
            }
        }
        double under = ground(server, target);
        if (under > -1e9) {
            // Keeps the target's height when it is already above ground.
            return new Vec3(target.x, Math.max(under, target.y), target.z);
        }
        double own = ground(server, behemoth.position());
        // If both columns are empty, the target is returned unchecked.
        return own > -1e9 ? new Vec3(behemoth.getX(), own + 1.0, behemoth.getZ()) : target;
    }

    private static double ground(ServerLevel server, Vec3 at) {
        int top = server.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(at.x), Mth.floor(at.z));
        // The sentinel for a column with nothing above the floor; callers test it against -1e9.
        return top > server.getMinBuildHeight() ? top : -1e10;
    }

    /** Whether {@code p} is inside the open throat. */
    boolean bears(Entity p) {
        // A wider margin than act's, with no plug check, so it also holds players near the
        // entrance.
        if (throat < BehemothHeart.OPEN_ENOUGH || !inside.ready()) {
            return false;
        }
        toCreature(p.getX(), p.getY() + p.getBbHeight() * 0.5, p.getZ(), point);
        return inside.depth(point[0], point[1], point[2], -4f, 1) >= 0f;
    }

    private void toCreature(double x, double y, double z, float[] out) {
        double s = behemoth.scale();
        double a = -Math.toRadians(behemoth.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        double bx = x - behemoth.getX();
        double by = y - behemoth.getY();
        double bz = z - behemoth.getZ();
        out[0] = (float) ((bx * ca - bz * sa) / s);
        out[1] = (float) (by / s);
        out[2] = (float) ((bx * sa + bz * ca) / s);
    }

    void discard() {
        if (heart != null) {
            heart.discard();
            heart = null;
        }
    }

    // --- saving ---

    void save(CompoundTag tag, long now) {
        // saved both as an age and as a stamp
        if (tornAt != Long.MIN_VALUE) {
            // Age is clamped at 0, so a stamp ahead of now saves as just torn.
            tag.putLong("BehemothTornAgo", Math.max(0, now - tornAt));
            tag.putLong("BehemothTornAt", tornAt);
        }
        // gems still owed
        if (!owedGems.isEmpty()) {
            ListTag list = new ListTag();
            for (UUID who : owedGems) {
                list.add(NbtUtils.createUUID(who));
            }
            tag.put("BehemothOwedGems", list);
        }
    }

    /**
     * Reads fight.wounds.dead(), so the wounds must be loaded before this runs.
     */
    void load(CompoundTag tag, long now) {
        // only a dead creature keeps a tear time
        tornAt = !fight.wounds.dead()
                ? Long.MIN_VALUE
                // prefer the stamp unless it lies in the future
                : tag.contains("BehemothTornAt") && tag.getLong("BehemothTornAt") <= now
                ? tag.getLong("BehemothTornAt")
                : tag.contains("BehemothTornAgo")
                ? now - Math.max(0, tag.getLong("BehemothTornAgo"))
                // nothing recorded: treat it as torn long ago
                : now - 100_000L;
        // The tearer is not saved, so after a load nobody is spat far.
        tearer = null;
        owedGems.clear();
        // NbtUtils stores each UUID as an int array, hence the element type.
        for (Tag t : tag.getList("BehemothOwedGems", Tag.TAG_INT_ARRAY)) {
            owedGems.add(NbtUtils.loadUUID(t));
        }
        tearing.clear();
        // past the spit delay, whoever was inside is taken as already spat out
        spatOut = tornAt != Long.MIN_VALUE && now - tornAt > 20L;
        tear = tornAt != Long.MIN_VALUE ? 1f : 0f;
        toldTear = tear;
        snapped = tornAt != Long.MIN_VALUE ? 6 : 0;
    }

    // --- events ---

    /**
     * Spares a recently spat-out player their next fall in the same dimension, while the grace lasts.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener((LivingFallEvent event) -> {
            Entity e = event.getEntity();
            Level level = e.level();
            if (!(level instanceof ServerLevel server)) {
                return;
            }
            Spared spared = SPAT.get(e.getUUID());
            if (spared == null || spared.world() != server.dimension()) {
                return;
            }
            if (server.getGameTime() > spared.until()) {
                // the grace is spent
                return;
            }
            // Zero distance and multiplier mean no damage. The entry is removed, so only one fall
            // is spared.
            event.setDistance(0f);
            event.setDamageMultiplier(0f);
            SPAT.remove(e.getUUID());
        });
    }

    /** Whether the active Behemoth still holds {@code box} as its heart. */
    static boolean keeps(ServerLevel server, BehemothHeartEntity box) {
        BehemothEntity behemoth = BehemothEntity.active(server);
        return behemoth != null && behemoth.throat().heart == box;
    }

    /** Passes a touch on the heart to the active Behemoth's throat. */
    static void held(ServerLevel server, BehemothHeartEntity box, ServerPlayer p) {
        BehemothEntity behemoth = BehemothEntity.active(server);
        if (behemoth != null) {
            behemoth.throat().hold(server, box, p);
        }
    }
}
