package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothWeakPoints;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A weak point of a Behemoth, shown to one player. It stands still in the
 * given box, shows the point's remaining life in its name and bar, and hands
 * every blow on to the Behemoth's {@link BehemothFight} instead of taking
 * damage itself.
 */
public class BehemothWeakPointEntity extends LivingEntity {

    /** Which hit this presents, indexing {@link BehemothWeakPoints}. */
    static final EntityDataAccessor<Integer> DATA_HIT = SynchedEntityData
            .defineId(BehemothWeakPointEntity.class, EntityDataSerializers.INT);

    /** Id of the player this point is shown for, or -1. */
    static final EntityDataAccessor<Integer> DATA_FOR = SynchedEntityData
            .defineId(BehemothWeakPointEntity.class, EntityDataSerializers.INT);

    /** What is left of this life point, as the server tells it; shown in the name. */
    static final EntityDataAccessor<Long> DATA_LIFE = SynchedEntityData
            .defineId(BehemothWeakPointEntity.class, EntityDataSerializers.LONG);

    /** Client-side placement hook; null when none is set. */
    public static volatile Placer clientPlacer;

    /**
     * Box set by place. Until then the default bounding box is used.
     */
    @Nullable
    private AABB organ;

    /**
     * -1 until setup; behemoth() then returns null.
     */
    private int behemothId = -1;

    /** Game time of the last placement; the server discards this once it is stale. */
    @Nullable
    private long placedAt;

    /** The player whose blow is being applied, set only during {@link #hurt}. */
    @Nullable
    private Player striking;

    /** Where a hit landed, if known. */
    @Nullable
    Vec3 hitAt;

    /** Whether the client placed this, and whether it may then be picked. */
    private boolean placedByClient;
    private boolean clientPickable;

    public BehemothWeakPointEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Combined with aiStep doing nothing, the entity never moves on its own.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.noCulling = true;
    }

    /** Health only serves as the bar: {@link #showLife} sets it as a fraction of the maximum. */
    public static AttributeSupplier.Builder createAttributes() {
        // Health is fraction * 1024; for example, a fraction of 0.25 shows 256.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HIT, 0);
        // -1 means no player.
        builder.define(DATA_FOR, -1);
        builder.define(DATA_LIFE, 0L);
    }

    /** The hit this presents, clamped to the table of {@link BehemothWeakPoints}. */
    public int hit() {
        // An out-of-range synced value shows as the nearest end. For example, with 5 hits, 7
        // presents hit 4.
        return Math.max(0, Math.min(BehemothWeakPoints.hitCount() - 1, entityData.get(DATA_HIT)));
    }

    /** Id of the player this is shown for, or -1. */
    public int keptForId() {
        return entityData.get(DATA_FOR);
    }

    /** The weak point this presents. */
    public int point() {
        return BehemothWeakPoints.hitPoint(hit());
    }

    /**
     * Sets the bar to {@code fraction} of full health and the shown life to
     * {@code life}; unchanged values are not set again.
     */
    void showLife(double fraction, double life) {
        // Clamped to at least 0.0001 so health never reaches 0, which would make the entity die. A
        // fraction of 0 gives 0.1024.
        float own = (float) Math.max(0.0001, Math.min(1.0, fraction)) * getMaxHealth();
        // Only changes above a millionth of the maximum (about 0.001 of 1024) are set, so tiny
        // drifts are not resent.
        if (Math.abs(own - getHealth()) > 1.0e-6F * getMaxHealth()) {
            setHealth(own);
        }
        // Rounded and never negative.
        long told = Math.max(0, Math.round(life));
        if (entityData.get(DATA_LIFE) != told) {
            entityData.set(DATA_LIFE, told);
        }
    }

    /** Remaining life of this point. */
    public long pointLife() {
        return entityData.get(DATA_LIFE);
    }

    /** The point's name with its remaining and maximum life. */
    @Override
    public Component getName() {
        return Component.translatable("entity.divinity.behemoth_weak_point.named",
                Component.translatable("behemoth.point." + BehemothWeakPoints.key(point())),
                grouped(pointLife()), grouped(Math.round(BehemothWeakPoints.max(point()))));
    }

    /** Digits grouped by thousands, separated by spaces. */
    static String grouped(long n) {
        // Locale.ROOT groups with commas, which are swapped for spaces. For example, 1234567
        // becomes "1 234 567".
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    /**
     * Sets which point this presents and whose.
     */
    void setup(BehemothEntity behemoth, int hit, Player player) {
        // Kept as an entity id, so the Behemoth is only found in this entity's own level.
        this.behemothId = behemoth.getId();
        entityData.set(DATA_HIT, hit);
        entityData.set(DATA_FOR, player.getId());
    }

    /** Moves this to the given spot with the given box and notes when it was placed. */
    public void place(double x, double y, double z, AABB box) {
        // Set before setPos, which rebuilds the bounding box through makeBoundingBox.
        this.organ = box;
        this.setPos(x, y, z);
        this.setDeltaMovement(Vec3.ZERO);
        // Every placement refreshes this. The server discards the entity once more than 10 ticks
        // pass without one.
        this.placedAt = level().getGameTime();
    }

    /** Places this on the client (see {@link Placer}), pickable or not. */
    public void placeClient(double x, double y, double z, AABB box, boolean pickable) {
        place(x, y, z, box);
        this.placedByClient = true;
        this.clientPickable = pickable;
    }

    /** Clears the client placement. */
    public void unplaceClient() {
        this.placedByClient = false;
        this.clientPickable = false;
    }

    /** Where this was struck, or its position when that is unknown. */
    Vec3 struckAt() {
        return hitAt != null ? hitAt : position();
    }

    /** The placed box, once there is one. */
    @Override
    protected AABB makeBoundingBox() {
        // The box is used as given, not centred on the position.
        return organ != null ? organ : super.makeBoundingBox();
    }

    /** The Behemoth this belongs to, or null once it is gone. */
    @Nullable
    BehemothEntity behemoth() {
        Entity e = behemothId < 0 ? null : level().getEntity(behemothId);
        return e instanceof BehemothEntity b && !b.isRemoved() ? b : null;
    }

    @Override
    public void tick() {
        if (level().isClientSide) {
            // The hook places it each tick; when it declines, the client placement is dropped.
            Placer placer = clientPlacer;
            // Read once into a local because another thread may change the field between the null
            // check and the call.
            if (placer == null || !placer.place(this)) {
                unplaceClient();
            }
            return;
        }
        // Discarded once the Behemoth is gone or it has not been placed for over 10 ticks.
        if (behemoth() == null || level().getGameTime() - placedAt > 10L) {
            discard();
        }
    }

    // Fluids neither track nor push it.
    @Override
    protected boolean updateInWaterStateAndDoFluidPushing() {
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

    // Interacting with a weak point does nothing.
    public static void registerEvents() {
        // Both interaction events are cancelled with PASS, so using a weak point has no effect.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getTarget() instanceof BehemothWeakPointEntity) {
                event.setCancellationResult(InteractionResult.PASS);
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteractSpecific event) -> {
            if (event.getTarget() instanceof BehemothWeakPointEntity) {
                event.setCancellationResult(InteractionResult.PASS);
                event.setCanceled(true);
            }
        });
    }

    // No AI and no movement.
    @Override
    public void aiStep() {
    }

    /** Keeps a client-placed body where it was put. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // A client-placed point ignores position updates from the server.
        if (!placedByClient) {
            super.lerpTo(x, y, z, yRot, xRot, steps);
        }
    }

    /**
     * Routes blows to the Behemoth's fight; blows on sealed points, blows by
     * no player and blows the fight refuses are not taken.
     *
     * @see BehemothFight#admit
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Blows are resolved only on the server.
        if (level().isClientSide || isRemoved()) {
            return false;
        }
        // A kill command just removes it.
        if (source.is(DamageTypes.GENERIC_KILL)) {
            discard();
            return false;
        }
        BehemothEntity behemoth = behemoth();
        if (behemoth == null || !(level() instanceof ServerLevel server)) {
            return false;
        }
        BehemothFight fight = behemoth.fight();
        // Sealed points take no blow; the fight is told instead.
        if (fight.sealed(point())) {
            fight.sealedBlow(server, this, source);
            return false;
        }
        Player attacker = BehemothFight.attacker(source);
        // Blows with no player behind them only glance.
        if (attacker == null) {
            fight.glance(server, this, source);
            return false;
        }
        if (!fight.admit(server, this, attacker)) {
            return false;
        }
        // An admitted blow lands regardless of recent hits.
        invulnerableTime = 0;
        // Set only around super.hurt so actuallyHurt knows who struck. The finally clears it even
        // if hurt throws.
        striking = attacker;
        try {
            return super.hurt(source, amount);
        } finally {
            striking = null;
        }
    }

    /** Passes the damage on to the fight instead of taking health. */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        // Health is left alone; the amount goes to the fight.
        BehemothEntity behemoth = behemoth();
        if (behemoth != null && striking != null && level() instanceof ServerLevel server) {
            behemoth.fight().wound(server, this, striking, amount);
        }
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    /** Always on the server; on the client only when placed there as pickable. */
    @Override
    public boolean isPickable() {
        return !isRemoved() && (!level().isClientSide || (placedByClient && clientPickable));
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return false;
    }

    @Override
    public boolean canBeSeenByAnyone() {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /** Places a weak point on the client each tick. */
    public interface Placer {

        /**
         * @return whether the point was placed
         */
        boolean place(BehemothWeakPointEntity point);
    }
}
