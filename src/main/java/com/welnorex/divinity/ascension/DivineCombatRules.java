/*
 * Decides how damage meets ascension stages: which sources count as true damage, what authority a
 * source carries, whether it reaches a Creativity or True Deity target, and what chance a hit has
 * to be negated. Stage checks go through DivineEntityState.getStage, which answers from the
 * ascension state for players and gives MORTAL for every other entity, so stage-based rules act on
 * players only. sourceAuthority is the hub: isDivineSource, isDivineSourceAgainst and both
 * canBypassCreativeProtection overloads derive from it.
 */
package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModTags;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Damage rules between mortals and ascended entities.
 */
public final class DivineCombatRules {
    /**
     * Values returned by negationChance for each stage.
     */
    public static final float DEITY_NEGATION = 0.20F;
    public static final float CREATIVITY_NEGATION = 0.50F;
    public static final float TRUE_DEITY_NEGATION = 0.80F;

    private DivineCombatRules() {
    }

    public enum SourceAuthority {
        NON_DIVINE,
        DEITY,
        CREATIVITY,
        TRUE_DEITY,
        ASTRAL_GODBLADE,
        DIVINE_OTHER,
        SUPERIOR_DIVINE
    }

    /**
     * A hit is true damage when it is GENERIC_KILL or tagged TRUE_DAMAGE, a direct Astral Godblade
     * melee, or a direct player or mob attack from an attacker at Deity or above. Arrows and other
     * projectiles fail the last test because their direct entity is the projectile, not the
     * attacker.
     */
    public static boolean isTrueDamage(DamageSource source) {
        if (source.is(DamageTypes.GENERIC_KILL)) {
            return true;
        }
        if (source.is(ModTags.DamageTypes.TRUE_DAMAGE)) {
            return true;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            if (attacker instanceof Player player && isDirectAstralGodbladeMelee(source, player)) {
                return true;
            }
            AscensionStage stage = DivineEntityState.getStage(attacker);
            if (stage.isAtLeast(AscensionStage.DEITY)
                    && source.getDirectEntity() == attacker) {
                return source.is(DamageTypeTags.IS_PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK);
            }
        }
        return false;
    }

    /** Who wields the source: the attacker's stage first, then the damage type's tags. */
    public static SourceAuthority sourceAuthority(DamageSource source) {
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living) {
            AscensionStage stage = DivineEntityState.getStage(living);
            // True Deity is checked before the Godblade, so a True Deity swinging it gets
            // TRUE_DEITY while a Creativity player swinging it gets ASTRAL_GODBLADE.
            if (stage == AscensionStage.TRUE_DEITY) {
                return SourceAuthority.TRUE_DEITY;
            }
            if (living instanceof Player player && isDirectAstralGodbladeMelee(source, player)) {
                return SourceAuthority.ASTRAL_GODBLADE;
            }
            if (stage == AscensionStage.CREATIVITY) {
                return SourceAuthority.CREATIVITY;
            }
            if (stage == AscensionStage.DEITY) {
                return SourceAuthority.DEITY;
            }
        }
        // A source carrying both tags gets SUPERIOR_DIVINE, since this tag is tested first.
        if (source.is(ModTags.DamageTypes.BYPASSES_ASCENDED_CREATIVE)) {
            return SourceAuthority.SUPERIOR_DIVINE;
        }
        if (source.is(ModTags.DamageTypes.DIVINE)) {
            return SourceAuthority.DIVINE_OTHER;
        }
        return SourceAuthority.NON_DIVINE;
    }

    /** Whether the source carries any divine authority. */
    public static boolean isDivineSource(DamageSource source) {
        return sourceAuthority(source) != SourceAuthority.NON_DIVINE;
    }

    /**
     * Self-inflicted sources count as divine only when tagged divine or as
     * bypassing ascended creative; everything else is judged by its authority.
     */
    public static boolean isDivineSourceAgainst(LivingEntity target, DamageSource source) {
        if (source.getEntity() == target) {
            return source.is(ModTags.DamageTypes.DIVINE)
                    || source.is(ModTags.DamageTypes.BYPASSES_ASCENDED_CREATIVE);
        }
        return isDivineSource(source);
    }

    /**
     * Targets below Creativity are always reached. A Creativity target is reached by
     * invulnerability-bypassing types, tagged entities, attackers at Creativity or above, and
     * non-spectator players in creative mode or striking directly with the Godblade; a True Deity
     * target only by bypassing types or another True Deity. Self-inflicted damage has no attacker
     * here, so fall damage or one's own arrow reaches neither stage.
     */
    public static boolean reaches(LivingEntity target, DamageSource source) {
        AscensionStage stage = DivineEntityState.getStage(target);
        if (stage != AscensionStage.CREATIVITY && stage != AscensionStage.TRUE_DEITY) {
            return true;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living && living != target
                ? living
                : null;
        if (stage == AscensionStage.TRUE_DEITY) {
            return attacker != null
                    && DivineEntityState.getStage(attacker) == AscensionStage.TRUE_DEITY;
        }
        // Entities tagged as reaching creativity pierce it.
        if (byPanoptes(source)) {
            return true;
        }
        if (attacker == null) {
            return false;
        }
        if (DivineEntityState.getStage(attacker).isAtLeast(AscensionStage.CREATIVITY)) {
            return true;
        }
        return attacker instanceof Player player && !player.isSpectator()
                && (player.isCreative() || isDirectAstralGodbladeMelee(source, player));
    }

    /**
     * Self-inflicted damage never counts, even from a True Deity.
     */
    public static boolean isOtherTrueDeitySource(LivingEntity target, DamageSource source) {
        return source.getEntity() instanceof LivingEntity attacker
                && attacker != target
                && DivineEntityState.getStage(attacker) == AscensionStage.TRUE_DEITY;
    }

    public static boolean canBypassCreativeProtection(LivingEntity target, DamageSource source) {
        // Player targets also lose the protection to hits caused by entities tagged
        // REACHES_CREATIVITY.
        return canBypassCreativeProtection(source)
                || target instanceof Player && byPanoptes(source);
    }

    public static boolean byPanoptes(DamageSource source) {
        Entity by = source.getEntity();
        // Checks the causing entity rather than the direct one, so projectiles fired by a tagged
        // entity count too.
        return by != null && by.getType().is(ModTags.EntityTypes.REACHES_CREATIVITY);
    }

    public static boolean canBypassCreativeProtection(DamageSource source) {
        return switch (sourceAuthority(source)) {
            case CREATIVITY, TRUE_DEITY, ASTRAL_GODBLADE, SUPERIOR_DIVINE -> true;
            case NON_DIVINE, DEITY, DIVINE_OTHER -> false;
        };
    }

    private static boolean isDirectAstralGodbladeMelee(DamageSource source, Player attacker) {
        return source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                && source.getDirectEntity() == attacker
                && attacker.getMainHandItem().is(ModItems.ASTRAL_GODBLADE.get());
    }

    /** Protection per stage: 20% at Deity, 40% at Creativity, and 80% at True Deity. */
    public static float trueProtection(AscensionStage stage) {
        return switch (stage) {
            case MORTAL -> 0.0F;
            case DEITY -> 0.20F;
            case CREATIVITY -> 0.40F;
            case TRUE_DEITY -> 0.80F;
        };
    }

    /**
     * Returns 0 for GENERIC_KILL, invulnerability-bypassing and divine sources, and for players at
     * Creativity or True Deity, whose damage is already filtered by reaches in DivineImmunity.
     * Only what is left uses the stage constants; for example a Deity player hit by a zombie gets
     * 0.20.
     */
    public static float negationChance(LivingEntity target, DamageSource source) {
        AscensionStage stage = DivineEntityState.getStage(target);
        if (source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return 0.0F;
        }
        if (isDivineSourceAgainst(target, source)) {
            return 0.0F;
        }
        if (target instanceof Player && (stage == AscensionStage.CREATIVITY || stage == AscensionStage.TRUE_DEITY)) {
            return 0.0F;
        }
        return switch (stage) {
            case MORTAL -> 0.0F;
            case DEITY -> DEITY_NEGATION;
            case CREATIVITY -> CREATIVITY_NEGATION;
            case TRUE_DEITY -> TRUE_DEITY_NEGATION;
        };
    }
}
