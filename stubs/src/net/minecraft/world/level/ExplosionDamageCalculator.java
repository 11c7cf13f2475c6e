// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }

    public float getKnockbackMultiplier(Entity entity) { return 0.0F; }
}
