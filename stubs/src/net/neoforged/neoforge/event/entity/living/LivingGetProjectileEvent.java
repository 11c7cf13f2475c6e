// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingGetProjectileEvent extends LivingEvent {
    private final ItemStack projectileWeaponItemStack;

    public LivingGetProjectileEvent(LivingEntity entity, ItemStack projectileWeaponItemStack) {
        super(entity);
        this.projectileWeaponItemStack = projectileWeaponItemStack;
    }

    public ItemStack getProjectileWeaponItemStack() {
        return projectileWeaponItemStack;
    }

    public void setProjectileItemStack(ItemStack projectileItemStack) {
    }
}
