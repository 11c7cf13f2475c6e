// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

public record LootItemRandomChanceWithEnchantedBonusCondition(float unenchantedChance, Holder<Enchantment> enchantment) implements LootItemCondition {}
