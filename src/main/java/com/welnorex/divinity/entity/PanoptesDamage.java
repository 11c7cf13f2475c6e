/*
 * Builds the damage source every Panoptes attack uses and gives it a death message that depends on
 * the attack. The damage type is looked up through the boss's own level registries. The cause
 * string is kept so the message can pick its translation key. Callers get an instance only through
 * the static factory, passing one of the cause constants.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModDamageTypes;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Panoptes {@code divinity:panoptes_unmaking} damage source, with a death
 * message keyed by cause ({@code death.attack.panoptes_unmaking.<cause>}).
 * The boss is both the direct and the causing entity.
 */
public final class PanoptesDamage extends DamageSource {
    /**
     * Each constant becomes the final segment of the translation key, so ECHO yields
     * death.attack.panoptes_unmaking.echo.
     */
    public static final String FACE = "face";
    public static final String VICE = "vice";
    public static final String CHARGE = "charge";
    public static final String LIGHTHOUSE = "lighthouse";
    public static final String RECURSION = "recursion";
    public static final String SLICE = "slice";
    public static final String ECHO = "echo";
    public static final String FOLD = "fold";
    public static final String BEAMS = "beams";
    public static final String EYE = "eye";
    public static final String SUNBEAM = "sunbeam";
    public static final String TIDE = "tide";
    public static final String SHARD = "shard";
    public static final String STAR = "star";
    public static final String SUN = "sun";
    public static final String CRESCENT = "crescent";
    public static final String ECLIPSE = "eclipse";
    public static final String SHOCKWAVE = "shockwave";
    public static final String GAZE = "gaze";
    public static final String REWRITE = "rewrite";
    public static final String NAME = "name";

    private final String cause;

    private PanoptesDamage(Entity boss, String cause) {
        // Both lookups throw when the damage-type registry or the PANOPTES_UNMAKING entry is
        // absent, so construction fails rather than returning a source without a type.
        super(boss.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ModDamageTypes.PANOPTES_UNMAKING), boss, boss);
        this.cause = cause;
    }

    /**
     * The constructor is private, so this is the only way to obtain one; the declared return type
     * hides the subclass from callers.
     */
    public static DamageSource of(Entity boss, String cause) {
        return new PanoptesDamage(boss, cause);
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        // The causing entity is normally the boss; if it is null, the generic Panoptes name is
        // used instead.
        Entity by = getEntity();
        Component who = by != null ? by.getDisplayName()
                : Component.translatable("entity.divinity.panoptes");
        // The victim's name fills the first argument of the translation and the killer's name
        // fills the second.
        return Component.translatable("death.attack.panoptes_unmaking." + cause,
                victim.getDisplayName(), who);
    }
}
