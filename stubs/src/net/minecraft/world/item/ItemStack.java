// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * A count of an item with its data components; behaves for real as far as item, count and
 * components go (components set on the stack over the item's defaults).
 */
public class ItemStack implements net.neoforged.neoforge.common.extensions.IItemStackExtension {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /**
     * Null in this stub, unlike Minecraft's working network codec, so encoding or decoding through
     * it throws.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = null;

    /** Marks a default component removed on this stack. */
    private static final Object REMOVED = new Object();

    @Nullable
    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(asItem(item), count);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    private ItemStack(@Nullable Item item, int count) {
        this(item, count, 0, new HashMap<>());
    }

    private ItemStack(@Nullable Item item, int count, int damage, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.damage = damage;
        this.patch = patch;
    }

    @Nullable
    private static Item asItem(@Nullable ItemLike like) {
        return like == null ? null : like.asItem();
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item item) {
        return this.getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        // Always false, unlike Minecraft, which checks whether the item is in the tag.
        return false;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        this.setCount(this.getCount() + amount);
    }

    public void shrink(int amount) {
        this.grow(-amount);
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, this.getCount());
        ItemStack part = this.copyWithCount(taken);
        this.shrink(taken);
        return part;
    }

    /** Uses up {@code amount}, unless the user is a creative player. */
    public void consume(int amount, @Nullable LivingEntity user) {
        if (!(user instanceof Player player) || !player.hasInfiniteMaterials()) {
            this.shrink(amount);
        }
    }

    public int getMaxStackSize() {
        return this.isEmpty() ? 64 : this.getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return this.copyWithCount(this.getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (this.isEmpty()) return EMPTY;
        return new ItemStack(this.item, count, this.damage, new HashMap<>(this.patch));
    }

    /** This stack's count and components on another item. */
    public ItemStack transmuteCopy(ItemLike item, int count) {
        if (this.isEmpty()) return EMPTY;
        return new ItemStack(asItem(item), count, this.damage, new HashMap<>(this.patch));
    }

    // ---- components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = this.patch.get(type);
        if (value == REMOVED) return null;
        if (value != null) return (T) value;
        return this.isEmpty() ? null : (T) this.getItem().defaultComponents().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = this.get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return this.get(type) != null;
    }

    /** Sets a component and gives back the value it had. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) this.get(type);
        if (value == null) {
            this.remove(type);
        } else {
            this.patch.put(type, value);
        }
        return previous;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = this.get(type);
        if (!this.isEmpty() && this.getItem().defaultComponents().containsKey(type)) {
            this.patch.put(type, REMOVED);
        } else {
            this.patch.remove(type);
        }
        return previous;
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return this.set(type, updater.apply(this.getOrDefault(type, fallback)));
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.effectivePatch().equals(b.effectivePatch());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * System.identityHashCode(stack.getItem()) + Objects.hash(stack.damage, stack.effectivePatch());
    }

    /** The set components with those equal to the item's defaults left out, so equal stacks compare equal. */
    private Map<DataComponentType<?>, Object> effectivePatch() {
        Map<DataComponentType<?>, Object> defaults = this.isEmpty() ? Map.of() : this.getItem().defaultComponents();
        Map<DataComponentType<?>, Object> out = new HashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : this.patch.entrySet()) {
            if (e.getValue() == REMOVED ? defaults.containsKey(e.getKey()) : !e.getValue().equals(defaults.get(e.getKey()))) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    // ---- damage ----

    public int getMaxDamage() {
        return this.isEmpty() ? 0 : this.getItem().getMaxDamage();
    }

    public boolean isDamageableItem() {
        return this.getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return this.damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, this.getMaxDamage()));
    }

    /**
     * Does nothing here: no damage is added and nothing breaks, unlike Minecraft.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {}

    // ---- the rest, plain ----

    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) { return !this.isEmpty(); }
    public boolean hasFoil() { return !this.isEmpty() && this.getItem().isFoil(this); }
    /**
     * Null for an empty stack or a plain item here, where Minecraft gives a name.
     */
    public Component getHoverName() { return this.isEmpty() ? null : this.getItem().getName(this); }
    /**
     * Always empty here, ignoring any enchantments on the stack; Minecraft reads them from its
     * components.
     */
    public ItemEnchantments getTagEnchantments() { return ItemEnchantments.EMPTY; }
    /**
     * Always 0, unlike Minecraft, which gives the enchantment's level on the stack.
     */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) { return 0; }
    public boolean supportsEnchantment(Holder<Enchantment> enchantment) { return false; }
    /**
     * Always false, unlike NeoForge, which asks the item whether it can perform the ability.
     */
    public boolean canPerformAction(ItemAbility ability) { return false; }
    public int getUseDuration(LivingEntity entity) { return this.isEmpty() ? 0 : this.getItem().getUseDuration(this, entity); }
    /**
     * Always 0 here; Minecraft asks the item, which gives 1 for a plain item.
     */
    public float getDestroySpeed(BlockState state) { return 0.0F; }
    public boolean hurtEnemy(LivingEntity target, Player attacker) { return false; }
    public void postHurtEnemy(LivingEntity target, Player attacker) {}
    /**
     * Null here rather than the saved tag Minecraft writes.
     */
    public Tag save(HolderLookup.Provider registries) { return null; }

    /**
     * Always EMPTY, ignoring the tag, unlike Minecraft, which reads the stack back.
     */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) { return EMPTY; }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }
}
