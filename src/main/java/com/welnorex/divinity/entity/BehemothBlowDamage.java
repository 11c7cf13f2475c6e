/*
 * Builds a damage source for hits dealt by a given entity, carrying a cause string that selects
 * the death message. The static factory resolves the registered damage type through the entity's
 * level, and getLocalizedDeathMessage appends the cause to a fixed translation key.
 */
package com.welnorex.divinity.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Damage from the Behemoth's own blows and collapses.  The death message is chosen by cause.
 */
public final class BehemothBlowDamage extends DamageSource {

    public static final ResourceKey<DamageType> TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("divinity", "behemoth_blow"));

    public static final String STOMP = "stomp";
    public static final String SHOCK = "shock";
    public static final String TAIL = "tail";
    public static final String FALL = "fall";

    private final String cause;

    private BehemothBlowDamage(Entity behemoth, String cause) {
        // The damage type holder is looked up in the attacker's level registry, so construction
        // throws if the type is not registered there. The same entity is passed as both direct and
        // causing entity.
        super(behemoth.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(TYPE), behemoth, behemoth);
        this.cause = cause;
    }

    public static DamageSource of(Entity behemoth, String cause) {
        return new BehemothBlowDamage(behemoth, cause);
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        Entity by = getEntity();
        // getEntity can return null, so a translatable fallback name stands in.
        Component who = by != null ? by.getDisplayName()
                : Component.translatable("entity.divinity.behemoth");
        // The cause becomes the key suffix, e.g. STOMP yields death.attack.behemoth_blow.stomp.
        // Any other string passed to of produces a key with that suffix.
        return Component.translatable("death.attack.behemoth_blow." + cause,
                victim.getDisplayName(), who);
    }
}
