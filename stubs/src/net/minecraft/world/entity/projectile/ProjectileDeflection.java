// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {
    };
    ProjectileDeflection REVERSE = (projectile, entity, random) -> {
    };
    ProjectileDeflection AIM_DEFLECT = (projectile, entity, random) -> {
    };

    void deflect(Projectile projectile, Entity entity, RandomSource random);
}
