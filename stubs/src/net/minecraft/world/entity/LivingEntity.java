// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Keeps its health; the rest is plain. */
public abstract class LivingEntity extends Entity {
    private float health = 1.0F;

    public int deathTime;
    public int hurtTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean dead;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    /**
     * Unlike the real constructor, this one does not set health to the maximum, so health starts
     * at 1.
     */
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
    }

    // equipment

    public abstract Iterable<ItemStack> getArmorSlots();

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /**
     * Null here, where the real method gives an empty stack when no item is in use.
     */
    public ItemStack getUseItem() {
        return null;
    }

    public boolean isUsingItem() {
        return false;
    }

    public int getTicksUsingItem() {
        return 0;
    }

    public int getUseItemRemainingTicks() {
        return 0;
    }

    public InteractionHand getUsedItemHand() {
        return InteractionHand.MAIN_HAND;
    }

    public void startUsingItem(InteractionHand hand) {
    }

    public void stopUsingItem() {
    }

    public void swing(InteractionHand hand) {
    }

    public boolean isHolding(Item item) {
        return false;
    }

    /**
     * Null here, where the real method gives an empty stack when no projectile is found.
     */
    public ItemStack getProjectile(ItemStack weapon) {
        return null;
    }

    // health and damage

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    /**
     * Always 0 here, below the starting health of 1; the real value comes from the max health
     * attribute.
     */
    public float getMaxHealth() {
        return 0.0F;
    }

    public void heal(float amount) {
    }

    public float getAbsorptionAmount() {
        return 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /**
     * Always false and leaves health unchanged here, so in this stub only setHealth changes
     * health; the real method applies the damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
    }

    public void die(DamageSource source) {
    }

    protected void tickDeath() {
    }

    public void knockback(double strength, double x, double z) {
    }

    protected void doPush(Entity entity) {
    }

    protected void pushEntities() {
    }

    public boolean shouldDropExperience() {
        return false;
    }

    protected boolean shouldDropLoot() {
        return false;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return 1.0F;
    }

    public boolean isInvertedHealAndHarm() {
        return false;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    public boolean canBeSeenAsEnemy() {
        return false;
    }

    public boolean canBeSeenByAnyone() {
        return false;
    }

    public boolean canAttack(LivingEntity target) {
        return false;
    }

    public boolean hasLineOfSight(Entity entity) {
        return false;
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        return false;
    }

    public LivingEntity getLastHurtByMob() {
        return null;
    }

    public int getLastHurtByMobTimestamp() {
        return 0;
    }

    public void setLastHurtByMob(LivingEntity entity) {
    }

    public void setLastHurtByPlayer(Player player) {
    }

    public void setLastHurtMob(Entity entity) {
    }

    public LivingEntity getKillCredit() {
        return null;
    }

    // attributes and effects

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Null and 0 here for every attribute, where the real entity reads its attribute map.
        return null;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return 0.0;
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return 0.0;
    }

    /**
     * No effect is stored here, so hasEffect and getEffect never see it; the real entity keeps
     * active effects.
     */
    public boolean addEffect(MobEffectInstance effect) {
        return false;
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return false;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return false;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.emptyList();
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    public boolean isAffectedByPotions() {
        return false;
    }

    // movement and pose

    public void aiStep() {
    }

    public void setSpeed(float speed) {
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    protected float tickHeadTurn(float yRot, float animStep) {
        return animStep;
    }

    protected void updateWalkAnimation(float partialTick) {
    }

    public boolean onClimbable() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isBaby() {
        return false;
    }

    public float getScale() {
        return 1.0F;
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public AABB getHitbox() {
        return getBoundingBox();
    }

    /**
     * Null here, where every real living entity has a brain.
     */
    public Brain<?> getBrain() {
        return null;
    }
}
