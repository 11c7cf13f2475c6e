// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * getSourcePosition always gives null and is(TagKey) always false here, unlike the game, which
 * falls back to the direct entity's position and checks the type's tags; the death message is null
 * too.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public Holder<DamageType> typeHolder() { return this.type; }
    @Nullable
    public Entity getEntity() { return this.causingEntity; }
    @Nullable
    public Entity getDirectEntity() { return this.directEntity; }
    @Nullable
    public Vec3 sourcePositionRaw() { return this.damageSourcePosition; }
    @Nullable
    public Vec3 getSourcePosition() { return null; }
    @Nullable
    public ItemStack getWeaponItem() { return directEntity != null ? directEntity.getWeaponItem() : null; }
    public boolean is(TagKey<DamageType> tag) { return false; }
    public boolean is(ResourceKey<DamageType> key) { return type != null && type.is(key); }
    public Component getLocalizedDeathMessage(LivingEntity victim) { return null; }
}
