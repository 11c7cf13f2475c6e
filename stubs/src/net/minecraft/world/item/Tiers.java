// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    NETHERITE;

    @Override public int getUses() { return 0; }
    @Override public float getSpeed() { return 0.0F; }
    @Override public float getAttackDamageBonus() { return 0.0F; }
    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return null; }
    @Override public int getEnchantmentValue() { return 0; }
    @Override public Ingredient getRepairIngredient() { return null; }
}
