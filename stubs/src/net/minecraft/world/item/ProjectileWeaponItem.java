// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getAllSupportedProjectiles(ItemStack weapon) { return stack -> false; }
    /**
     * Empty here, where Minecraft gives an arrow.
     */
    public ItemStack getDefaultCreativeAmmo(@Nullable LivingEntity shooter, ItemStack weapon) { return ItemStack.EMPTY; }
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectileStack, ItemStack weaponStack) { return arrow; }

    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy,
            float angle, @Nullable LivingEntity target) {}
}
