// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public class DamageTypes {
    public static final ResourceKey<DamageType> ARROW = null;
    public static final ResourceKey<DamageType> CACTUS = null;
    public static final ResourceKey<DamageType> CAMPFIRE = null;
    public static final ResourceKey<DamageType> CRAMMING = null;
    public static final ResourceKey<DamageType> DROWN = null;
    public static final ResourceKey<DamageType> EXPLOSION = null;
    public static final ResourceKey<DamageType> FALL = null;
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = null;
    public static final ResourceKey<DamageType> FIREBALL = null;
    public static final ResourceKey<DamageType> FLY_INTO_WALL = null;
    public static final ResourceKey<DamageType> GENERIC_KILL = null;
    public static final ResourceKey<DamageType> HOT_FLOOR = null;
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = null;
    public static final ResourceKey<DamageType> IN_FIRE = null;
    public static final ResourceKey<DamageType> IN_WALL = null;
    public static final ResourceKey<DamageType> LAVA = null;
    public static final ResourceKey<DamageType> MAGIC = null;
    public static final ResourceKey<DamageType> MOB_ATTACK = null;
    public static final ResourceKey<DamageType> ON_FIRE = null;
    public static final ResourceKey<DamageType> PLAYER_ATTACK = null;
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = null;
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = null;
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = null;
}
