// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Holds only some of the game's damage type tags, keyed under the default namespace.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");

    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");

    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");

    public static final TagKey<DamageType> IS_FALL = create("is_fall");

    public static final TagKey<DamageType> IS_FIRE = create("is_fire");

    public static final TagKey<DamageType> IS_PLAYER_ATTACK = create("is_player_attack");

    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
