/*
 * Shields players at Creativity or True Deity on the server side by applying
 * DivineCombatRules.reaches at two points: the invulnerability check and the incoming-damage
 * event.
 */
package com.welnorex.divinity.ascension;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Blocks damage that does not reach a player at Creativity or above. */
@EventBusSubscriber(modid = "divinity")
public final class DivineImmunity {
    private DivineImmunity() {
    }

    /**
     * Lowest priority runs after other listeners, so this result is set last; it only ever sets
     * true and never clears another listener's result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInvulnerabilityCheck(EntityInvulnerabilityCheckEvent event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide()
                && !DivineCombatRules.reaches(player, event.getSource())) {
            event.setInvulnerable(true);
        }
    }

    /**
     * Highest priority cancels unreached damage before other incoming-damage listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide()
                && !DivineCombatRules.reaches(player, event.getSource())) {
            event.setCanceled(true);
        }
    }
}
