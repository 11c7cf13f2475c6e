package com.welnorex.divinity.entity;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Les dégâts des attaques spéciales du Colosseux et du trou noir éveillé, avec un message de mort
 * propre à chaque cause.
 */
public final class ColossusSpecialDamage extends DamageSource {

    /**
     * This damage type must exist in the registry; both lookups below throw when it is missing.
     */
    public static final ResourceKey<DamageType> TYPE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("divinity", "colossus_special"));

    /** Cause : pilonnage. */
    public static final String POUNDING = "pilonnage";

    /** Clé du message de mort par le trou noir éveillé. */
    public static final String AWAKENED_BLACK_HOLE = "death.attack.divinity.awakened_black_hole";

    private final String cause;

    /**
     * The colossus is the causing entity returned by getEntity; direct is whatever actually hit.
     */
    private ColossusSpecialDamage(Entity colossus, Entity direct, String cause) {
        super(
            colossus.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(TYPE),
            direct,
            colossus
        );
        this.cause = cause;
    }

    /** Dégâts du trou noir, sans entité directe. */
    private ColossusSpecialDamage(Level level, @Nullable Entity tyrant, String cause) {
        // Black hole damage has no direct entity, and tyrant may be null as well.
        super(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(TYPE), null, tyrant);
        this.cause = cause;
    }

    /** Dégâts d'une attaque spéciale du Colosseux. */
    public static DamageSource of(Entity colossus, Entity direct, String cause) {
        return new ColossusSpecialDamage(colossus, direct, cause);
    }

    /** Dégâts du trou noir éveillé. */
    public static DamageSource awakenedBlackHole(Level level, @Nullable Entity tyrant) {
        return new ColossusSpecialDamage(level, tyrant, "trou_noir");
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        // Sans auteur ni entité directe : mort par le trou noir, créditée au dernier attaquant s'il y en a un.
        Entity by = getEntity();
        // With the shown constructors, this branch is reached only by awakenedBlackHole with a
        // null tyrant.
        if (by == null && getDirectEntity() == null) {
            LivingEntity fled = victim.getKillCredit();

            // Kill credit equal to the victim is ignored, so a self-inflicted hit uses the
            // single-name message.
            return fled != null && fled != victim
                ?  Component.translatable(
                    AWAKENED_BLACK_HOLE + ".player",
                    victim.getDisplayName(),
                    fled.getDisplayName())
                : Component.translatable(AWAKENED_BLACK_HOLE, victim.getDisplayName());
        }

        // Falls back to the Rotten Colossus name when no causing entity is set.
        Component who = by != null
            ? by.getDisplayName()
            : Component.translatable("entity.divinity.rotten_colossus");

        // The key is built from the cause: POUNDING gives
        // "death.attack.colossus_special.pilonnage", and a black hole with a tyrant gives
        // ".trou_noir".
        return Component.translatable("death.attack.colossus_special." + cause, victim.getDisplayName(), who);
    }

}
