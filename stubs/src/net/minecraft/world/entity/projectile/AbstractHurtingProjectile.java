// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Zero in this stub; Minecraft's default inertia is 0.95.
     */
    protected float getInertia() {
        return 0.0F;
    }

    protected float getLiquidInertia() {
        return 0.0F;
    }

    protected ParticleOptions getTrailParticle() {
        return null;
    }

    protected boolean shouldBurn() {
        return false;
    }
}
