package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModSoundsThrone;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One of Panoptes' eyes.
 *
 * <p>An immobile target tied to its boss. It emerges, watches, aims, shuts
 * and fades; while open, player blows count against it, and three counted
 * hits shut it. The boss positions it and sets its gaze.</p>
 */
public class PanoptesOculusEntity extends Mob implements Enemy {

    /**
     * Immobile and physics-free. The boss places it with driveTo, and it gives no experience.
     */
    public PanoptesOculusEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.xpReward = 0;
        // Never culled by the renderer, however far away the eye is.
        this.noCulling = true;
    }

    /**
     * hurt never passes damage on to Mob, so counted blows do not lower this health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    // ------------------------------------------------ synced instrument -

    public static final int KIND_FACE = 0;
    /**
     * Kind, state and index are synced as bytes.
     */
    public static final int KIND_VERTEX = 1;

    /**
     * The state codes are stored in DATA_STATE; open() treats only WATCH and AIM as open.
     */
    public static final int STATE_EMERGE = 0;
    public static final int STATE_WATCH = 1;
    public static final int STATE_AIM = 2;
    public static final int STATE_SHUT = 3;
    public static final int STATE_FADE = 4;

    /** Opening duration in ticks; fading takes FADE_TICKS. */
    public static final int EMERGE_TICKS = 30;
    public static final int FADE_TICKS = 24;

    /** Hits on one open eye to shut it. */
    public static final int HITS_TO_SHUT = 3;

    /** Minimum ticks between two counted hits on the same open eye, so one
     *  sweep or flurry does not count several times. */
    public static final int HIT_SPACING = 4;

    /** Entity event: the eye was struck (visible flash). */
    public static final byte EVENT_STRUCK = 101;

    static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.BYTE);
    static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.BYTE);
    /** Game time the current state began (0 or less: long settled). */
    static final EntityDataAccessor<Long> DATA_STATE_START =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.LONG);
    /**
     * Counted hits, capped at HITS_TO_SHUT. Reset when the state becomes WATCH or EMERGE.
     */
    static final EntityDataAccessor<Byte> DATA_HITS =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.BYTE);
    /** Index of this eye among the boss's eyes. */
    static final EntityDataAccessor<Byte> DATA_INDEX =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.BYTE);
    /** Boss entity id; the eye discards itself once the boss is gone. */
    static final EntityDataAccessor<Integer> DATA_BOSS =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.INT);
    /** The eye's gaze direction. */
    static final EntityDataAccessor<Vector3f> DATA_LOOK =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.VECTOR3);
    /** Game time the eye reopens at after being shut. */
    static final EntityDataAccessor<Long> DATA_REOPEN_AT =
            SynchedEntityData.defineId(PanoptesOculusEntity.class, EntityDataSerializers.LONG);

    /** Server-side: the last moment a hit was counted against this open eye. */
    private long lastCounted = -100L;

    /** Client-side flash after a blow. */
    private float struckFlash;
    private float struckFlashO;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_KIND, (byte) KIND_FACE);
        builder.define(DATA_STATE, (byte) STATE_EMERGE);
        builder.define(DATA_STATE_START, 0L);
        builder.define(DATA_HITS, (byte) 0);
        builder.define(DATA_INDEX, (byte) 0);
        // -1 until setup runs. Until a living PanoptesEntity is found under this id, the server
        // tick discards the eye.
        builder.define(DATA_BOSS, -1);
        builder.define(DATA_LOOK, new Vector3f(0, 0, 1));
        builder.define(DATA_REOPEN_AT, 0L);
    }

    public int kind() { return entityData.get(DATA_KIND); }
    public int state() { return entityData.get(DATA_STATE); }

    /** Ticks spent in the current state, smooth on the client. */
    public float stateAge(float partialTick) {
        long start = entityData.get(DATA_STATE_START);
        // A start of 0 or less reads as 10000 ticks, i.e. long settled. Example: start 1000, time
        // 1005, partial 0.5 gives 5.5. The result never goes below 0.
        return start <= 0 ? 10000 : Math.max(0, (float) (level().getGameTime() - start) + partialTick);
    }

    public int hits() { return entityData.get(DATA_HITS); }
    public int index() { return entityData.get(DATA_INDEX); }
    public int bossId() { return entityData.get(DATA_BOSS); }

    /** Unit gaze vector. */
    public Vector3f look() {
        Vector3f v = new Vector3f(entityData.get(DATA_LOOK));
        // The synced vector is copied before it is changed. A near-zero gaze falls back to +Z
        // instead of normalizing to NaN.
        return v.lengthSquared() < 1.0E-6f ? v.set(0, 0, 1) : v.normalize();
    }

    public long reopenAt() { return entityData.get(DATA_REOPEN_AT); }

    public boolean open() {
        int s = state();
        // This decides both whether blows count and whether the eye is pickable.
        return s == STATE_WATCH || s == STATE_AIM;
    }

    /** Client flash fraction, interpolated between ticks. */
    public float struckFlash(float partialTick) {
        return Mth.lerp(partialTick, struckFlashO, struckFlash);
    }

    // --------------------------------------------------- server hooks ---

    /** Links the eye to its boss, kind and index, and starts it emerging. */
    void setup(PanoptesEntity boss, int kind, int index) {
        entityData.set(DATA_BOSS, boss.getId());
        entityData.set(DATA_KIND, (byte) kind);
        // Indices above 127 wrap negative in the byte cast.
        entityData.set(DATA_INDEX, (byte) index);
        setState(STATE_EMERGE);
    }

    void setState(int state) {
        // Only WATCH and EMERGE clear the hits and the reopen time. SHUT keeps hits at
        // HITS_TO_SHUT; setReopenAt sets the reopen time separately.
        entityData.set(DATA_STATE_START, level().getGameTime());
        entityData.set(DATA_STATE, (byte) state);
        if (state == STATE_WATCH || state == STATE_EMERGE) {
            entityData.set(DATA_HITS, (byte) 0);
            entityData.set(DATA_REOPEN_AT, 0L);
        }
    }

    void setReopenAt(long time) { entityData.set(DATA_REOPEN_AT, time); }

    /** Turns the gaze toward the given point. */
    void lookAt(Vec3 point) {
        // Measured from the same centre as centre(). A target at the centre leaves the previous
        // gaze unchanged.
        Vec3 d = point.subtract(position().add(0, getBbHeight() * 0.5, 0));
        if (d.lengthSqr() > 1.0E-6) {
            d = d.normalize();
            entityData.set(DATA_LOOK, new Vector3f((float) d.x, (float) d.y, (float) d.z));
        }
    }

    /** The eye's centre. */
    public Vec3 centre() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    /** Places the entity so that its centre sits at the given point. */
    void driveTo(Vec3 centre) {
        // Inverse of centre(): the feet go half the box height below the given point.
        setPos(centre.x, centre.y - getBbHeight() * 0.5, centre.z);
    }

    /** The player behind the blow, unless a spectator. */
    @Nullable
    private static Player striker(DamageSource source) {
        Entity e = source.getEntity();
        // getEntity is the causing entity, so a player's projectile also counts.
        if (e instanceof Player p && !p.isSpectator()) return p;
        return null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved()) return false;
        Player player = striker(source);

        // Only a player's blow on an open eye counts. A melee or divine sweep
        // blow with the Astral Godblade shuts it at once; other blows count
        // one each, spaced by HIT_SPACING.
        if (player == null || !open()) return false;

        long now = level().getGameTime();
        boolean blade = (source.is(DamageTypes.PLAYER_ATTACK) || source.is(ModDamageTypes.DIVINE_SWEEP))
                && player.getMainHandItem().is(ModItems.ASTRAL_GODBLADE.get());
        // Blade blows skip the spacing check but still restart it.
        if (!blade && now - lastCounted < HIT_SPACING) return false;
        lastCounted = now;

        // Example: with 1 hit, a normal blow gives 2, while a blade blow gives min(3, 4) = 3 and
        // shuts the eye.
        int hits = Math.min(HITS_TO_SHUT, hits() + (blade ? HITS_TO_SHUT : 1));
        entityData.set(DATA_HITS, (byte) hits);
        level().broadcastEntityEvent(this, EVENT_STRUCK);
        if (level() instanceof ServerLevel level) {
            Vec3 c = centre();
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 10, 0.4, 0.4, 0.4, 0.12);
            level.playSound(null, c.x, c.y, c.z, ModSoundsThrone.WOUND.get(),
                    SoundSource.HOSTILE, 1.4f, 1.5f + hits * 0.15f);
            if (hits >= HITS_TO_SHUT) {
                setState(STATE_SHUT);
                level.playSound(null, c.x, c.y, c.z, ModSoundsThrone.OCULUS_SHUT.get(),
                        SoundSource.HOSTILE, 3.0f, 1.0f);
                level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            }
        }
        // super.hurt is never called, so there is no health loss, knockback or hurt animation from
        // Mob.
        return true;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_STRUCK) {
            // The flash then decays by 0.8 each client tick, to about 0.11 after 10 ticks.
            struckFlash = 1.0f;
            return;
        }
        super.handleEntityEvent(id);
    }

    // ---------------------------------------------------------- ticking -

    @Override
    public void tick() {
        super.tick();
        // Motion is zeroed every tick, so only driveTo moves the eye.
        setDeltaMovement(Vec3.ZERO);
        clearFire();
        if (level().isClientSide) {
            struckFlashO = struckFlash;
            struckFlash *= 0.8f;
            return;
        }
        // Without a living boss the eye goes too.
        if (!(level().getEntity(bossId()) instanceof PanoptesEntity boss) || !boss.isAlive()) {
            // discard removes the eye without a death, loot or experience.
            discard();
        }
    }

    @Override
    protected void registerGoals() {
        // No goals; the boss drives the eye.
    }

    /**
     * A closed eye cannot be targeted or struck.
     */
    @Override
    public boolean isPickable() { return open(); }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) {}

    @Override
    public boolean canBeAffected(MobEffectInstance effect) { return false; }

    /** Eyes never despawn. */
    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    public boolean shouldDropExperience() { return false; }

    @Override
    public boolean fireImmune() { return false; }
}
