// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * Always 0 in this stub, and setBaseDamage is ignored; Minecraft returns the stored damage.
     */
    public double getBaseDamage() {
        return 0.0;
    }

    public void setBaseDamage(double damage) {
    }

    public boolean isCritArrow() {
        return false;
    }

    public void setCritArrow(boolean critArrow) {
    }

    protected void doKnockback(LivingEntity target, DamageSource source) {
    }

    protected void tickDespawn() {
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
