// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import java.util.Collections;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected int xpReward;
    protected MoveControl moveControl;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;

    /**
     * Unlike the real constructor, this one neither calls registerGoals nor builds navigation and
     * controls, so both selectors start empty.
     */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes();
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return null;
    }

    protected BodyRotationControl createBodyControl() {
        return null;
    }

    /**
     * Null here, where a real mob returns the navigation built when it was constructed.
     */
    public PathNavigation getNavigation() {
        return null;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return null;
    }

    public Sensing getSensing() {
        return null;
    }

    protected void customServerAiStep() {
    }

    protected void updateControlFlags() {
    }

    // targets and combat

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isAggressive() {
        return false;
    }

    public void setAggressive(boolean aggressive) {
    }

    public boolean doHurtTarget(Entity target) {
        return false;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return false;
    }

    public boolean canAttackType(EntityType<?> type) {
        return false;
    }

    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
    }

    // spawning and persistence

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    public MobSpawnType getSpawnType() {
        return null;
    }

    public boolean isSpawnCancelled() {
        return false;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void checkDespawn() {
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    public int getMaxSpawnClusterSize() {
        return 0;
    }

    public <T extends Mob> T convertTo(EntityType<T> type, boolean transferInventory) {
        return null;
    }

    // state

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
    }

    public boolean isLeashed() {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    public void restrictTo(BlockPos pos, int distance) {
    }

    public boolean hasRestriction() {
        return false;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return null;
    }

    // sounds and head

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 0;
    }

    public void playAmbientSound() {
    }

    public int getMaxHeadYRot() {
        return 0;
    }

    // equipment

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Collections.emptyList();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Null here for every slot, and setItemSlot below drops the stack. A real mob returns the
        // stored stack, or an empty stack when the slot holds nothing.
        return null;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
