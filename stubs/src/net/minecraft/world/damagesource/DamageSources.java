// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * Every factory returns null in this stub, unlike the game, which builds a DamageSource from the
 * registered damage type.
 */
public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> type) { return null; }
    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity entity) { return null; }
    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) { return null; }
    public DamageSource magic() { return null; }
    public DamageSource genericKill() { return null; }
    public DamageSource flyIntoWall() { return null; }
    public DamageSource dragonBreath() { return null; }
    public DamageSource mobAttack(LivingEntity mob) { return null; }
    public DamageSource playerAttack(Player player) { return null; }
    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) { return null; }
    public DamageSource trident(Entity trident, @Nullable Entity owner) { return null; }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return null; }
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) { return null; }
    public DamageSource sonicBoom(Entity attacker) { return null; }
}
