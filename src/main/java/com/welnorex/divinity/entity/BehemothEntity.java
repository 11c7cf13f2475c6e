package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothBody;
import com.welnorex.divinity.entity.behemoth.BehemothCry;
import com.welnorex.divinity.entity.behemoth.BehemothDrive;
import com.welnorex.divinity.entity.behemoth.BehemothFall;
import com.welnorex.divinity.entity.behemoth.BehemothFeet;
import com.welnorex.divinity.entity.behemoth.BehemothGait;
import com.welnorex.divinity.entity.behemoth.BehemothPose;
import com.welnorex.divinity.entity.behemoth.BehemothSkeleton;
import com.welnorex.divinity.entity.behemoth.BehemothWalker;
import com.welnorex.divinity.entity.behemoth.BehemothWave;
import com.welnorex.divinity.entity.behemoth.BehemothWounds;
import com.welnorex.divinity.network.BehemothStatePayload;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <em>The Behemoth</em>: a colossal four legged walker.
 *
 * <p>This server copy walks the terrain, animates the feet, pushes and crushes what is under its
 * body through {@link BehemothBody}, and sends its state to nearby players in
 * {@link BehemothStatePayload}.</p>
 */
public class BehemothEntity extends Mob {
    public static final float MIN_HEIGHT = 500.0F;
    public static final float MAX_HEIGHT = 1000.0F;
    public static final float DEFAULT_HEIGHT = 900.0F;

    /** How far, horizontally, players receive its state. */
    public static final double VIEW_RANGE = 22000.0;

    public static final double LOAD_RANGE = 22000.0;

    /** Shortest distance from home of a wander target when it has no territory. */
    private static final double WANDER_MIN = 400.0;

    /** Longest distance from home of a wander target when it has no territory. */
    private static final double WANDER_MAX = 1500.0;

    /** Shortest stride picked inside a territory. */
    private static final double TERRITORY_STRIDE = 1500.0;

    /** How close to its target counts as arrived. */
    private static final double ARRIVED = 60.0;

    /** Longest it brakes before it cries regardless. */
    private static final int STEP_TICKS = 140;

    /** Ticks between state broadcasts. */
    private static final int SYNC_PERIOD = 2;

    /** One per loaded level, held weakly. */
    private static final Map<ServerLevel, WeakReference<BehemothEntity>> ACTIVE = new WeakHashMap<>();

    /** A player this close, scaled, makes it push mobs aside. */
    private static final double POSE_RANGE = 1600.0;

    /** How close to the body, in blocks, an entity counts as borne by it. */
    private static final double BEARING_MARGIN = 6.0;

    /** How far out, scaled, around a point the ground is sampled for footing. */
    private static final double FOOTING_SPAN = 22.0;

    /** How far ahead, scaled, the ground is tested for a void. */
    private static final double LOOK_AHEAD = 260.0;

    private static final double JUMP = 16.0;

    private static final double JUMP_UP = 40.0;

    /** Spacing of the ground samples along a wander path. */
    private static final double WAY_CHECK = 120.0;

    private final BehemothDrive drive = new BehemothDrive();
    private final Random driveRandom = new Random();

    private final BehemothFeet feet = new BehemothFeet();

    private final BehemothPose pose = new BehemothPose();
    private final BehemothWalker walker = new BehemothWalker();

    /** What it pushes and crushes with, posed from the skeleton. */
    private final BehemothBody body = new BehemothBody();

    /** Where the last push left it. */
    private final BehemothBody.Contact contact = new BehemothBody.Contact();

    private final BehemothFight fight = new BehemothFight(this);
    private final BehemothVomit vomit = new BehemothVomit(this);
    private final BehemothThroat throat = new BehemothThroat(this, fight);

    /** The mood last tick, so that a change is noticed. */
    private int lastMood = 0;

    /** Set when a strike lands, taken once when it is processed. */
    private boolean struckTheGround;

    /** Ticks until its first cry after standing again. */
    private static final int RISEN_CRY = 200;

    /** Players caught by a sweep, so that the next strike reaches them. */
    private final Set<UUID> caught = new HashSet<>();

    /** Margin around a player for a sweep to catch it. */
    private static final double CAUGHT_MARGIN = 1.5;

    private static final float SWEEP_FROM = 0.3F;

    /** Generated surface heights, cached per four by four column cell. */
    private final Map<Long, Double> generated = new HashMap<>();

    /** Whether the skeleton has been posed once and so can push anything. */
    private boolean posed;

    /** How fast it is turning, per second. */
    private float turnRate;

    private double lastX;
    private double lastY;
    private double lastZ;

    private float behemothHeight = DEFAULT_HEIGHT;

    private boolean walking = true;

    private double homeX;
    private double homeZ;
    private boolean hasHome;

    /** A radius to stay inside, around the home; zero for none. */
    private double territory;

    private boolean hasTarget;
    private double targetX;
    private double targetZ;
    private int idleTicks = 200;

    /** Its own speed, blocks a second. */
    private double speed;

    private double phase;

    /** Ticks until it brakes to cry. */
    private int nextCry = 1800;

    /** Ticks it has been braking before a cry, or -1 when it is not braking. */
    private int braking = -1;

    /** Ticks into its cry, or -1 when it is not crying. */
    private int cryClock = -1;

    /** The game tick its cry is heard. */
    private long voiceAt = Long.MIN_VALUE;

    private float cry;
    private float mouth;

    private boolean registered;

    private boolean grounded;

    /** The maw's point in a rest pose, computed once. */
    private static float[] restMaw;

    /** How far ahead of the maw's rest point its guard point lies, in world blocks. */
    static final double GUARD_AHEAD = 40.0;

    public BehemothEntity(EntityType<? extends BehemothEntity> type, Level level) {
        super(type, level);
        // It moves by setPos and ignores gravity.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Places it, standing, and makes this spot its home.
     */
    public void rise(double x, double y, double z, float yaw, float height) {
        this.moveTo(x, y, z, yaw, 0.0F);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
        this.homeX = x;
        this.homeZ = z;
        this.hasHome = true;
        // Height always stays within 500 to 1000 blocks.
        this.behemothHeight = Mth.clamp(height, MIN_HEIGHT, MAX_HEIGHT);
        this.grounded = true;
        this.registered = true;
        // First wander after 200 ticks.
        this.idleTicks = RISEN_CRY;
    }

    public float behemothHeight() {
        return this.behemothHeight;
    }

    /**
     * Gives it a radius to wander inside around its home, and drops its current target. Zero or
     * less gives it no territory.
     */
    public void setTerritory(double radius) {
        // A negative radius counts as none.
        this.territory = Math.max(0.0, radius);
        this.hasTarget = false;
    }

    public BehemothFight fight() {
        return this.fight;
    }

    BehemothThroat throat() {
        return this.throat;
    }

    /** The live Behemoth on this level, if any. */
    @Nullable
    public static BehemothEntity active(ServerLevel server) {
        WeakReference<BehemothEntity> held = ACTIVE.get(server);
        BehemothEntity behemoth = held == null ? null : held.get();
        // A removed entity counts as absent.
        return behemoth == null || behemoth.isRemoved() ? null : behemoth;
    }

    /** A weak point was destroyed; the vomit answers it with a wave. */
    void pointDestroyed(ServerLevel server, int point) {
        this.vomit.wave(server, point);
    }

    /** Maps a point in the walker's own space to the world: yaw only, and the scale of the copy. */
    Vec3 world(double cx, double cy, double cz) {
        double s = this.scale();
        double a = -Math.toRadians(this.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        return new Vec3(
                this.getX() + (cx * ca + cz * sa) * s,
                this.getY() + cy * s,
                this.getZ() + (-cx * sa + cz * ca) * s);
    }

    /**
     * Where its mouth is in the world: a fixed distance forward of the head joint, along the
     * head's own axis.
     */
    public Vec3 maw() {
        float[] h = this.pose.matrices[BehemothSkeleton.HEAD];
        double z = 150.0;
        // The point 150 units along the head's own z axis: column 2 is that axis and column 3 the
        // joint's position.
        double y = h[6] * z + h[7];
        return this.world(h[2] * z + h[3], y, h[10] * z + h[11]);
    }

    /**
     * Where its guard stands: ahead of the maw's rest point, at the height of its own position.
     * Null until the skeleton has been posed.
     */
    @Nullable
    public Vec3 guardPoint() {
        if (!this.posed) {
            return null;
        }
        float[] rest = restMaw();
        // Its own space, so that the point turns with the yaw.
        return this.world(rest[0], 0, rest[2] + GUARD_AHEAD / this.scale());
    }

    /**
     * Whether a point is within the given margin of its body.
     */
    public boolean nearBody(double x, double y, double z, double margin) {
        if (!this.posed) {
            return false;
        }
        double s = this.scale();
        double a = -Math.toRadians(this.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        double bx = x - this.getX();
        double by = y - this.getY();
        double bz = z - this.getZ();
        // The inverse of world(): undoes the yaw rotation, then the scale, giving skeleton space.
        float cx = (float) ((bx * ca - bz * sa) / s);
        float cy = (float) (by / s);
        float cz = (float) ((bx * sa + bz * ca) / s);
        return this.body.near(cx, cy, cz, (float) (margin / s));
    }

    /**
     * The centre of its body's bounds in the world; null until the skeleton has been posed.
     */
    @Nullable
    public Vec3 bodyCentre() {
        if (!this.posed) {
            return null;
        }
        float[] b = new float[6];
        this.body.bounds(b);
        return this.world((b[0] + b[3]) * 0.5, (b[1] + b[4]) * 0.5, (b[2] + b[5]) * 0.5);
    }

    private static float[] restMaw() {
        // Computed once from a fresh rest pose and shared by all instances.
        if (restMaw == null) {
            BehemothPose rest = new BehemothPose();
            rest.compute();
            float[] h = rest.matrices[BehemothSkeleton.HEAD];
            float z = 150.0F;
            restMaw = new float[] {
                    h[2] * z + h[3],
                    h[6] * z + h[7],
                    h[10] * z + h[11]
            };
        }
        return restMaw;
    }

    /** The maw's forward direction in the world's frame, straight down when it has none. */
    public Vec3 mawForward() {
        float[] h = this.pose.matrices[BehemothSkeleton.HEAD];
        double a = -Math.toRadians(this.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        Vec3 f = new Vec3(h[2] * ca + h[10] * sa, h[6], -h[2] * sa + h[10] * ca);
        // A near-zero axis has no direction, so it falls back to straight down.
        return f.lengthSqr() < 1.0e-8 ? new Vec3(0, -1, 0) : f.normalize();
    }

    /** The ground under a point, as its feet feel it. */
    double groundUnder(ServerLevel server, double x, double z) {
        return this.footing(server, x, z);
    }

    /** It was roused; a fall also cuts any cry short. */
    void roused(ServerLevel server, boolean fell) {
        if (fell) {
            this.fight.defense.fallen(this.feet);
            // A fall throws the bellow off with it.
            this.braking = -1;
            this.cryClock = -1;
            this.cry = 0;
            this.nextCry = 1800;
            // A voice already heard is left; only one still to come is cancelled.
            if (this.voiceAt > server.getGameTime()) {
                this.voiceAt = Long.MIN_VALUE;
            }
        }
        this.broadcast(server);
    }

    /** A strike landed; it is taken once and answered exactly once. */
    void struckTheGround() {
        this.struckTheGround = true;
    }

    /** It died: any cry stops, and the death is recorded. */
    void died(ServerLevel server) {
        this.braking = -1;
        this.cryClock = -1;
        if (this.voiceAt > server.getGameTime()) {
            this.voiceAt = Long.MIN_VALUE;
        }
        BehemothState.get(server).died(server, this, server.getGameTime());
        BehemothColossi.get(server).clearQueue(server);
        this.broadcast(server);
    }

    /** Clears its recorded death and stands it up. */
    void revived(ServerLevel server) {
        // Long.MIN_VALUE records no death.
        BehemothState.get(server).died(server, this, Long.MIN_VALUE);
        BehemothColossi.get(server).clearQueue(server);
        this.rose(server);
    }

    /** It stands up whole. */
    void rose(ServerLevel server) {
        this.braking = -1;
        this.cryClock = -1;
        // A cry soon after standing, but not at once.
        this.nextCry = RISEN_CRY;
        this.broadcast(server);
    }

    /**
     * While it falls, catches the players its body comes down on from above, so that the strike
     * reaches them even if they move out from under it.
     */
    private void sweep(ServerLevel server) {
        // A separate contact, so the field used by pushMobs is not overwritten.
        BehemothBody.Contact contact = new BehemothBody.Contact();
        for (ServerPlayer p : server.players()) {
            if (this.crushable(p) && !this.caught.contains(p.getUUID())
                    && this.touches(p, CAUGHT_MARGIN, contact) && contact.ny < -0.25F) {
                this.caught.add(p.getUUID());
            }
        }
    }

    /**
     * The fallen body strikes the ground: a wave goes out from the trunk, and everything under the
     * body or caught by the sweep is hurt and thrown aside.
     */
    private void strike(ServerLevel server) {
        float[] trunk = this.pose.matrices[BehemothSkeleton.TORSO];
        Vec3 mid = this.world(trunk[3], 0.0, trunk[11]);
        double ground = this.footing(server, mid.x, mid.z);
        BehemothWaves.start(server, this, BehemothWave.FALL, mid.x, Double.isNaN(ground) ? this.getY() : ground, mid.z);
        double s = this.scale();
        // For example, height 900 gives a reach of about 982 blocks. The box runs from 8 + 90 * s
        // below to 420 * s above its position.
        double reach = 1200.0 * s;
        AABB around = new AABB(this.getX() - reach, this.getY() - 8.0 - 90.0 * s, this.getZ() - reach,
                this.getX() + reach, this.getY() + 420.0 * s, this.getZ() + reach);
        List<LivingEntity> under = new ArrayList<>(server.getEntitiesOfClass(LivingEntity.class, around,
                this::crushable));
        // Caught players are struck wherever they went, as long as they are still near.
        for (UUID id : this.caught) {
            if (server.getPlayerByUUID(id) instanceof ServerPlayer p && p.level() == server && this.crushable(p)
                    && !under.contains(p) && p.distanceToSqr(this) < reach * reach * 2.0) {
                under.add(p);
            }
        }
        BehemothBody.Contact contact = new BehemothBody.Contact();
        for (LivingEntity victim : under) {
            // Inside the body by at least half a block.
            boolean in = this.touches(victim, 0.0, contact)
                    && Math.sqrt(contact.x * contact.x + contact.y * contact.y + contact.z * contact.z) * s >= 0.5;
            if (!in && !this.caught.contains(victim.getUUID())) {
                continue;
            }
            // Cleared so the blow lands even right after other damage.
            victim.invulnerableTime = 0;
            // Sixty percent of the victim's maximum health per strike.
            victim.hurt(BehemothBlowDamage.of(this, BehemothBlowDamage.FALL), victim.getMaxHealth() * BehemothFall.CRUSH);
            // Thrown along the contact's sideways normal, or else away from the trunk.
            double a = -Math.toRadians(this.getYRot());
            // The sideways normal is used only when its horizontal length passes 0.3. Caught
            // players outside the body are thrown away from the trunk.
            boolean aside = in && Math.sqrt(contact.nx * contact.nx + contact.nz * contact.nz) > 0.3;
            double nx = aside ? contact.nx * Math.cos(a) + contact.nz * Math.sin(a) : victim.getX() - mid.x;
            double nz = aside ? -contact.nx * Math.sin(a) + contact.nz * Math.cos(a) : victim.getZ() - mid.z;
            double nl = Math.sqrt(nx * nx + nz * nz);
            // Dead centre under the trunk there is no direction, so it is thrown straight up.
            Vec3 out = nl < 0.001 ? new Vec3(0.0, 1.2, 0.0) : new Vec3(nx / nl * 2.4, 0.9, nz / nl * 2.4);
            victim.setDeltaMovement(out);
            victim.hurtMarked = true;
            // The throw starts with no carried-over fall distance.
            victim.resetFallDistance();
            server.sendParticles(ParticleTypes.DAMAGE_INDICATOR, victim.getX(), victim.getY() + 1.0, victim.getZ(),
                    16, 0.6, 0.6, 0.6, 0.3);
        }
        // Each sweep's catch is used by one strike only.
        this.caught.clear();
        this.fight.dirty = true;
    }

    /**
     * Whether something can be crushed: nothing of its own or the Colossi, no spectators and no
     * creative players.
     */
    private boolean crushable(LivingEntity e) {
        return e.isAlive() && !(e instanceof BehemothEntity)
                && !(e instanceof BehemothWeakPointEntity) && !(e instanceof ColossusEntity)
                && !e.isSpectator() && !(e instanceof Player p && p.isCreative());
    }

    /**
     * Whether an entity's box, grown by the margin, touches the body; the push out of it is left
     * in the contact.
     */
    private boolean touches(LivingEntity e, double margin, BehemothBody.Contact contact) {
        double s = this.scale();
        double a = -Math.toRadians(this.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        AABB box = e.getBoundingBox().inflate(margin);
        double bx = (box.minX + box.maxX) * 0.5 - this.getX();
        double by = (box.minY + box.maxY) * 0.5 - this.getY();
        double bz = (box.minZ + box.maxZ) * 0.5 - this.getZ();
        float cx = (float) ((bx * ca - bz * sa) / s);
        float cy = (float) (by / s);
        float cz = (float) ((bx * sa + bz * ca) / s);
        // The box's horizontal half-widths, widened to cover it once rotated into the body's space.
        float spread = (float) ((Math.abs(ca) + Math.abs(sa)) / s);
        this.body.push(cx, cy, cz,
                (float) (box.getXsize() * 0.5) * spread,
                (float) (box.getYsize() * 0.5 / s),
                (float) (box.getZsize() * 0.5) * spread,
                contact);
        return contact.touched;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel server) {
            this.serverTick(server);
        }
    }

    private void serverTick(ServerLevel server) {
        if (this.isRemoved() || this.isDeadOrDying()) {
            return;
        }
        BehemothState state = BehemothState.get(server);

        // When the state refuses this copy's claim, it discards itself.
        if (!state.claim(server, this, this.registered)) {
            this.discard();
            return;
        }
        this.registered = true;

        if (!this.hasHome) {
            this.homeX = this.getX();
            this.homeZ = this.getZ();
            this.hasHome = true;
        }

        this.fight.tick(server);

        int mood = this.fight.wounds.mood();
        // 4 is dead, 3 is down, and 0 with almost no fall is calm. Only calm wanders.
        boolean dead = mood == 4;
        boolean down = mood == 3 || dead;
        boolean calm = mood == 0 && this.fight.down < 0.01F;

        // Going from mood one to two makes it brake for a cry.
        if (this.lastMood == 1 && mood == 2 && this.cryClock < 0 && this.braking < 0) {
            this.braking = 0;
        }
        this.lastMood = mood;

        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        float yaw = this.getYRot();

        // A teleport moves it without speed, and the legs know where they were.
        if (this.posed && ((x - this.lastX) * (x - this.lastX) + (z - this.lastZ) * (z - this.lastZ)
                > JUMP * JUMP || Math.abs(y - this.lastY) > JUMP_UP)) {
            this.feet.reset();
            this.walker.reset();
            this.grounded = false;
            this.fight.defense.moved();
        }

        // Decide where it is going; only a calm, walking Behemoth wanders.
        boolean going = false;
        if (this.walking && calm) {
            if (!this.hasTarget) {
                if (--this.idleTicks <= 0) {
                    // Several tries at a target with ground all the way to it.
                    for (int attempt = 0; attempt < 6 && !this.hasTarget; attempt++) {
                        double angle = this.random.nextDouble() * Math.PI * 2.0;
                        double radius = WANDER_MIN + this.random.nextDouble() * (WANDER_MAX - WANDER_MIN);
                        if (this.territory > 0) {
                            // Square root for area, or it clusters at its heart.
                            radius = this.territory * Math.sqrt(this.random.nextDouble());
                        }
                        double tx = this.homeX + Math.cos(angle) * radius;
                        double tz = this.homeZ + Math.sin(angle) * radius;
                        // Inside a territory, at least a stride away from where it stands; the stride
                        // shrinks to half the radius in a small territory, so that a target can exist.
                        double stride = Math.min(TERRITORY_STRIDE, this.territory * 0.5);
                        if ((!(this.territory > 0) || !((tx - x) * (tx - x) + (tz - z) * (tz - z) < stride * stride))
                                && this.groundAllTheWay(server, x, z, tx, tz)) {
                            this.targetX = tx;
                            this.targetZ = tz;
                            this.hasTarget = true;
                        }
                    }
                    if (!this.hasTarget) {
                        // No target found, so it retries after 400 to 799 ticks.
                        this.idleTicks = 400 + this.random.nextInt(400);
                    }
                }
            } else {
                double dx = this.targetX - x;
                double dz = this.targetZ - z;
                if (dx * dx + dz * dz < ARRIVED * ARRIVED) {
                    this.hasTarget = false;
                    // Arrived, so it rests 600 to 1599 ticks.
                    this.idleTicks = 600 + this.random.nextInt(1000);
                } else if (this.tickCount % 20 == 0
                        && this.voidToward(server, x, z, Math.atan2(-dx, dz), Math.sqrt(dx * dx + dz * dz))) {
                    this.hasTarget = false;
                    // Void ahead, so it drops the target and picks again after 200 to 399 ticks.
                    this.idleTicks = 200 + this.random.nextInt(200);
                } else {
                    going = true;
                    // A void ahead of its heading turns it in place.
                    if (this.tickCount % 20 == 10 && !this.drive.pivoting()
                            && this.voidToward(server, x, z, Math.toRadians(yaw), Double.MAX_VALUE)) {
                        this.drive.pivot();
                    }
                }
            }
        }

        // Every so often it brakes to cry, unless it is down, already crying or vomiting.
        if (!down && this.cryClock < 0 && this.braking < 0) {
            // While vomiting the countdown is not decremented, so it pauses.
            if (!vomit.active() && --this.nextCry <= 0) {
                this.braking = 0;
            }
        }
        // Being down cancels braking.
        if (down) {
            this.braking = -1;
        }

        // The cry starts once it has nearly stopped, or after braking long enough.
        if (this.braking >= 0 && (this.drive.speed < 0.3 || this.braking++ >= STEP_TICKS)) {
            this.braking = -1;
            this.cryClock = 0;
            // Heard a little after it starts.
            this.voiceAt = server.getGameTime() + 36;
        }
        this.drive.crying = this.braking >= 0 || this.cryClock >= 0;
        this.drive.yaw = yaw;
        this.drive.fighting = !calm;

        // A foe is only aimed at while it fights standing.
        boolean lying = this.fight.down > 0.15F;
        // No foe is aimed at while down, calm or lying past 0.15.
        Player foe = down || calm || lying ? null : this.fight.foe(server);
        this.drive.hasFoe = foe != null;
        if (foe != null) {
            this.aimAt(foe);
        }

        // A cry, a busy throat or death stops the vomit.
        boolean stopVomit = this.braking >= 0 || this.cryClock >= 0
                || this.throat.occupied() || dead;
        this.vomit.think(server, stopVomit);
        Vec3 vomitAt = this.vomit.aim();
        this.drive.vomiting = vomitAt != null && !down && !lying;
        if (this.drive.vomiting) {
            this.aimAt(vomitAt.x, vomitAt.y, vomitAt.z);
        }

        // Crouched, it walks slower.
        double full = BehemothGait.walkSpeed(this.behemothHeight) * (1.0 - 0.45 * this.fight.crouch);

        // How it moves is the drive's.
        this.drive.tick(x, z, going, this.targetX, this.targetZ, full, this.driveRandom);
        yaw = this.drive.yaw;
        this.speed = this.drive.speed;
        double step = this.speed / 20.0;
        double rad = Math.toRadians(yaw);
        // Yaw 0 faces +Z, so x goes by -sin and z by cos.
        double vx = -Math.sin(rad) * step;
        double vz = Math.cos(rad) * step;

        x += vx;
        z += vz;
        // Phase is the fraction of a gait cycle, kept in [0, 1).
        this.phase += step / BehemothGait.stridePerCycle(this.behemothHeight);
        this.phase -= Math.floor(this.phase);

        // Follows the ground across the span of a foot, not under one point; it snaps to it when
        // not yet grounded and eases toward it otherwise.
        double footY = this.footing(server, x, z);
        // Where no ground is found the height is kept.
        if (!Double.isNaN(footY)) {
            if (!this.grounded) {
                y = footY;
                this.grounded = true;
            } else {
                // Eases 2% of the gap per tick, so uneven footing does not jolt it.
                y += (footY - y) * 0.02;
            }
        }
        this.setPos(x, y, z);
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;

        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
        // Position is set directly, so no velocity is kept.
        this.setDeltaMovement(0.0, 0.0, 0.0);

        this.fight.defense.think(server, this.pose, this.feet);

        this.feet.spread = Math.max(0.45F * this.fight.crouch, this.fight.down);
        // Steps swing faster while it is going down or getting up.
        int swing = this.fight.down > 0.001F && this.fight.down < 0.999F ? 50 : 140;
        // Lying down with the feet already placed, stepping is frozen.
        int landed = this.fight.down > BehemothFall.FEET_STILL && this.feet.primed() ? 0
                : this.feet.update(server.getGameTime(), x, y, z, yaw, vx, vz,
                this.drive.turn, this.scale(), swing, (gx, gz) -> this.footing(server, gx, gz));
        if (landed != 0) {
            for (int leg = 0; leg < 4; leg++) {
                // Only legs whose bit is set and whose landing is at most 2 ticks old make a
                // footfall. This keeps stale landings from repeating.
                if ((landed & (1 << leg)) != 0 && server.getGameTime() - this.feet.feet[leg].landing() <= 2) {
                    this.footDown(server, leg);
                }
            }
        }
        BehemothPrints.tick(server);

        // Its presence is told from its body and from its head.
        double s = this.scale();
        double head = Math.toRadians(yaw);
        // The head is 700 * s ahead and 520 * s above its position.
        double headX = x - Math.sin(head) * 700.0 * s;
        double headZ = z + Math.cos(head) * 700.0 * s;
        BehemothPresence.tell(server, x, y, z, headX, y + 520.0 * s, headZ, this.voiceAt);
        // The moment the cry is heard, a wave goes out from under the head.
        if (server.getGameTime() == this.voiceAt) {
            BehemothWaves.start(server, this, BehemothWave.CRY, headX, y, headZ);
            BehemothPresence.Now now = BehemothPresence.of(server);
            if (now != null) {
                BehemothCalling.cried(server, now);
            }
        }

        // Its cry runs out.
        if (this.cryClock >= 0) {
            this.cry = BehemothCry.intensity(this.cryClock);
            this.mouth = BehemothCry.mouth(this.cryClock);
            // A cry lasts 330 ticks. The next comes after 1800 to 2999 ticks, or 900 to 1499 when
            // not calm.
            if (++this.cryClock >= BehemothCry.LENGTH) {
                this.cryClock = -1;
                this.cry = 0;
                this.mouth = 0;
                this.nextCry = BehemothCry.EVERY_MIN + this.random.nextInt(BehemothCry.EVERY_SPREAD);
                // Twice as often while it is not calm.
                if (!calm) {
                    this.nextCry /= 2;
                }
            }
        }
        long fellAt = this.fight.wounds.fellAt();
        // Falling and dying make their own cries.
        float last = 0.0F;
        // The fall and death cries replace the cry value only while its own cry is not running.
        if (this.cryClock < 0) {
            this.cry = fellAt != Long.MIN_VALUE
                    ? BehemothFall.cry(server.getGameTime() - fellAt) : 0.0F;
            this.cry = Math.max(this.cry, this.throat.deathCry(server.getGameTime()));
        }
        if (fellAt != Long.MIN_VALUE) {
            last = BehemothFall.mouth(server.getGameTime() - fellAt);
        }
        last = Math.max(last, this.throat.deathMouth(server.getGameTime()));
        // Its mouth opens for the widest of its cry, a stagger, lying down, falling, dying or vomiting.
        float stagger = BehemothWounds.stagger(server.getGameTime() - this.fight.staggerAt);
        float maw = Math.max(this.cryClock >= 0 ? BehemothCry.mouth(this.cryClock) : 0.0F,
                Math.max(Math.max(0.6F * stagger, 0.3F * this.fight.down), last));
        maw = Math.max(maw, this.vomit.mouth());
        this.mouth = maw;
        this.turnRate = this.drive.turn * 20.0F;

        // Refreshed every tick, so active() and bears() find this one.
        ACTIVE.put(server, new WeakReference<>(this));

        // The throat thinks before the pose, so that what it does is posed this tick.
        this.throat.think(server);

        this.poseBody(server, yaw);

        this.throat.act(server, this.pose);

        // Pushing mobs runs every 4 ticks and only with a player within POSE_RANGE * s.
        if (this.tickCount % 4 == 0 && this.someoneNear(server)) {
            this.pushMobs(server, yaw);
        }
        this.fight.place(server, this.pose);
        // Partway through a fall, players under the body are caught for the strike.
        if (down && this.fight.down > SWEEP_FROM && this.fight.down < 0.85F) {
            this.sweep(server);
        }
        // A strike lands exactly once.
        if (this.struckTheGround) {
            this.struckTheGround = false;
            this.strike(server);
        } else if (!down) {
            this.caught.clear();
        }
        this.vomit.act(server, stopVomit);
        this.fight.defense.strike(server, this.pose, this.feet);

        // Two ticks apart is ten broadcasts a second. A dirty fight sends at once.
        if (this.tickCount % SYNC_PERIOD == 0 || this.fight.dirty) {
            this.broadcast(server);
        }
        if (this.tickCount % 20 == 0) {
            state.update(server, this);
            state.died(server, this, this.fight.wounds().dead() ? this.throat.tornAt : Long.MIN_VALUE);
        }
    }

    /** A foot has come down: it leaves a print and starts a wave, and a stomp crushes. */
    private void footDown(ServerLevel server, int leg) {
        BehemothFeet.Foot f = this.feet.feet[leg];
        if (f.stomp) {
            this.fight.defense.landed(server, this.feet, leg);
        }
        BehemothPrints.stamp(server, this, f.toX, f.toY, f.toZ, this.getYRot(),
                this.scale(), f.stomp ? this.fight.defense.crushed() : Set.of());
        BehemothWaves.start(server, this, f.stomp ? BehemothWave.STOMP : BehemothWave.STEP,
                f.toX, f.toY, f.toZ);
    }

    /** World blocks per skeleton unit. */
    double scale() {
        // Skeleton units to blocks: height / 1100. For example, 900 gives about 0.818, 500 about
        // 0.455 and 1000 about 0.909.
        return this.behemothHeight / BehemothSkeleton.REFERENCE_HEIGHT;
    }

    /** Turns its head to keep a foe in its sights. */
    private void aimAt(Player foe) {
        this.aimAt(foe.getX(), foe.getEyeY(), foe.getZ());
    }

    /** Turns its head to a point, a player's head or the place it means to spew. */
    private void aimAt(double tx, double ty, double tz) {
        float[] h = this.pose.matrices[BehemothSkeleton.HEAD];
        double s = this.scale();
        double a = -Math.toRadians(this.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        double hx = this.getX() + (h[3] * ca + h[11] * sa) * s;
        double hy = this.getY() + h[7] * s;
        double hz = this.getZ() + (-h[3] * sa + h[11] * ca) * s;
        double dx = tx - hx;
        double dy = ty - hy;
        double dz = tz - hz;
        float toward = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Relative to its own yaw and negated for the drive.
        this.drive.aimYaw = -Mth.wrapDegrees(toward - this.getYRot());
        this.drive.aimPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        this.drive.foeX = tx;
        this.drive.foeZ = tz;
    }

    private boolean someoneNear(ServerLevel server) {
        double range = POSE_RANGE * this.scale();
        for (ServerPlayer player : server.players()) {
            double dx = player.getX() - this.getX();
            double dz = player.getZ() - this.getZ();
            if (dx * dx + dz * dz < range * range) {
                return true;
            }
        }
        return false;
    }

    /** Poses this copy's skeleton and body, which is what it pushes and crushes with. */
    private void poseBody(ServerLevel server, float yaw) {
        double full = BehemothGait.walkSpeed(this.behemothHeight);
        this.pose.phase = (float) this.phase;
        this.pose.walk = (float) Mth.clamp(this.speed / full, 0, 1);
        this.pose.mouth = this.mouth;
        this.pose.cry = this.cry;
        // Wraps at 1728000 ticks (86400 s) so the float seconds keep sub-second precision on
        // long-running worlds.
        this.pose.time = (server.getGameTime() % 1728000L) / 20.0F;
        this.pose.turnRate = this.turnRate;
        this.pose.lookYaw = this.drive.lookYaw;
        this.pose.lookPitch = this.drive.lookPitch;
        poseWounds(this.pose, this.fight, server.getGameTime());
        this.throat.pose(this.pose, server.getGameTime());
        this.walker.apply(this.pose, this.feet, server.getGameTime(), this.getX(), this.getY(), this.getZ(),
                yaw, this.scale(), (gx, gz) -> this.footing(server, gx, gz), 0.05F);
        this.pose.compute();
        this.body.update(this.pose);
        this.posed = true;
    }

    /** Copies its wounds and fight state into the pose's inputs. */
    private static void poseWounds(BehemothPose pose, BehemothFight fight, long now) {
        // Arrays are allocated once and reused each tick.
        int n = 11;
        if (pose.health == null) {
            pose.health = new float[n];
            pose.growth = new float[n];
        }
        for (int k = 0; k < n; k++) {
            pose.health[k] = fight.wounds.health(k);
            pose.growth[k] = fight.wounds.growth(k);
        }
        pose.crouch = fight.crouch;
        pose.down = fight.down;
        pose.rage = fight.rage;
        pose.stagger = BehemothWounds.stagger(now - fight.staggerAt);
        pose.staggerSide = fight.staggerSide;
        pose.fallSide = fight.fallSide;
        fight.defense.poseTail(pose, now);
    }

    /**
     * Pushes mobs near its feet out of its body. Players, passengers and mobs without physics
     * are left alone.
     */
    private void pushMobs(ServerLevel server, float yaw) {
        double s = this.scale();
        double a = -Math.toRadians(yaw);
        double ca = Math.cos(a);
        double sa = Math.sin(a);

        for (int leg = 0; leg < 4; leg++) {
            float[] foot = this.pose.matrices[BehemothSkeleton.FEET[leg]];
            double fx = this.getX() + (foot[3] * ca + foot[11] * sa) * s;
            double sole = this.getY() + (foot[7] - BehemothSkeleton.FOOT) * s;
            double fz = this.getZ() + (-foot[3] * sa + foot[11] * ca) * s;
            double r = 95.0 * s;

            AABB around = new AABB(fx - r, sole - 3.0, fz - r, fx + r, sole + 650.0 * s, fz + r);
            List<LivingEntity> near = server.getEntitiesOfClass(LivingEntity.class, around,
                    e -> e != this && !(e instanceof Player) && !e.isPassenger() && !e.noPhysics);
            for (LivingEntity mob : near) {
                // The mob's box, moved into the body's space.
                AABB box = mob.getBoundingBox();
                double bx = (box.minX + box.maxX) * 0.5 - this.getX();
                double by = (box.minY + box.maxY) * 0.5 - this.getY();
                double bz = (box.minZ + box.maxZ) * 0.5 - this.getZ();
                float cx = (float) ((bx * ca - bz * sa) / s);
                float cy = (float) (by / s);
                float cz = (float) ((bx * sa + bz * ca) / s);
                // The same bound as in touches, so mobs are tested with a box that covers them at
                // any yaw.
                float spread = (float) ((Math.abs(ca) + Math.abs(sa)) / s);
                this.body.push(cx, cy, cz,
                        (float) (box.getXsize() * 0.5) * spread, (float) (box.getYsize() * 0.5 / s),
                        (float) (box.getZsize() * 0.5) * spread,
                        0.0F, mob.onGround(), this.contact);
                if (!this.contact.touched) {
                    continue;
                }
                // The push, rotated back to the world, through the world's own mover path.
                double px = (this.contact.x * ca + this.contact.z * sa) * s;
                double py = this.contact.y * s;
                double pz = (-this.contact.x * sa + this.contact.z * ca) * s;
                // The shulker mover path still collides with blocks, so a mob is not pushed into
                // walls.
                mob.move(MoverType.SHULKER, new Vec3(px, py, pz));

                // Velocity into the body is taken off.
                Vec3 v = mob.getDeltaMovement();
                double nx = this.contact.nx * ca + this.contact.nz * sa;
                double nz = -this.contact.nx * sa + this.contact.nz * ca;
                // Only the part of the velocity moving into the body is removed. Motion along or
                // away from it is kept.
                double into = v.x * nx + v.y * this.contact.ny + v.z * nz;
                if (into < 0) {
                    mob.setDeltaMovement(v.subtract(nx * into, this.contact.ny * into, nz * into));
                }
                // Marks the velocity to be sent to the client.
                mob.hurtMarked = true;
            }
        }
    }

    /**
     * Whether an entity is on or close to the active Behemoth's body, or borne by its throat.
     */
    public static boolean bears(Entity player) {
        if (!(player.level() instanceof ServerLevel server)) {
            return false;
        }
        WeakReference<BehemothEntity> held = ACTIVE.get(server);
        BehemothEntity behemoth = held == null ? null : held.get();
        if (behemoth == null || !behemoth.posed || behemoth.isRemoved()) {
            return false;
        }
        double s = behemoth.scale();
        double a = -Math.toRadians(behemoth.getYRot());
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        double bx = player.getX() - behemoth.getX();
        double by = player.getY() - behemoth.getY();
        double bz = player.getZ() - behemoth.getZ();
        float cx = (float) ((bx * ca - bz * sa) / s);
        float cy = (float) (by / s);
        float cz = (float) ((bx * sa + bz * ca) / s);
        return behemoth.body.near(cx, cy, cz, (float) (BEARING_MARGIN / s))
                || behemoth.throat.bears(player);
    }

    /** Whether an entity is borne by the active Behemoth's throat. */
    public static boolean within(Entity e) {
        if (e.level() instanceof ServerLevel server) {
            BehemothEntity behemoth = active(server);
            return behemoth != null && behemoth.posed && behemoth.throat.bears(e);
        }
        return false;
    }

    /**
     * The height of the natural ground here: scanned from loaded terrain where it can be, and
     * otherwise the generated height. NaN where there is none.
     */
    public static double ground(ServerLevel level, double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // No walkable surface under a ceiling.
        if (level.dimensionType().hasCeiling()) {
            // Under a ceiling there is no surface to walk on.
            return Double.NaN;
        }
        int top = scanned(level, bx, bz, (gx, gz)
                -> BehemothPrints.generated(level, gx, gz));
        if (top == Integer.MIN_VALUE) {
            top = BehemothPrints.generated(level, bx, bz);
        }
        // At or below the build floor counts as no ground.
        return top <= level.getMinBuildHeight() ? Double.NaN : top;
    }

    /**
     * The loaded terrain's height here, or {@link Integer#MIN_VALUE} in the abyss or where the
     * chunk is not loaded.
     */
    private static int scanned(ServerLevel level, int bx, int bz, BehemothPrints.Natural natural) {
        // MIN_VALUE tells the callers to use the generated height instead.
        return BehemothPrints.abyss(level) || BehemothPrints.loaded(level, bx, bz) == null ? Integer.MIN_VALUE
                : BehemothPrints.scanTerrain(level, bx, bz, natural);
    }

    private double groundAt(ServerLevel server, double x, double z) {
        // No walkable surface under a ceiling.
        if (server.dimensionType().hasCeiling()) {
            // Under a ceiling there is no surface to walk on.
            return Double.NaN;
        }
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Unloaded columns fall back to the cached generated height. NaN becomes MIN_VALUE, and
        // the cast truncates the height.
        int top = scanned(server, bx, bz, (gx, gz) -> {
            double raised = this.raised(server, gx, gz);
            return Double.isNaN(raised) ? Integer.MIN_VALUE : (int) raised;
        });
        if (top != Integer.MIN_VALUE) {
            return top <= server.getMinBuildHeight() ? Double.NaN : top;
        }
        // Not loaded: the generated height.
        return this.raised(server, bx, bz);
    }

    /**
     * The generated surface height under a cell, or NaN where there is none, cached per four by
     * four block cell.
     */
    private double raised(ServerLevel server, int bx, int bz) {
        // Packs the cell into one key: bx >> 2 in the high 32 bits and bz >> 2 in the low 32. The
        // shift floors negatives, so blocks -4 to -1 share cell -1. The mask keeps a negative bz
        // from sign-extending over the high half.
        long key = ((long) (bx >> 2) << 32) | ((bz >> 2) & 0xFFFFFFFFL);
        Double known = this.generated.get(key);
        if (known != null) {
            return known;
        }
        // Past 16384 cells the whole cache is dropped, which bounds its memory. Heights are simply
        // fetched again.
        if (this.generated.size() > 16_384) {
            this.generated.clear();
        }
        int g = BehemothPrints.generated(server, bx, bz);
        double value = g <= server.getMinBuildHeight() ? Double.NaN : g;
        this.generated.put(key, value);
        return value;
    }

    /**
     * The height supporting a foot at this point: the highest ground at it and at four points a
     * scaled span around it.
     */
    private double footing(ServerLevel server, double x, double z) {
        // For example, height 900 gives a span of about 18 blocks. The highest of five samples
        // carries the foot over small dips.
        double r = FOOTING_SPAN * this.scale();
        double best = this.groundAt(server, x, z);
        best = higher(best, this.groundAt(server, x + r, z));
        best = higher(best, this.groundAt(server, x - r, z));
        best = higher(best, this.groundAt(server, x, z + r));
        best = higher(best, this.groundAt(server, x, z - r));
        return best;
    }

    /** The higher of two heights, where NaN means none. */
    private static double higher(double a, double b) {
        // NaN only when both are NaN. Math.max alone would let one missing sample blank out the
        // others.
        return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.max(a, b);
    }

    /**
     * Whether there is ground at every sample along the way to a target.
     */
    private boolean groundAllTheWay(ServerLevel server, double x, double z, double tx, double tz) {
        double length = Math.sqrt((tx - x) * (tx - x) + (tz - z) * (tz - z));
        // At least one check. Samples start at i = 1, so the start is skipped and the target
        // itself is always tested. For example, 1500 blocks gives ceil(12.5) = 13 samples.
        int checks = Math.max(1, (int) Math.ceil(length / WAY_CHECK));
        for (int i = 1; i <= checks; i++) {
            double t = (double) i / checks;
            if (Double.isNaN(this.groundAt(server, x + (tx - x) * t, z + (tz - z) * t))) {
                return false;
            }
        }
        return true;
    }

    /** Whether there is no ground a look-ahead away in a direction, or at the given distance if nearer. */
    private boolean voidToward(ServerLevel server, double x, double z, double rad, double until) {
        // For example, height 900 gives 260 * 0.818 + 40, about 253 blocks ahead, unless the
        // target is nearer.
        double ahead = Math.min(LOOK_AHEAD * this.scale() + 40.0, until);
        return Double.isNaN(this.groundAt(server, x - Math.sin(rad) * ahead, z + Math.cos(rad) * ahead));
    }

    /**
     * Sends its state to players within view range, once the feet are primed.
     */
    void broadcast(ServerLevel server) {
        // Until the feet are primed nothing is sent and dirty stays set, so the next tick retries.
        if (!this.feet.primed()) {
            return;
        }
        this.fight.dirty = false;
        BehemothStatePayload payload = BehemothStatePayload.of(this.getId(),
                this.getX(), this.getY(), this.getZ(), this.getYRot(),
                this.behemothHeight, (float) this.speed, (float) this.phase,
                this.mouth, this.turnRate, this.walker.rise(), this.walker.pitch(), this.walker.roll(), this.walker.neck(),
                this.drive.lookYaw, this.drive.lookPitch,
                this.feet, this.cry, this.voiceAt, this.fight, this.throat.tear,
                this.throat.snapped, this.throat.tornAt);
        for (ServerPlayer player : server.players()) {
            double dx = player.getX() - this.getX();
            double dz = player.getZ() - this.getZ();
            // Horizontal distance only; height does not matter.
            if (dx * dx + dz * dz <= VIEW_RANGE * VIEW_RANGE) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        this.forgetActive();
        this.fight.discardProxies();
        this.throat.discard();
        if (this.level() instanceof ServerLevel server) {
            this.vomit.unloaded(server);
        }
        // Only a destroying removal clears the record and the Colossi. Unloading keeps them.
        if (this.level() instanceof ServerLevel server && reason.shouldDestroy()) {
            BehemothState.Record record = BehemothState.get(server).record(server);
            if (record != null && record.uuid.equals(this.getUUID())) {
                BehemothColossi.get(server).clear(server);
            }
            BehemothState.get(server).forget(server, this.getUUID());
            BehemothStatePayload gone = BehemothStatePayload.gone(this.getId());
            // The removal goes to every player on the level, not just those in view range.
            for (ServerPlayer player : server.players()) {
                PacketDistributor.sendToPlayer(player, gone);
            }
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        this.forgetActive();
        this.fight.discardProxies();
        this.throat.discard();
        if (this.level() instanceof ServerLevel server) {
            this.vomit.unloaded(server);
        }
        super.onRemovedFromLevel();
    }

    private void forgetActive() {
        if (this.level() instanceof ServerLevel server) {
            WeakReference<BehemothEntity> held = ACTIVE.get(server);
            // Only its own entry is removed, so a newer one registered for this level stays.
            if (held != null && held.get() == this) {
                ACTIVE.remove(server);
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability hurts it.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void checkDespawn() {
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // It cannot be teleported to another level.
        return level == this.level() && super.teleportTo(level, x, y, z, relative, yRot, xRot);
    }

    @Override
    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        // A transition to another level returns null, so it stays.
        return transition.newLevel() == this.level() ? super.changeDimension(transition) : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("BehemothHeight", this.behemothHeight);
        tag.putBoolean("BehemothWalking", this.walking);
        tag.putBoolean("BehemothHasHome", this.hasHome);
        tag.putDouble("BehemothHomeX", this.homeX);
        tag.putDouble("BehemothHomeZ", this.homeZ);
        tag.putDouble("BehemothTerritory", this.territory);
        tag.putBoolean("BehemothHasTarget", this.hasTarget);
        tag.putDouble("BehemothTargetX", this.targetX);
        tag.putDouble("BehemothTargetZ", this.targetZ);
        tag.putInt("BehemothIdle", this.idleTicks);
        tag.putDouble("BehemothPhase", this.phase);
        // A cry under way is not saved; the countdown starts over instead.
        tag.putInt("BehemothNextCry", this.cryClock >= 0 || this.braking >= 0 ? 1800 : this.nextCry);
        tag.putBoolean("BehemothRegistered", this.registered);
        this.fight.save(tag, this.level().getGameTime());
        this.throat.save(tag, this.level().getGameTime());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("BehemothHeight")) {
            // A missing height keeps the default, and a stored one is clamped.
            this.behemothHeight = Mth.clamp(tag.getFloat("BehemothHeight"), MIN_HEIGHT, MAX_HEIGHT);
        }
        // A missing tag means walking.
        this.walking = !tag.contains("BehemothWalking") || tag.getBoolean("BehemothWalking");
        this.hasHome = tag.getBoolean("BehemothHasHome");
        this.homeX = tag.getDouble("BehemothHomeX");
        this.homeZ = tag.getDouble("BehemothHomeZ");
        this.territory = Math.max(0.0, tag.getDouble("BehemothTerritory"));
        this.hasTarget = tag.getBoolean("BehemothHasTarget");
        this.targetX = tag.getDouble("BehemothTargetX");
        this.targetZ = tag.getDouble("BehemothTargetZ");
        this.idleTicks = tag.getInt("BehemothIdle");
        this.phase = tag.getDouble("BehemothPhase");
        // At least 1, so a stored zero or negative value still counts down.
        this.nextCry = tag.contains("BehemothNextCry") ? Math.max(1, tag.getInt("BehemothNextCry")) : 1800;
        this.registered = tag.getBoolean("BehemothRegistered");
        // Loaded as grounded, so it eases from its saved height rather than snapping.
        this.grounded = true;
        this.fight.load(tag, this.level().getGameTime());
        this.throat.load(tag, this.level().getGameTime());
    }
}
