/*
 * Cuts or cancels damage to a living entity according to the summed Divine Protection level across
 * its armor. Two server-side listeners share the same gate: positive damage, not a divine piercing
 * hit, and a total level above zero. The incoming-damage listener may cancel the whole hit by
 * chance. The later pre-damage listener scales whatever damage is left. Both can call showWard,
 * which throttles the visual effect per wearer through LAST_WARD.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class DivineProtectionEvents {
    private static final double HIT_NEGATION_CHANCE_PER_LEVEL = 0.01;
    private static final float DAMAGE_REDUCTION_PER_LEVEL = 0.05f;
    private static final long TOTAL_LEVELS_FOR_ZERO_DAMAGE = 20;
    private static final long TOTAL_LEVELS_FOR_GUARANTEED_NEGATION = 100;
    private static final long WARD_COOLDOWN_TICKS = 4;
    /**
     * Game time of each wearer's last ward effect; weak keys mean the map does not keep removed
     * entities alive.
     */
    private static final Map<LivingEntity, Long> LAST_WARD = new WeakHashMap<>();

    private DivineProtectionEvents() {
    }

    public static void register() {
        // Lowest priority makes both listeners run after listeners at higher priorities, so they
        // work on the already adjusted amount.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DivineProtectionEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DivineProtectionEvents::onDamagePre);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity wearer = event.getEntity();
        if (wearer.level().isClientSide() || event.getAmount() <= 0.0f) {
            return;
        }
        if (DivinePiercingEvents.isDivinePiercingHit(wearer, event.getSource())) {
            return;
        }
        long totalLevel = getTotalDivineProtectionLevel(wearer);
        if (totalLevel <= 0) {
            return;
        }
        // The negation roll happens here, earlier in the hurt process than onDamagePre, so a
        // cancelled hit never reaches the reduction step.
        if (shouldNegateHit(wearer, totalLevel)) {
            event.setCanceled(true);
            showWard(wearer, event.getSource(), true);
        }
    }

    private static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity wearer = event.getEntity();
        if (wearer.level().isClientSide() || event.getNewDamage() <= 0.0f) {
            return;
        }
        if (DivinePiercingEvents.isDivinePiercingHit(wearer, event.getSource())) {
            return;
        }
        long totalLevel = getTotalDivineProtectionLevel(wearer);
        if (totalLevel <= 0) {
            return;
        }
        // Each level removes 5% of the damage; enough total levels remove all of it.
        if (totalLevel >= TOTAL_LEVELS_FOR_ZERO_DAMAGE) {
            event.setNewDamage(0.0f);
            // On this path the ward only shows for sources with a causing entity, and passing
            // false skips the hurt-cooldown check in showWard.
            if (event.getSource().getEntity() != null) {
                showWard(wearer, event.getSource(), false);
            }
            return;
        }
        // For example, total level 7 gives 1 - 0.35 = 0.65, so 10 damage becomes 6.5; levels of 20
        // and up were already handled above.
        float remainingMultiplier = 1.0f - (DAMAGE_REDUCTION_PER_LEVEL * totalLevel);
        event.setNewDamage(Math.max(0.0f, event.getNewDamage() * remainingMultiplier));
    }

    private static void showWard(LivingEntity wearer, DamageSource source, boolean beforeHurtCooldown) {
        if (!(wearer.level() instanceof ServerLevel level)) {
            return;
        }
        // On the negation path no ward is shown while invulnerableTime is above 10, unless the
        // source is tagged to bypass the cooldown.
        if (beforeHurtCooldown && wearer.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            return;
        }
        long now = level.getGameTime();
        Long last = LAST_WARD.get(wearer);
        // Nothing shows within 4 ticks of the last ward; a stored time later than now, as when
        // game time moves back, does not block.
        if (last != null && now - last < WARD_COOLDOWN_TICKS && now >= last) {
            return;
        }
        LAST_WARD.put(wearer, now);
        Vec3 center = wearer.getBoundingBox().getCenter();
        Vec3 from = source.getSourcePosition();
        // Direction points from the wearer's center toward the damage source, or is zero when the
        // source has no position.
        Vec3 direction = from == null ? Vec3.ZERO : from.subtract(center);
        DivineEnchantFx.protectNegate(level, wearer, direction);
    }

    /**
     * Adds the Divine Protection level of each non-empty armor slot, saturating at Long.MAX_VALUE
     * instead of wrapping, and throws if the enchantment is absent from the registry.
     */
    public static long getTotalDivineProtectionLevel(LivingEntity wearer) {
        Registry<Enchantment> enchantments = wearer.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divineProtection = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_PROTECTION);
        long total = 0;
        for (ItemStack armor : wearer.getArmorSlots()) {
            if (armor.isEmpty()) {
                continue;
            }
            int level = armor.getEnchantmentLevel(divineProtection);
            if (level > 0) {
                if (Long.MAX_VALUE - total < level) {
                    return Long.MAX_VALUE;
                }
                total += level;
            }
        }
        return total;
    }

    private static boolean shouldNegateHit(LivingEntity wearer, long totalLevel) {
        if (totalLevel >= TOTAL_LEVELS_FOR_GUARANTEED_NEGATION) {
            return true;
        }
        // One percent per level, so total 30 negates with chance 0.3; 100 or more always negates.
        double chance = totalLevel * HIT_NEGATION_CHANCE_PER_LEVEL;
        return wearer.getRandom().nextDouble() < chance;
    }
}
