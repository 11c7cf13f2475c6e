package com.welnorex.divinity.item;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Ancient Steel Bow — a bow whose arrows carry extra damage.
 *
 * <p>{@link BowItem} handles drawing and firing; the only behaviour added is that
 * a fired arrow is tagged with flat bonus damage scaled by how far the bow was
 * drawn ({@value #BONUS} when fully drawn). The bow accepts every bow enchantment.
 */
public class AncientSteelBowItem extends BowItem {

    /** Flat damage added when fully drawn. */
    public static final float BONUS = 40.0F;

    /** Persistent-data key holding the bonus on the fired arrow. */
    public static final String BONUS_KEY = "divinity_ancient_steel_bonus";

    public AncientSteelBowItem(Properties properties) {
        super(properties);
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
                                   float inaccuracy, float angle, @Nullable LivingEntity target) {
        super.shootProjectile(shooter, projectile, index, velocity, inaccuracy, angle, target);
        if (projectile instanceof AbstractArrow) {
            // velocity = power * 3.0, so this is the draw fraction.
            float draw = Math.max(0.0F, Math.min(1.0F, velocity / 3.0F));
            // Only arrows get the bonus; other projectiles fired from the bow carry none.
            projectile.getPersistentData().putFloat(BONUS_KEY, BONUS * draw);
        }
    }

    /** Every bow enchantment. */
    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Accepts anything a vanilla bow supports, as well as what the base check allows.
        return enchantment.value().isSupportedItem(new ItemStack(Items.BOW))
                || super.supportsEnchantment(stack, enchantment);
    }

    @Override
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        // Primary for an enchantment when it is primary for a vanilla bow.
        return enchantment.value().isPrimaryItem(new ItemStack(Items.BOW))
                || super.isPrimaryItemFor(stack, enchantment);
    }

    @Override
    public int getEnchantmentValue() {
        return 25;
    }
}
