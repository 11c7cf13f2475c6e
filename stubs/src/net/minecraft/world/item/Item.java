// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Map<DataComponentType<?>, Object> components;

    /**
     * Only the stack size, max damage and explicit components are kept; the rarity, fire
     * resistance, remainder, food and attribute settings in Properties are dropped, whereas
     * Minecraft turns them into default components.
     */
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.components = Collections.unmodifiableMap(new HashMap<>(properties.components));
    }

    @Override
    public Item asItem() { return this; }

    /** The components every stack of this item starts with. */
    Map<DataComponentType<?>, Object> defaultComponents() { return this.components; }

    int getDefaultMaxStackSize() { return this.maxStackSize; }
    int getMaxDamage() { return this.maxDamage; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    /**
     * Empty here, unlike Minecraft's id built from the item's registry name.
     */
    public String getDescriptionId() { return ""; }
    protected String getOrCreateDescriptionId() { return ""; }
    /**
     * Null here rather than a translated name.
     */
    public Component getName(ItemStack stack) { return null; }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Passes with EMPTY, not with the held stack as Minecraft does, and never starts eating
        // food.
        return InteractionResultHolder.pass(ItemStack.EMPTY);
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) { return stack; }
    /**
     * Always NONE here, even for food, which Minecraft animates as eating.
     */
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {}
    public void onUseTick(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {}
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public boolean isFoil(ItemStack stack) { return false; }
    public boolean isBarVisible(ItemStack stack) { return false; }
    public int getEnchantmentValue() { return 0; }
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) { return false; }
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) { return false; }
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) { return 0.0F; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    // Host-loader extension points the mod overrides.
    public int getEntityLifespan(ItemStack stack, Level level) { return 0; }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return false; }
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) { return false; }
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) { return false; }
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) { return false; }

    public interface TooltipContext {}

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        @Nullable
        Item craftingRemainingItem;
        @Nullable
        FoodProperties food;
        ItemAttributeModifiers attributeModifiers = ItemAttributeModifiers.EMPTY;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** A damageable item stacks to one. */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            this.attributeModifiers = modifiers;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            this.components.put(type, value);
            return this;
        }
    }
}
