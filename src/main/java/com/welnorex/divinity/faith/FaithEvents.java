package com.welnorex.divinity.faith;

import com.welnorex.divinity.compat.mca.McaFaithCompat;
import com.welnorex.divinity.mixin.MerchantMenuAccessor;
import com.welnorex.divinity.mixin.ZombieVillagerAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Everything that moves faith: gods meeting villagers, strikes and kills landing against a god, the dead dropping out of memory, trade reshaping prices,
 * and touches on villagers. These handlers run on the server thread, so the stores are touched directly.
 */
@EventBusSubscriber(modid = "divinity")
public final class FaithEvents {
    /** Dead or discarded entities awaiting removal from the faith store, flushed per server tick. */
    private static final Set<UUID> GONE = new HashSet<>();

    private FaithEvents() {
    }

    @SubscribeEvent
    public static void onGodTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer god))
            return;
        // Offset by the entity id so players don't all run this on the same tick.
        int phase = (god.tickCount + god.getId());
        // Runs once every 20 ticks per player, e.g. tickCount 35 and id 5 give phase 40, a due
        // tick. Only recognised players trigger encounters.
        if (phase % 20 == 0 && Faith.recognised(god))
            Faith.encounter(god);
    }

    @SubscribeEvent
    public static void onVillagerTick(EntityTickEvent.Post event) {
        // Villagers run every tick; any other pathfinding mob is looked at only every 200 ticks,
        // and the modulo test comes before the guard check so that check is skipped on most ticks.
        if (event.getEntity() instanceof Villager villager && villager.level() instanceof ServerLevel level) {
            FaithBehaviour.tick(villager, level);
        } else if (event.getEntity() instanceof PathfinderMob guard && (guard.tickCount + guard.getId()) % 200 == 0 && guard.level() instanceof ServerLevel serverLevel && FaithServants.isGuardVillagersGuard(guard)) {
            guard(guard, serverLevel);
        }
    }

    private static void guard(PathfinderMob guard, ServerLevel level) {
        FaithData data = FaithData.get(level.getServer());
        FaithData.Believer believer = data.believer(guard.getUUID());
        if (believer != null && !believer.bonds.isEmpty()) {
            // locate reports whether it changed anything, and only then is the store marked for
            // saving.
            if (Faith.locate(believer, guard))
                data.setDirty();
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Only damage that actually landed counts. getEntity is the responsible entity, so a
        // player's arrow blames the player.
        if (event.getEntity() instanceof PathfinderMob villager && !villager.level().isClientSide() && event.getNewDamage() > 0 && event.getSource().getEntity() instanceof ServerPlayer god && Faith.believes(villager)) {
            Faith.struck(god, villager);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide())
            return;
        // Queue first, attribute second: the killer's identity doesn't decide whether the believer is gone.
        if (dead instanceof Villager || dead instanceof ZombieVillager || FaithServants.isGuardVillagersGuard(dead))
            GONE.add(dead.getUUID());
        if (!(event.getSource().getEntity() instanceof ServerPlayer god))
            return;
        // Zombie villagers are queued as gone above, but their death counts against no one.
        if (dead instanceof Villager || FaithServants.isGuardVillagersGuard(dead)) {
            Faith.murdered(god, dead);
        } else if (dead instanceof IronGolem golem && golem.getTarget() != god) {
            Faith.golemKilled(god, golem);
        } else if (dead instanceof Enemy) {
            Faith.protectedFrom(god, dead, dead instanceof Raider);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide())
            return;
        if (!(entity instanceof Villager || entity instanceof ZombieVillager || FaithServants.isGuardVillagersGuard(entity)))
            return;
        Entity.RemovalReason reason = entity.getRemovalReason();
        // Only death and discard mean gone; unloading with a chunk or changing dimension keeps the
        // entry. This and onDeath may both queue one UUID; the set holds it once.
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)
            GONE.add(entity.getUUID());
    }

    @SubscribeEvent
    public static void onGuardMade(EntityJoinLevelEvent event) {
        // loadedFromDisk excludes guards reloaded with their chunk, so only a newly created guard
        // can take over a villager's faith.
        if (!event.loadedFromDisk() && event.getLevel() instanceof ServerLevel level && FaithServants.isGuardVillagersGuard(event.getEntity())) {
            Entity guard = event.getEntity();
            FaithData data = FaithData.get(level.getServer());
            // A villager standing exactly where the new guard appeared is taken as the body being replaced.
            for (Villager villager : level.getEntitiesOfClass(Villager.class, guard.getBoundingBox().inflate(0.5), v -> !v.isRemoved() && v.position().distanceToSqr(guard.position()) < 1e-4)) {
                // The filter accepts centres within 0.01 blocks (squared distance under 1e-4).
                // Villagers without faith data are passed over, and the break moves at most one.
                FaithData.Believer believer = data.believer(villager.getUUID());
                if (believer == null)
                    continue;
                // transfer moves this same Believer object, so the edits below land under the
                // guard's UUID.
                data.transfer(villager.getUUID(), guard.getUUID());
                // The statue was a villager's; a guard keeps the faith, not the post.
                for (Map.Entry<UUID, FaithData.Bond> e : believer.bonds.entrySet()) {
                    if (e.getValue().priest) {
                        e.getValue().priest = false;
                        e.getValue().statue = "";
                    }
                }
                believer.job = EntityType.getKey(guard.getType()).toString();
                data.setDirty();
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onConverted(LivingConversionEvent.Post event) {
        LivingEntity from = event.getEntity();
        LivingEntity to = event.getOutcome();
        MinecraftServer server = from.getServer();
        // Only villager and zombie villager conversions carry faith; getServer is null off the
        // server.
        if (server == null || (!(from instanceof Villager) && !(from instanceof ZombieVillager)) || (!(to instanceof Villager) && !(to instanceof ZombieVillager)))
            return;
        // Transfer comes first so the new villager already holds its faith when cured runs.
        FaithData.get(server).transfer(from.getUUID(), to.getUUID());
        // Curing a zombie villager back into a villager credits the player who started the cure, if they are online.
        if (from instanceof ZombieVillager zombie && to instanceof Villager villager) {
            UUID starter = ((ZombieVillagerAccessor) zombie).divinity$conversionStarter();
            // No credit when the starter is unknown or offline.
            ServerPlayer god = starter == null ? null : server.getPlayerList().getPlayer(starter);
            if (god != null)
                Faith.cured(villager, god);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Removal waits until here so that a conversion or guard hand-over in the same tick moves
        // the faith to the new UUID before the old one is cleared. An empty queue skips the store
        // lookup.
        if (GONE.isEmpty())
            return;
        FaithData data = FaithData.get(event.getServer());
        for (UUID gone : GONE)
            data.remove(gone);
        GONE.clear();
    }

    @SubscribeEvent
    public static void onTrade(TradeWithVillagerEvent event) {
        if (event.getEntity() instanceof ServerPlayer god && event.getAbstractVillager() instanceof Villager villager) {
            Faith.traded(god, villager);
        }
    }

    /** Price change per faith tier: positive is a discount, negative an upcharge. */
    public static float discount(FaithLevel level) {
        // Fractions of the base cost, applied in onTradeOpen; INDIFFERENT falls to 0, which leaves
        // prices alone.
        return switch (level) {
            case CURIOUS -> 0.1f;
            case BELIEVER -> 0.35f;
            case FERVENT -> 0.65f;
            case DEVOUT -> 0.9f;
            case WARY -> -0.2f;
            case AFRAID, TERRIFIED -> -0.4f;
            default -> 0f;
        };
    }

    /**
     * When a god opens trade with a believing villager, its offers are priced by that villager's faith in the god, through the offers' special-price
     * adjustment.
     */
    @SubscribeEvent
    public static void onTradeOpen(PlayerContainerEvent.Open event) {
        if (!(event.getContainer() instanceof MerchantMenu menu) || !(event.getEntity() instanceof ServerPlayer god) || !Faith.recognised(god))
            return;
        Merchant trader = ((MerchantMenuAccessor) menu).divinity$trader();
        if (!(trader instanceof Villager villager) || !Faith.believes(villager))
            return;
        float discount = discount(Faith.level(villager, god.getUUID()));
        if (discount == 0)
            return;
        for (MerchantOffer offer : villager.getOffers()) {
            int base = offer.getBaseCostA().getCount();
            // Discounts round down but take at least one item; upcharges round to nearest. CURIOUS
            // on base 3: floor(0.3)=0, so -1. DEVOUT on base 10: -9. WARY on base 3: round(0.6),
            // so +1; on base 2: round(0.4), so 0.
            int diff = discount > 0 ? -Math.max(1, Mth.floor(discount * base)) : Math.round(-discount * base);
            // Adds to whatever diff the offer already carries; the cost charged is still held
            // between one item and a full stack.
            offer.addToSpecialPriceDiff(diff);
        }
    }

    @SubscribeEvent
    public static void onTouchAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getLevel().isClientSide() || !(event.getTarget() instanceof Villager villager) || !(event.getEntity() instanceof ServerPlayer god))
            return;
        // The touch is tried first; a shifted refusal is handled here only for MCA villagers,
        // others through onInteract.
        if (consecrate(god, villager, event.getHand()) || (god.isShiftKeyDown() && McaFaithCompat.isMca(villager) && refuses(god, villager, event.getHand()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Per player: the last touched villager's entity id, the game time, and whether that touch took effect (1) or not (0). */
    private static final Map<UUID, long[]> TOUCHED = new HashMap<>();

    /** Ticks within which a repeated touch on the same villager reuses the earlier result. */
    static final long TOUCH_WINDOW = 10;

    /**
     * Shift-click with an empty main hand hands the villager to {@link FaithPriests#touch}. Repeats on the same villager within {@link #TOUCH_WINDOW}
     * return the earlier result instead of touching again.
     */
    private static boolean consecrate(ServerPlayer god, Villager villager, InteractionHand hand) {
        // Needs shift, an empty main hand and a non-spectator.
        if (!god.isShiftKeyDown() || !god.getMainHandItem().isEmpty() || god.isSpectator())
            return false;
        long now = god.serverLevel().getGameTime();
        long[] last = TOUCHED.get(god.getUUID());
        // Same villager, within the window, and not earlier than the stored touch; e.g. touched at
        // 100, a call at 105 reuses the result. The stored time slides forward, so steady repeats
        // keep reusing it.
        if (last != null && last[0] == villager.getId() && now >= last[1] && now - last[1] < TOUCH_WINDOW) {
            last[1] = now;
            return last[2] != 0;
        }
        // Only the main hand starts a new touch.
        if (hand != InteractionHand.MAIN_HAND)
            return false;
        boolean done = FaithPriests.touch(god, villager);
        // A failed touch is remembered too, so a repeat within the window doesn't try again.
        TOUCHED.put(god.getUUID(), new long[]{villager.getId(), now, done ? 1 : 0});
        return done;
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide() || !(event.getTarget() instanceof Villager villager))
            return;
        if (!(event.getEntity() instanceof ServerPlayer god))
            return;
        // The touch takes precedence; refusal is checked only if the touch did nothing.
        if (consecrate(god, villager, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (refuses(god, villager, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * A terrified adult villager refuses to deal with the god: on the main hand it shows the unhappy cue, says so and flees. Either hand gets the interaction
     * cancelled.
     *
     * @return whether the refusal applies and the interaction should be cancelled
     */
    private static boolean refuses(ServerPlayer god, Villager villager, InteractionHand hand) {
        // Babies, spectators and unrecognised players are never refused; only TERRIFIED triggers
        // it.
        if (!Faith.recognised(god) || villager.isBaby() || god.isSpectator() || Faith.level(villager, god.getUUID()) != FaithLevel.TERRIFIED)
            return false;
        // The unhappy counter doubles as a cooldown: the cue, sound, line and flight replay only
        // after its 40 ticks run out.
        if (hand == InteractionHand.MAIN_HAND && villager.getUnhappyCounter() <= 0) {
            villager.setUnhappyCounter(40);
            villager.playSound(McaFaithCompat.no(villager), 1f, villager.getVoicePitch());
            FaithBehaviour.say(villager, god, "refuse", FaithLevel.TERRIFIED, true);
            FaithBehaviour.flee(villager, god, 0.8f);
        }
        // Returned for either hand, so the off-hand pass is cancelled as well.
        return true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same JVM; clearing keeps one world's UUIDs and
        // entity ids out of the next.
        GONE.clear();
        TOUCHED.clear();
        FaithBehaviour.clear();
        Faith.clear();
    }
}
