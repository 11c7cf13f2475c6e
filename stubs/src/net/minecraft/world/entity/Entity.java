// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Keeps plain state (type, level, id, UUID, random, synced data, position, motion, rotation, tags); no world
 * simulation.
 */
public abstract class Entity extends AttachmentHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private Pose pose = Pose.STANDING;

    public int tickCount;
    public int invulnerableTime;
    public float fallDistance;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public boolean noCulling;
    public float xRotO;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Only the subclass defines entries on this builder, unlike the game, which first defines
        // its own shared entity flags, air supply and name entries.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * Always null in this stub, unlike the game, which returns the level's server.
     */
    public MinecraftServer getServer() {
        return null;
    }

    // position and motion

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /**
     * The getRandom coordinate methods return the exact position, unlike the game, which adds a
     * random offset scaled by the bounding box.
     */
    public double getRandomX(double scale) {
        return x;
    }

    public double getRandomY() {
        return y;
    }

    public double getRandomZ(double scale) {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /**
     * The partial-tick argument is ignored here, in getEyePosition, getViewXRot and getViewYRot,
     * unlike the game, which interpolates between old and current values.
     */
    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public float getEyeHeight() {
        EntityDimensions dimensions = getDimensions(pose);
        return dimensions == null ? 0.0F : dimensions.eyeHeight();
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public float getViewXRot(float partialTick) {
        return xRot;
    }

    public float getViewYRot(float partialTick) {
        return yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /**
     * Unlike the game, this overload does not also copy the new position and rotation into the
     * old-position fields through setOldPosAndRot.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(Vec3 pos) {
        setPos(pos);
    }

    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * Always false with no movement in this stub, unlike the game, which moves the entity,
     * possibly into another level.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        return false;
    }

    /**
     * lerpTo, move, moveRelative and both push methods do nothing here, unlike the game, where
     * they change position or motion.
     */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    }

    public void move(MoverType type, Vec3 movement) {
    }

    public void moveRelative(float amount, Vec3 relative) {
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(new Vec3(deltaMovement.x + add.x, deltaMovement.y + add.y, deltaMovement.z + add.z));
    }

    public void absRotateTo(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public void markHurt() {
        hurtMarked = true;
    }

    public void push(double x, double y, double z) {
    }

    public void push(Entity entity) {
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Always 0 here, unlike the game, which gives the entity's default gravity unless no-gravity
     * is set.
     */
    public final double getGravity() {
        return 0.0;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public int getMaxFallDistance() {
        return 0;
    }

    public boolean canTrample(BlockState state, BlockPos pos, float fallDistance) {
        return false;
    }

    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // size

    public EntityDimensions getDimensions(Pose pose) {
        return type == null ? null : type.getDimensions();
    }

    public float getBbWidth() {
        EntityDimensions dimensions = getDimensions(pose);
        return dimensions == null ? 0.0F : dimensions.width();
    }

    public float getBbHeight() {
        EntityDimensions dimensions = getDimensions(pose);
        return dimensions == null ? 0.0F : dimensions.height();
    }

    public void refreshDimensions() {
    }

    public AABB getBoundingBox() {
        EntityDimensions dimensions = getDimensions(pose);
        return dimensions == null ? null : dimensions.makeBoundingBox(position());
    }

    protected AABB makeBoundingBox() {
        return null;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    // life

    public void tick() {
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void onAddedToLevel() {
    }

    public void onRemovedFromLevel() {
    }

    public boolean isAddedToLevel() {
        return false;
    }

    public boolean shouldBeSaved() {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        return false;
    }

    public void restoreFrom(Entity entity) {
    }

    public void handleEntityEvent(byte id) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    // damage

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    /**
     * Always false here, unlike the game, whose base entity returns true.
     */
    public boolean isAttackable() {
        return false;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public PlayerTeam getTeam() {
        return null;
    }

    public ProjectileDeflection deflection(Projectile projectile) {
        return ProjectileDeflection.NONE;
    }

    public void thunderHit(ServerLevel level, LightningBolt lightning) {
    }

    public boolean fireImmune() {
        return false;
    }

    public boolean isOnFire() {
        return false;
    }

    public void clearFire() {
    }

    public void igniteForSeconds(float seconds) {
    }

    public int getRemainingFireTicks() {
        return 0;
    }

    public void setRemainingFireTicks(int ticks) {
    }

    public boolean displayFireAnimation() {
        return false;
    }

    public boolean canFreeze() {
        return false;
    }

    /**
     * Air supply reads 0 and setAirSupply is ignored, unlike the game, which stores it and
     * defaults it and its maximum to 300.
     */
    public int getAirSupply() {
        return 0;
    }

    public void setAirSupply(int air) {
    }

    public int getMaxAirSupply() {
        return 0;
    }

    // fluids and state flags

    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isInWaterOrBubble() {
        return false;
    }

    public boolean isInWaterRainOrBubble() {
        return false;
    }

    public FluidType getEyeInFluidType() {
        return null;
    }

    public boolean isInWall() {
        return false;
    }

    protected boolean updateInWaterStateAndDoFluidPushing() {
        return false;
    }

    public boolean isPushedByFluid() {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return false;
    }

    public boolean isCrouching() {
        return false;
    }

    public boolean isSteppingCarefully() {
        return false;
    }

    public boolean isSprinting() {
        return false;
    }

    public void setSprinting(boolean sprinting) {
    }

    public boolean isControlledByLocalInstance() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    public boolean is(Entity entity) {
        return this == entity;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    /**
     * Null here, unlike the game, whose base entity returns a pass result.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return null;
    }

    // riding

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public List<Entity> getPassengers() {
        return Collections.unmodifiableList(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public Iterable<Entity> getIndirectPassengers() {
        return Collections.emptyList();
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    /**
     * Always refuses, so in this stub vehicle stays null and the passenger list stays empty,
     * making isPassenger and isVehicle always false.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        return false;
    }

    public void stopRiding() {
    }

    public void ejectPassengers() {
    }

    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    protected boolean canRide(Entity vehicle) {
        return false;
    }

    protected void removePassenger(Entity passenger) {
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position();
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return Vec3.ZERO;
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return position();
    }

    public boolean shouldRiderSit() {
        return false;
    }

    // dimensions and portals

    public void setPortalCooldown() {
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    /**
     * Always false, and changeDimension always null, unlike the game, where the base entity may
     * change dimension.
     */
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    public Entity changeDimension(DimensionTransition transition) {
        return null;
    }

    // names, tags, data

    public Component getName() {
        // The name methods give null or false and setCustomName is ignored, unlike the game, which
        // falls back from the custom name to the type name.
        return null;
    }

    public Component getDisplayName() {
        return null;
    }

    protected Component getTypeName() {
        return null;
    }

    public Component getCustomName() {
        return null;
    }

    public void setCustomName(Component name) {
    }

    public boolean hasCustomName() {
        return false;
    }

    public void setCustomNameVisible(boolean visible) {
    }

    public boolean shouldShowName() {
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    @Nullable
    public ItemStack getWeaponItem() {
        return null;
    }

    public DamageSources damageSources() {
        return level == null ? null : level.damageSources();
    }

    public void gameEvent(Holder<GameEvent> event) {
    }

    public ItemStack getPickResult() {
        return null;
    }

    // sound and drops

    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public SoundSource getSoundSource() {
        return null;
    }

    /**
     * Spawns nothing and returns null, unlike the game, which drops the stack as an item entity
     * when the level is server-side.
     */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return null;
    }

    // distances

    public float distanceTo(Entity entity) {
        return (float) Math.sqrt(distanceToSqr(entity));
    }

    public double distanceToSqr(Entity entity) {
        return distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
