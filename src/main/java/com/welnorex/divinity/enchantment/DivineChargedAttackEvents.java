package com.welnorex.divinity.enchantment;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Tracks each player's attack charge and fires the charged-swing abilities. */
public final class DivineChargedAttackEvents {
    /** Minimum charged strength for charge-only melee specials. */
    public static final float MIN_ATTACK_CHARGE = 0.95F;

    // Per-player time (game ticks) of the most recent attack swing.
    private static final Map<ServerPlayer, Long> LAST_SWING = new WeakHashMap<>();

    // Main-hand item seen on the last tick; a change means the player just
    // selected a new item, which restarts the charge.
    private static final Map<ServerPlayer, Item> LAST_ITEM =
            new WeakHashMap<>();

    private DivineChargedAttackEvents() {
    }

    /** Subscribe the tracker to the NeoForge event bus. Call once from mod init. */
    public static void register() {
        // addListener infers each handler's event type from its method reference's parameter, so a
        // handler's signature decides which event it receives.
        NeoForge.EVENT_BUS.addListener(DivineChargedAttackEvents::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(DivineChargedAttackEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DivineChargedAttackEvents::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(DivineChargedAttackEvents::onLeftClickBlock);
    }

    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // A left click that aborts block breaking counts as a swing.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.ABORT) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        markSwing(player);
    }

    private static void onAttackEntity(AttackEntityEvent event) {
        // Ignore the virtual hits DivineSweepingEdgeEvents performs on sweep
        // targets, so they don't re-enter this handler.
        if (DivineSweepingEdgeEvents.isVirtualHitInProgress()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The struck living entity is the primary target; vanilla only wears
        // the weapon when such a target was hit.
        LivingEntity primaryTarget = event.getTarget() instanceof LivingEntity living ? living : null;
        // This must run before markSwing below, or the charge read inside would be the freshly
        // restarted one: 2.5 / 12.5 = 0.2 for a 12.5-tick weapon.
        dispatchChargedAttack(player, primaryTarget, false,
                primaryTarget != null);
        markSwing(player);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Item change (hotbar scroll) must restart the charge: re-arming the
        // clock makes the charge ramp from empty for the newly held tool.
        var held = player.getMainHandItem().getItem();
        // Items are compared by identity, so swapping between two stacks of the same item keeps
        // the charge. The first tick after login finds no entry and starts the charge from empty.
        if (LAST_ITEM.get(player) != held) {
            LAST_ITEM.put(player, held);
            markSwing(player);
        }
    }

    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // WeakHashMap entries also go once the player object is collected; removing them here
            // frees them at logout.
            LAST_SWING.remove(player);
            LAST_ITEM.remove(player);
        }
    }

    private static void markSwing(ServerPlayer player) {
        LAST_SWING.put(player, player.level().getGameTime());
    }

    /**
     * Client-reported left click. An uncharged click only restarts the charge;
     * a charged one applies the reported aim and fires the charged abilities.
     */
    public static void onClickAttack(ServerPlayer player, boolean charged, float yRot, float xRot) {
        // An uncharged click never fires abilities; it only moves the swing clock forward.
        if (!charged) {
            markSwing(player);
            return;
        }
        // Invalid rotation data keeps the previous server rotation.
        if (Float.isFinite(yRot) && Float.isFinite(xRot)) {
            // The rotation is applied before the dispatch so that anything fired there sees the
            // reported aim.
            player.absRotateTo(yRot, xRot);
        }
        // There is no primary target and no durability hit here. Passing true makes the dispatch
        // reset the vanilla ticker itself when something fires.
        dispatchChargedAttack(player, null, true, false);
    }

    /** Whether the stack has any ability enabled that fires on a charged swing. */
    public static boolean hasChargedAttackAbility(Player player, ItemStack stack) {
        int enabled = DivineAbilities.enabledMask(stack);
        // The three bits are ORed into one mask; any overlap with the enabled mask is enough.
        return (enabled & (DivineAbility.HEAT_WAVE.bit()
                | DivineAbility.SWEEP.bit()
                | DivineAbility.CHANNELING.bit())) != 0;
    }

    private static boolean dispatchChargedAttack(ServerPlayer player, LivingEntity primaryTarget,
                                                 boolean consumeChargeManually,
                                                 boolean vanillaWillConsumeDurability) {
        // The cheap state checks come first, so the charge is only read for an attacker that may
        // fire.
        if (!isValidAttackerState(player)) return false;
        // No charged abilities while the forcefield is active.
        if (DivineKnockbackEvents.isForcefieldActive(player)) return false;
        float strength = attackCharge(player);
        if (strength < MIN_ATTACK_CHARGE) return false;

        boolean fired = false;
        // `|=` does not short-circuit, so every trigger runs even after an earlier one has fired.
        // Rewriting this with `||` would skip the later abilities.
        fired |= DivineFireAspectEvents.tryTriggerHeatWave(player);
        fired |= DivineSweepingEdgeEvents.tryTriggerSweep(
                player, primaryTarget, strength, vanillaWillConsumeDurability);
        fired |= DivineChannelingEvents.tryTriggerBolt(player, primaryTarget);
        if (fired) {
            // Restart the charge after any ability fired.
            markSwing(player);
        }

        if (fired && consumeChargeManually) {
            // This path only: the vanilla ticker is left alone for entity attacks.
            player.resetAttackStrengthTicker();
        }

        return fired;
    }

    private static boolean isValidAttackerState(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !player.isUsingItem();
    }

    /**
     * Normalized attack charge: vanilla full-charge progress or
     * time-since-swing / weapon full-charge delay, whichever is larger.
     */
    public static float attackCharge(ServerPlayer player) {
        // The value is 0..1, read at a half-tick offset.
        float vanilla = player.getAttackStrengthScale(0.5f);
        Long last = LAST_SWING.get(player);
        // With no swing recorded for this player, only the vanilla value counts.
        if (last == null) return vanilla;
        // Bias the clock forward by 2.5 ticks to absorb client/server lag.
        double elapsed = (player.level().getGameTime() - last) + 2.5;
        // A weapon at 1.6 attack speed has a 12.5-tick delay. Ten ticks after a swing gives (10 +
        // 2.5) / 12.5 = 1.0. The 0.95 threshold is reached at elapsed 11.875, about 9.4 ticks
        // after the swing. The result is clamped to 0..1.
        float own = (float) Math.max(0, Math.min(1, elapsed / player.getCurrentItemAttackStrengthDelay()));
        return Math.max(vanilla, own);
    }
}
