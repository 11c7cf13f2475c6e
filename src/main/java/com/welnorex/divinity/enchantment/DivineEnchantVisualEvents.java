/*
 * Sends the visual effects for Smite, Bane of Arthropods, Looting and Fortune from server events.
 * After damage lands, it finds the weapon behind the hit and, for undead or arthropod targets,
 * sends the matching effect at that weapon's enchantment level. Mob drops get a Looting burst at
 * the victim, and block drops get a Fortune sparkle at the block. Two weak maps keyed by entity
 * hold the game time of the last effect, which rate-limits repeats per target and per breaker.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Server-side event hooks that send the visual effects of Smite, Bane of
 * Arthropods, Looting and Fortune.
 */
public final class DivineEnchantVisualEvents {
    /** Min ticks between repeated on-hit FX on the same target. */
    private static final long HIT_VISUAL_COOLDOWN = 8L;
    /** Min ticks between Fortune block bursts for the same breaker. */
    private static final long FORTUNE_VISUAL_COOLDOWN = 3L;

    /**
     * Game tick of the last Smite or Bane effect sent for each target, shared by both effects.
     * Weak keys let entry lifetime follow the entity.
     */
    private static final Map<Entity, Long> LAST_HIT_VISUAL = new WeakHashMap<>();
    /**
     * Game tick of the last Fortune burst for each breaking entity.
     */
    private static final Map<Entity, Long> LAST_FORTUNE_VISUAL = new WeakHashMap<>();

    private DivineEnchantVisualEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineEnchantVisualEvents::onDamagePost);
        // LOWEST priority lets these handlers see the final cancel state and drop list after other
        // listeners have run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DivineEnchantVisualEvents::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DivineEnchantVisualEvents::onBlockDrops);
    }

    /** The weapon behind this hit: the thrown trident's stack, else the
     * attacker's main hand for a direct player attack, else empty. */
    static ItemStack weaponOf(DamageSource source) {
        Entity direct = source.getDirectEntity();
        // The trident is checked first because for a thrown trident the direct entity is the
        // projectile, not the player.
        if (direct instanceof ThrownTrident trident) {
            return trident.getWeaponItem();
        }
        // Requiring the direct entity to be the player and the player-attack tag rules out other
        // projectiles and indirect damage from that player.
        if (source.getEntity() instanceof Player player
                && direct == player && source.is(DamageTypeTags.IS_PLAYER_ATTACK)) {
            return player.getMainHandItem();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns true to suppress the effect. Otherwise it stamps now and returns false. With
     * last=100 and window 8, now=105 is suppressed and keeps the old stamp, while now=108 sends
     * the effect and stamps 108. A stamp later than now counts as expired.
     */
    private static boolean cooldown(Map<Entity, Long> map, Entity key, long now, long window) {
        Long last = map.get(key);
        if (last != null && now - last < window && now >= last) return true;
        map.put(key, now);
        return false;
    }

    private static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Client-side levels and hits that dealt no damage send nothing.
        if (!(target.level() instanceof ServerLevel level) || event.getNewDamage() <= 0.0F) return;
        ItemStack weapon = weaponOf(event.getSource());
        if (weapon.isEmpty()) return;
        boolean undead = target.getType().is(EntityTypeTags.SENSITIVE_TO_SMITE);
        boolean arthropod = target.getType().is(EntityTypeTags.SENSITIVE_TO_BANE_OF_ARTHROPODS);
        if (!undead && !arthropod) return;

        if (undead) {
            int smite = DivineEnchantmentHelper.level(level, weapon, ModEnchantments.DIVINE_SMITE);
            if (smite > 0 && !cooldown(LAST_HIT_VISUAL, target, level.getGameTime(), HIT_VISUAL_COOLDOWN)) {
                DivineEnchantFx.smite(level, target.position(), target.getBbHeight(), smite);
            }
        }
        // An entity that is both undead and an arthropod, on a weapon with both enchantments, gets
        // only Smite: that call stamps the tick, so this check sees a gap of 0 and is suppressed.
        if (arthropod) {
            int bane = DivineEnchantmentHelper.level(level, weapon, ModEnchantments.DIVINE_BANE_OF_ARTHROPODS);
            if (bane > 0 && !cooldown(LAST_HIT_VISUAL, target, level.getGameTime(), HIT_VISUAL_COOLDOWN)) {
                DivineEnchantFx.bane(level, target.position().add(0, 0.1, 0), target.getBbWidth());
            }
        }
    }

    private static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || victim instanceof Player || event.getDrops().isEmpty()) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (!(event.getSource().getEntity() instanceof Player player)) return;
        // The Looting level comes from the killer's current main hand, not from weaponOf, so kills
        // by non-melee sources the player caused also count.
        int looting = DivineEnchantmentHelper.level(level, player.getMainHandItem(), ModEnchantments.DIVINE_LOOTING);
        if (looting <= 0) return;
        // Burst at the victim's mid-height.
        Vec3 at = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
        DivineEnchantFx.lootBurst(level, at, looting, false);
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        if (event.isCanceled() || event.getDrops().isEmpty() || event.getBreaker() == null) return;
        ServerLevel level = event.getLevel();
        int fortune = DivineEnchantmentHelper.level(level, event.getTool(), ModEnchantments.DIVINE_FORTUNE);
        if (fortune <= 0) return;
        // With the 3-tick window, one breaker's blocks dropped at ticks 10, 11 and 13 show bursts
        // at 10 and 13.
        if (cooldown(LAST_FORTUNE_VISUAL, event.getBreaker(), level.getGameTime(), FORTUNE_VISUAL_COOLDOWN)) return;
        DivineEnchantFx.lootBurst(level, Vec3.atCenterOf(event.getPos()), fortune, true);
    }
}
