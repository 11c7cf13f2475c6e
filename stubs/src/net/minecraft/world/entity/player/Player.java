// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Collections;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float experienceProgress;
    /**
     * Null here; Minecraft builds the player's inventory menu at construction.
     */
    public final InventoryMenu inventoryMenu = null;

    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Null here; Minecraft returns the player's own food data.
     */
    public FoodData getFoodData() {
        return null;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    /**
     * Null here; Minecraft returns the profile given at construction.
     */
    public GameProfile getGameProfile() {
        return null;
    }

    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return false;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return false;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void refreshDisplayName() {
    }

    public void awardStat(ResourceLocation stat) {
    }

    public void awardStat(Stat<?> stat) {
    }

    public void awardStat(ResourceLocation stat, int amount) {
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean mayBuild() {
        return false;
    }

    public boolean mayInteract(Level level, BlockPos pos) {
        return false;
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameMode) {
        return false;
    }

    public boolean canUseGameMasterBlocks() {
        return false;
    }

    public boolean isScoping() {
        return false;
    }

    public void stopFallFlying() {
    }

    public float getCurrentItemAttackStrengthDelay() {
        return 0.0F;
    }

    public void causeFoodExhaustion(float exhaustion) {
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return null;
    }

    public void giveExperienceLevels(int levels) {
    }

    public void giveExperiencePoints(int points) {
    }

    public boolean canHarmPlayer(Player other) {
        return false;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return false;
    }

    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        return false;
    }

    /**
     * Zero here; Minecraft reads the block interaction range attribute, 4.5 by default.
     */
    public double blockInteractionRange() {
        return 0.0;
    }

    /**
     * Zero here; Minecraft reads its attribute, 3 by default.
     */
    public double entityInteractionRange() {
        return 0.0;
    }

    /**
     * Zero here; Minecraft scales the attack ticker into the range 0 to 1.
     */
    public float getAttackStrengthScale(float adjustTicks) {
        return 0.0F;
    }

    public void resetAttackStrengthTicker() {
    }

    public void crit(Entity target) {
    }

    public void magicCrit(Entity target) {
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Collections.emptyList();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Null here; Minecraft gives ItemStack.EMPTY for empty slots.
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
