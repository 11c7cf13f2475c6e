/*
 * Turns projectile weapons carrying the arrow tsunami enchantment, with the TSUNAMI ability
 * enabled, into automatic fire. A right-click starts bow use, the use duration is forced long,
 * every third use tick fires through the weapon's own release, and cancelling the Stop event keeps
 * the normal release shot from running. A thread-local depth counter marks an automatic shot.
 * While it is raised, onGetProjectile supplies one generated projectile and onEntityJoinLevel
 * makes new arrows creative-only pickup. Crossbows are driven from outside through
 * onCrossbowAutoFire and onCrossbowAutoStop, rate-limited per player by game time, and reloaded
 * after each volley.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.item.AncientSteelBowItem;
import com.welnorex.divinity.registry.ModEnchantments;
import com.welnorex.divinity.util.DivineDurabilityRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Turns Arrow Tsunami weapons into continuous automatic fire. */
public final class ArrowTsunamiEvents {
    /**
     * Bows use the use-tick count modulo this value; crossbows use the gap in game time since the
     * last shot.
     */
    public static final int SHOT_INTERVAL_TICKS = 3;
    /**
     * At 20 ticks per second this is one hour of continuous use.
     */
    private static final int FORCED_BOW_USE_DURATION = 72000;
    /**
     * Firework velocity is used when any loaded projectile is a firework rocket, and arrow
     * velocity otherwise.
     */
    private static final float CROSSBOW_ARROW_VELOCITY = 3.15F;
    private static final float CROSSBOW_FIREWORK_VELOCITY = 1.6F;
    private static final float CROSSBOW_INACCURACY = 1.0F;
    /**
     * A weapon qualifies if it is in this tag or is an AncientSteelBowItem, and only if it is a
     * ProjectileWeaponItem.
     */
    public static final TagKey<Item> SUPPORTED_WEAPONS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "enchantable/arrow_tsunami"));
    // Nesting depth of automatic shots on the current thread.
    private static final ThreadLocal<Integer> AUTO_SHOT_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Holds the game time of each player's last crossbow shot; weak keys let entries for players
     * no longer referenced drop out.
     */
    private static final Map<ServerPlayer, Long> LAST_CROSSBOW_SHOT = new WeakHashMap<>();

    private ArrowTsunamiEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArrowTsunamiEvents::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArrowTsunamiEvents::onUseStart);
        NeoForge.EVENT_BUS.addListener(ArrowTsunamiEvents::onUseTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArrowTsunamiEvents::onUseStop);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArrowTsunamiEvents::onGetProjectile);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArrowTsunamiEvents::onEntityJoinLevel);
    }

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        InteractionHand hand = event.getHand();
        ItemStack weapon = event.getItemStack();
        // Off-hand use is left to the normal handling.
        if (hand != InteractionHand.MAIN_HAND || !isTsunamiWeapon(player, weapon)) return;
        if (weapon.getItem() instanceof CrossbowItem) {
            // An uncharged crossbow passes through so normal charging happens; a charged one has
            // its click consumed because firing comes from onCrossbowAutoFire.
            if (!isCrossbowCharged(weapon)) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }
        // Use is started directly and the event cancelled, so the item's normal use handling does
        // not run.
        if (!player.isUsingItem()) player.startUsingItem(hand);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    private static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack weapon = event.getItem();
        if (isTsunamiWeapon(player, weapon) && !(weapon.getItem() instanceof CrossbowItem)) {
            // Keeps the use going so onUseTick keeps firing until the player lets go.
            event.setDuration(FORCED_BOW_USE_DURATION);
        }
    }

    private static void onUseTick(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntity() instanceof Player player)
                || !(player.level() instanceof ServerLevel serverLevel)) {
            // Shots are only fired on the server.
            return;
        }
        ItemStack weapon = event.getItem();
        if (!isTsunamiWeapon(player, weapon) || weapon.getItem() instanceof CrossbowItem) return;

        int usedTicks = player.getTicksUsingItem();
        // For example, ticks 3, 6 and 9 fire; tick 0 never does.
        if (usedTicks > 0 && usedTicks % SHOT_INTERVAL_TICKS == 0) {
            fireBowCycle(serverLevel, player, weapon);
        }
    }

    private static void onUseStop(LivingEntityUseItemEvent.Stop event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack weapon = event.getItem();
        if (isTsunamiWeapon(player, weapon) && !(weapon.getItem() instanceof CrossbowItem)) {
            // Cancelling keeps the weapon's release from firing an extra normal shot when the
            // player lets go.
            event.setCanceled(true);
        }
    }

    private static void onGetProjectile(LivingGetProjectileEvent event) {
        // Outside an automatic shot, normal ammo lookup is untouched.
        if (!isAutoShotActive()) return;
        LivingEntity shooter = event.getEntity();
        if (!(shooter instanceof Player player)) return;
        ItemStack weapon = event.getProjectileWeaponItemStack();
        if (weapon.getItem() instanceof CrossbowItem || !isTsunamiWeapon(player, weapon)) return;

        ItemStack generated = createGeneratedBowAmmo(player, weapon);
        // If no ammo could be generated, whatever the event already found is kept.
        if (!generated.isEmpty()) event.setProjectileItemStack(generated);
    }

    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Arrows loaded from disk are never changed, only ones spawned during an automatic shot.
        if (!isAutoShotActive() || event.getLevel().isClientSide() || event.loadedFromDisk()) return;
        if (event.getEntity() instanceof AbstractArrow arrow) {
            // Generated arrows cannot be collected as items by non-creative players.
            arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        }
    }

    private static void fireBowCycle(ServerLevel level, Player player, ItemStack realWeapon) {
        if (!(realWeapon.getItem() instanceof ProjectileWeaponItem projectileWeapon)) return;

        // For an indestructible weapon a repaired copy is fired, so any wear lands on the copy
        // rather than the held stack.
        boolean eternal = DivineDurabilityRules.isIndestructible(player, realWeapon);
        ItemStack firingWeapon = createFiringStack(realWeapon, eternal);
        enterAutoShot();
        try {
            // Shoot through the weapon's own release path.
            projectileWeapon.releaseUsing(firingWeapon, level, player, 0);
        } finally {
            // The depth is restored even if the shot throws, so later events are not treated as
            // automatic.
            exitAutoShot();
        }
    }

    public static void onCrossbowAutoFire(ServerPlayer player) {
        ItemStack realWeapon = player.getMainHandItem();
        if (!(realWeapon.getItem() instanceof CrossbowItem crossbow)
                || !isTsunamiWeapon(player, realWeapon)
                || !isCrossbowCharged(realWeapon)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Long last = LAST_CROSSBOW_SHOT.get(player);
        // For example, with the last shot at 100, time 102 is skipped (gap 2) and time 103 fires.
        if (last != null && now - last < SHOT_INTERVAL_TICKS) return;
        // The time is recorded before firing, so an exception during the shot still counts as a
        // shot for rate limiting.
        LAST_CROSSBOW_SHOT.put(player, now);
        fireChargedCrossbowCycle(level, player, InteractionHand.MAIN_HAND, realWeapon, crossbow);
    }

    public static void onCrossbowAutoStop(ServerPlayer player) {
        // Clearing the time lets the next automatic fire start immediately.
        LAST_CROSSBOW_SHOT.remove(player);
        ItemStack weapon = player.getMainHandItem();
        // Unload the crossbow once automatic fire stops.
        if (weapon.getItem() instanceof CrossbowItem && hasTsunamiEnchantment(player, weapon)) {
            // hasTsunamiEnchantment is used here rather than isTsunamiWeapon, so the crossbow is
            // unloaded even if the ability was turned off.
            weapon.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        }
    }

    private static void fireChargedCrossbowCycle(
            ServerLevel level,
            ServerPlayer player,
            InteractionHand hand,
            ItemStack realWeapon,
            CrossbowItem crossbow) {
        ChargedProjectiles loaded = realWeapon.getOrDefault(
                DataComponents.CHARGED_PROJECTILES,
                ChargedProjectiles.EMPTY);
        // Nothing loaded means nothing to fire.
        if (loaded.isEmpty()) return;

        boolean eternal = DivineDurabilityRules.isIndestructible(player, realWeapon);
        ItemStack firingWeapon = createFiringStack(realWeapon, eternal);
        firingWeapon.set(DataComponents.CHARGED_PROJECTILES, loaded);
        // Any firework in the volley switches the whole volley to the slower velocity.
        float velocity = loaded.contains(Items.FIREWORK_ROCKET)
                ? CROSSBOW_FIREWORK_VELOCITY
                : CROSSBOW_ARROW_VELOCITY;

        enterAutoShot();
        try {
            // Fire every loaded projectile through the crossbow's own shooting path.
            crossbow.performShooting(
                    level,
                    player,
                    hand,
                    firingWeapon,
                    velocity,
                    CROSSBOW_INACCURACY,
                    null);
        } finally {
            exitAutoShot();
            // An indestructible weapon fired from a copy, so its real stack still holds its
            // projectiles; a stack emptied during the shot, such as one broken by wear, is left
            // alone.
            if (!eternal && !realWeapon.isEmpty()) {
                // Reload the real crossbow so automatic fire can continue.
                realWeapon.set(DataComponents.CHARGED_PROJECTILES, loaded);
            }
        }
    }

    private static ItemStack createFiringStack(ItemStack realWeapon, boolean eternal) {
        // A normal weapon is fired as itself, so wear applies as usual.
        if (!eternal) return realWeapon;

        ItemStack copy = realWeapon.copy();
        // The copy is fully repaired, so the shot cannot break it.
        if (copy.isDamageableItem()) copy.setDamageValue(0);
        return copy;
    }

    private static ItemStack createGeneratedBowAmmo(Player player, ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon)) return ItemStack.EMPTY;

        // Creative default ammo is tried first; a vanilla arrow is the fallback only if the weapon
        // accepts it.
        ItemStack generated = projectileWeapon.getDefaultCreativeAmmo(player, weapon);
        if (generated.isEmpty()) {
            ItemStack vanillaArrow = new ItemStack(Items.ARROW);
            if (projectileWeapon.getAllSupportedProjectiles(weapon).test(vanillaArrow)) {
                generated = vanillaArrow;
            }
        }
        if (generated.isEmpty()) return ItemStack.EMPTY;

        // A single generated projectile per shot.
        return generated.copyWithCount(1);
    }

    public static boolean isCrossbowCharged(ItemStack weapon) {
        return weapon.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(weapon);
    }

    public static boolean isTsunamiWeapon(LivingEntity registryContext, ItemStack weapon) {
        // Both the enchantment and the TSUNAMI ability toggle are required.
        return hasTsunamiEnchantment(registryContext, weapon)
                && DivineAbilities.isEnabled(weapon, DivineAbility.TSUNAMI);
    }

    public static boolean hasTsunamiEnchantment(LivingEntity registryContext, ItemStack weapon) {
        if (weapon == null || weapon.isEmpty()) return false;
        if (!weapon.is(SUPPORTED_WEAPONS) && !(weapon.getItem() instanceof AncientSteelBowItem)) return false;
        if (!(weapon.getItem() instanceof ProjectileWeaponItem)) return false;

        // registryOrThrow and getHolderOrThrow throw if the enchantment is not in this level's
        // registry.
        Registry<Enchantment> enchantments = registryContext.level().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> arrowTsunami =
                enchantments.getHolderOrThrow(ModEnchantments.ARROW_TSUNAMI);
        return weapon.getEnchantmentLevel(arrowTsunami) > 0;
    }

    public static boolean isAutoShotActive() {
        // True only while fireBowCycle or a crossbow volley is running on this thread.
        return AUTO_SHOT_DEPTH.get() > 0;
    }

    private static void enterAutoShot() {
        // A counter rather than a flag, so nested automatic shots on one thread unwind correctly.
        AUTO_SHOT_DEPTH.set(AUTO_SHOT_DEPTH.get() + 1);
    }

    private static void exitAutoShot() {
        int depth = AUTO_SHOT_DEPTH.get() - 1;
        // At zero the value is removed rather than stored, which also absorbs an exit without a
        // matching enter.
        if (depth <= 0) {
            AUTO_SHOT_DEPTH.remove();
        } else {
            AUTO_SHOT_DEPTH.set(depth);
        }
    }
}
