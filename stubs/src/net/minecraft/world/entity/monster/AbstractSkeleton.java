// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes();
    }

    public void reassessWeaponGoal() {
    }

    protected boolean isSunBurnTick() {
        return false;
    }

    protected SoundEvent getStepSound() {
        return null;
    }

    /**
     * Fires nothing here; Minecraft builds an arrow and shoots it at the target.
     */
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
    }

    protected AbstractArrow getArrow(ItemStack arrow, float velocity, ItemStack weapon) {
        return null;
    }
}
