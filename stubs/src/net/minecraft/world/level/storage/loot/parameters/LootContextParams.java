// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = null;
    public static final LootContextParam<Entity> ATTACKING_ENTITY = null;
    public static final LootContextParam<DamageSource> DAMAGE_SOURCE = null;
    public static final LootContextParam<Vec3> ORIGIN = null;
}
