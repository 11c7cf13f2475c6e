// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;

/** Enchantments and their levels; a plain map that behaves for real. */
public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());

    final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

    /**
     * Stores the map as given and checks no levels; Minecraft's constructor rejects levels below 0
     * or above 255.
     */
    ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return this.enchantments.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(this.enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(this.enchantments).object2IntEntrySet();
    }

    public int size() {
        return this.enchantments.size();
    }

    public boolean isEmpty() {
        return this.enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the level map; Minecraft's also compares the tooltip-visibility flag,
        // which this stub lacks.
        return this == o || o instanceof ItemEnchantments other && this.enchantments.equals(other.enchantments);
    }

    @Override
    public int hashCode() {
        return this.enchantments.hashCode();
    }

    public static class Mutable {
        private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntOpenHashMap<>();

        public Mutable(ItemEnchantments from) {
            this.enchantments.putAll(from.enchantments);
        }

        /** A level of zero or less takes the enchantment off. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                this.enchantments.removeInt(enchantment);
            } else {
                this.enchantments.put(enchantment, level);
            }
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return this.enchantments.getInt(enchantment);
        }

        public void removeIf(Predicate<Holder<Enchantment>> filter) {
            this.enchantments.keySet().removeIf(filter);
        }

        public Set<Holder<Enchantment>> keySet() {
            return this.enchantments.keySet();
        }

        public ItemEnchantments toImmutable() {
            return this.enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntOpenHashMap<>(this.enchantments));
        }
    }
}
