/*
 * Server-side driver for the Awakening's held powers. A key press starts a charge for the selected
 * ability, each player tick advances it, and a key release or an interruption either fires it or
 * cancels it. Per-player progress lives in AmplificationState: the charging ability, its start
 * tick, the grip list, the shot count and the cooldowns. The visible cast is published through a
 * sequenced action attachment. Fired orbs and thrown captives become Scheduled entries in one
 * static list, which the server tick listener steps until each bursts, lands or is aborted;
 * canHit, aimPoint, aimDirection and loadedRange are the targeting helpers the attacks share.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.enchantment.DivineTargeting;
import com.welnorex.divinity.miracle.DivineMiracles;
import com.welnorex.divinity.registry.ModAttachments;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Active powers of the Ancient Awakening. The selected power charges while the
 * use key is held and is released when the key is let go.
 */
public final class AwakeningAbilities {
    /** Action codes published through the awakening action attachment. */
    public static final int ACTION_NONE = 0;
    /**
     * Each code fits in the four low bits that setAction keeps for the action, so at most sixteen
     * distinct codes can be published.
     */
    public static final int ACTION_RELEASE_CHARGE = 1;
    public static final int ACTION_RELEASE_BURST = 2;
    public static final int ACTION_ATTRACT = 3;
    public static final int ACTION_ORB_CHARGE = 4;
    public static final int ACTION_ORB_THROW = 5;
    public static final int ACTION_ATTRACT_THROW = 6;
    public static final int ACTION_BARRAGE = 7;

    /**
     * Used only to report a scheduled effect that threw during its tick.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Ceiling on in-flight orbs so a dense fight can never grow the list
     * without bound. Beyond the cap an orb is simply not fired, not queued.
     */
    private static final int MAX_SCHEDULED = 256;

    /**
     * Orbs and thrown captives of every player in every level share this one list; the server tick
     * listener steps it once per tick and removes entries that report they are finished.
     */
    private static final List<Scheduled> SCHEDULED = new ArrayList<>();
    /**
     * Barrage shot counter, wrapped to 24 bits in fireBarrageOrb so that 0xFFFFFF is followed by
     * 0; each id is handed both to the shot effect and to its later burst.
     */
    private static int nextShotId;

    private AwakeningAbilities() {
    }

    /**
     * Entity types in this data tag are refused by canGrab; bosses are refused separately through
     * the common bosses tag.
     */
    private static final TagKey<EntityType<?>> ATTRACTION_IMMUNE =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("divinity", "attraction_immune"));

    /**
     * Must run once during setup; without it scheduled orbs and throws never advance, and charges
     * and grips survive logout and dimension changes.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(AwakeningAbilities::onServerTick);
        NeoForge.EVENT_BUS.addListener(AwakeningAbilities::onServerStopped);
        // Logging out drops the charge and the grip, so no captives stay pinned to a player who
        // has left.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                dropEverything(player);
            }
        });
        // Runs at lowest priority and checks the cancel flag, so the grip is only dropped when no
        // other listener has stopped the trip.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (EntityTravelToDimensionEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
                dropEverything(player);
            }
        });

    }

    /**
     * Drops a running charge (which also lets go of the grip) or, with no
     * charge, just the grip. Nothing fizzles. Safe to call repeatedly.
     */
    public static void dropEverything(ServerPlayer player) {
        // cancelCharge already releases the grip, so the grip is released directly only when
        // nothing is charging; with forced false nothing fizzles, though an attraction that held
        // something or a barrage that fired still gets its cooldown there.
        AmplificationState state = AmplificationStateManager.get(player);
        if (state.chargingAbility() != null) {
            cancelCharge(player, state, false);
        } else {
            releaseGrip(player, state);
        }
    }

    /* ---------- selection / keybind ---------- */

    /** The selected power, sanitized against what this player may wield. */
    public static AwakeningAbility selected(Player player) {
        // Any stage beyond MORTAL counts as conferred; the stored id is passed through sanitize
        // with that flag rather than used as stored.
        boolean conferred = AscensionState.getStage(player) != AscensionStage.MORTAL;
        return AwakeningAbility.sanitize(player.getData(ModAttachments.AWAKENING_ABILITY.get()), conferred);
    }

    /** Sets the hotbar power; powers this player cannot wield are ignored. */
    public static void select(ServerPlayer player, int wantedId) {
        boolean conferred = AscensionState.getStage(player) != AscensionStage.MORTAL;

        // The requested id is resolved and checked for this stage before anything changes, so a
        // refused id leaves the laser, the charge and the miracle selection untouched.
        AwakeningAbility wanted = AwakeningAbility.byId(wantedId);
        if (!wanted.availableTo(conferred)) {
            return;
        }

        // The laser is a held state, so choosing any other power switches it off.
        if (wanted != AwakeningAbility.DIVINE_LASER) {
            DivineAwakeningAbilities.setLaserActive(player, false);
        }

        AmplificationState state = AmplificationStateManager.get(player);
        if (state.chargingAbility() != null && state.chargingAbility() != wanted) {
            cancelCharge(player, state, true); // switching away drops movement + fizzles
        }
        // Written only when it differs, so a repeated selection leaves the attachment alone.
        if (player.getData(ModAttachments.AWAKENING_ABILITY.get()) != wanted.id()) {
            player.setData(ModAttachments.AWAKENING_ABILITY.get(), wanted.id());
        }
        DivineMiracles.select(player, 0); // clears the miracle selection
    }

    public static boolean leapEnabled(Player player) {
        return player.getData(ModAttachments.AWAKENING_LEAP_ENABLED.get());
    }

    public static void setLeapEnabled(ServerPlayer player, boolean enabled) {
        // Disabling the leap also disarms a pending ground slam, so a slam armed earlier cannot
        // fire after the option is off.
        if (leapEnabled(player) != enabled) {
            player.setData(ModAttachments.AWAKENING_LEAP_ENABLED.get(), enabled);
        }
        if (!enabled) {
            AmplificationStateManager.get(player).setGroundSlamArmed(false);
        }
    }

    /**
     * The visual channel of every one-shot cast. Lasers are states, not edges.
     * The low four bits hold the action, the rest a sequence counter.
     */
    static void setAction(ServerPlayer player, int action) {
        // Each call bumps a 16-bit sequence held above the action bits, so a repeated action still
        // changes the stored value; for example previous 0x23 (action 3, sequence 2) with action 5
        // becomes 0x35, and sequence 0xFFFF wraps to 0.
        int previous = player.getData(ModAttachments.AWAKENING_ACTION.get());
        if (action == ACTION_NONE && (previous & 0xF) == ACTION_NONE) {
            return; // already idle — nothing to announce again
        }
        int sequence = ((previous >>> 4) + 1) & 0xFFFF;
        player.setData(ModAttachments.AWAKENING_ACTION.get(), (action & 0xF) | (sequence << 4));
    }

    public static void onUseInterrupted(ServerPlayer player) {
        // Unlike a key release, an interruption never fires the power: the miracle stops, the
        // laser turns off and a running charge is cancelled with a fizzle.
        DivineMiracles.stop(player);
        AmplificationState state = AmplificationStateManager.get(player);
        DivineAwakeningAbilities.setLaserActive(player, false);
        if (state.chargingAbility() != null) {
            cancelCharge(player, state, true);
        }
    }

    /** Press starts a charge (or the laser); release lets it go. */
    public static void onUseKey(ServerPlayer player, boolean pressed) {
        // A miracle in use consumes the key first; the awakening powers only see presses and
        // releases for which it returns false.
        if (DivineMiracles.onKey(player, pressed)) {
            return;
        }
        AmplificationState state = AmplificationStateManager.get(player);
        // Release is handled before the liveness and awakening checks so a charge can always be
        // ended; finishCharge itself cancels when the awakening is over or the player has died.
        if (!pressed) {
            DivineAwakeningAbilities.setLaserActive(player, false);
            if (state.chargingAbility() != null) {
                finishCharge(player, state);
            }
            return;
        }
        // Presses are ignored for dead players, spectators and players without an active
        // awakening.
        if (!player.isAlive() || player.isSpectator() || !AncientAwakeningEvents.isAwakeningActive(player)) {
            return;
        }
        AwakeningAbility ability = selected(player);
        // The laser has no charge or cooldown here; it stays on until the key is released or
        // another path switches it off.
        if (ability == AwakeningAbility.DIVINE_LASER) {
            DivineAwakeningAbilities.setLaserActive(player, true);
            return;
        }
        // A second press while charging does nothing, so a charge cannot be restarted or stacked.
        if (state.chargingAbility() != null) {
            return;
        }
        // Cooldowns are absolute server tick counts; with ready at 1200 and now at 1150 the press
        // is refused and 50 remaining ticks are shown.
        long now = player.server.getTickCount();
        long ready = state.abilityCooldownUntil(ability);
        if (now < ready) {
            AmplificationFx.cooldown(player, ability, (int) (ready - now));
            return;
        }
        beginCharge(player, state, ability, now);
    }

    /**
     * The usual cooldown length comes from the ability and the player's current stage.
     */
    private static void startCooldown(ServerPlayer player, AmplificationState state, AwakeningAbility ability, long now) {
        startCooldown(player, state, ability, now,
                AwakeningAbilityMath.cooldownTicks(ability, AscensionState.getStage(player)));
    }

    /**
     * Stores the tick at which the ability is ready again and shows the full length to the player;
     * the barrage passes its own length, scaled by the shots fired.
     */
    private static void startCooldown(ServerPlayer player, AmplificationState state, AwakeningAbility ability, long now,
                                      int cooldown) {
        state.setAbilityCooldownUntil(ability, now + cooldown);
        AmplificationFx.cooldown(player, ability, cooldown);
    }

    /* ---------- lifecycle ---------- */

    static void onAwakeningStarted(ServerPlayer player) {
        // A fresh awakening cancels any leftover charge quietly and wipes every cooldown, so all
        // powers start ready.
        AmplificationState state = AmplificationStateManager.get(player);
        cancelCharge(player, state, false);
        state.clearAbilityCooldowns();
        AmplificationFx.resetCooldowns(player);
    }

    static void onAwakeningEnded(Player player) {
        // Takes any Player, so the charge state and the movement lock are cleared in every case;
        // releasing captives and resetting the action need a ServerPlayer and are skipped
        // otherwise.
        AmplificationState state = AmplificationStateManager.get(player);
        state.stopCharge();
        AncientAwakeningAttributes.removeChargeLock(player);
        if (player instanceof ServerPlayer sp) {
            releaseGrip(sp, state);
            setAction(sp, ACTION_NONE);
        }
    }

    /* ---------- per-tick ---------- */

    static void tick(ServerPlayer player, AmplificationState state) {
        // The laser flag is dropped as soon as the selection no longer points at the laser, even
        // without a key event.
        if (player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get())
                && selected(player) != AwakeningAbility.DIVINE_LASER) {
            DivineAwakeningAbilities.setLaserActive(player, false);
        }

        AwakeningAbility ch = state.chargingAbility();
        if (ch == null) {
            // With no charge running, any captives left in the grip list are let go.
            if (!state.grabbed().isEmpty()) {
                releaseGrip(player, state); // safety: never keep a stale grip
            }
            return;
        }
        // A charge ends with a fizzle if the player dies, switches powers or starts riding
        // something.
        if (!player.isAlive() || selected(player) != ch || player.isPassenger()) {
            cancelCharge(player, state, true);
            return;
        }

        // held is 0 on the tick the charge started and counts up by one per server tick.
        long held = player.server.getTickCount() - state.chargeStartTick();
        // The lock is reapplied on every tick, not only when the charge begins.
        applyLock(player, ch);

        // Attraction and barrage run their own per-tick logic; the orb and the energy release only
        // play charging sounds here, because their effect happens on release.
        switch (ch) {
            case ATTRACTION -> tickAttraction(player, state, held);
            case ORB_BARRAGE -> tickBarrage(player, state, held);
            default -> {
                ServerLevel level = player.serverLevel();
                boolean orb = ch == AwakeningAbility.ENERGY_ORB;
                // Every eighth tick the hum grows louder and higher; for the orb at held 65 growth
                // is 0.5, giving volume 1.7 and pitch 1.2, and from held 130 growth stays at 1.
                if (held % 8 == 0) {
                    float growth = orb
                            ? Mth.clamp(held / 130.0F, 0F, 1F)
                            : AwakeningAbilityMath.releaseCharge(held);
                    level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.5,
                            player.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                            1.2F + growth, 0.6F + growth * 1.2F);
                }
                // The ready cue plays once per charge, after 30 held ticks for the orb and 100 for
                // the release; the chargeCueSent flag keeps it from repeating.
                long minHold = orb ? 30L : 100L;
                if (!state.chargeCueSent() && held >= minHold) {
                    state.setChargeCueSent(true);
                    level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.5,
                            player.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                            1.6F, orb ? 1.4F : 0.8F);
                    level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.5,
                            player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                            1.2F, orb ? 1.6F : 1.0F);
                }
            }
        }
    }

    private static void applyLock(ServerPlayer player, AwakeningAbility ability) {
        // Each of the four charged powers gets its own lock arguments; any other power adds no
        // lock.
        switch (ability) {
            case ATTRACTION -> AncientAwakeningAttributes.applyChargeLock(player, 0.45, false);
            case ORB_BARRAGE -> AncientAwakeningAttributes.applyChargeLock(player, 0.35, false);
            case ENERGY_ORB -> {
                AncientAwakeningAttributes.applyChargeLock(player, 1.0, true);
                // The orb also stops horizontal drift each tick and keeps only a downward vertical
                // speed, so the player still falls but cannot slide or rise; hurtMarked sends the
                // new velocity to the client.
                if (player.getDeltaMovement().horizontalDistanceSqr() > 0.0001) {
                    player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
                    player.hurtMarked = true;
                }
            }
            case ENERGY_RELEASE -> AncientAwakeningAttributes.applyChargeLock(player, 0.55, false);
            default -> {}
        }
    }

    /* ---------- charging ---------- */

    private static void beginCharge(ServerPlayer player, AmplificationState state, AwakeningAbility ability, long now) {
        // Riding players cannot start a charge, which matches the tick check that cancels a charge
        // when the player mounts.
        if (player.isPassenger()) {
            return;
        }
        state.startCharge(ability, now);
        // Starting any charge disarms a pending ground slam.
        state.setGroundSlamArmed(false);
        applyLock(player, ability);
        ServerLevel level = player.serverLevel();
        switch (ability) {
            case ATTRACTION -> {
                setAction(player, ACTION_ATTRACT);
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.PLAYERS, 1.4F, 1.6F);
                level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                        SoundSource.PLAYERS, 1.2F, 0.7F);
                // A captive is grabbed on the press tick itself rather than after the first tick.
                tickAttraction(player, state, 0L); // grab the first fistful this very tick
            }
            case ORB_BARRAGE -> {
                setAction(player, ACTION_BARRAGE);
                fireBarrageOrb(player, state); // the first orb leaves the hand at once
            }
            case ENERGY_ORB -> {
                setAction(player, ACTION_ORB_CHARGE);
                level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.PLAYERS, 1.2F, 1.3F);
            }
            case ENERGY_RELEASE -> {
                setAction(player, ACTION_RELEASE_CHARGE);
                level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.PLAYERS, 1.2F, 0.7F);
            }
            default -> state.stopCharge(); // not a charged power
        }
    }

    /**
     * Cancels a charge, restoring movement and letting go of the grip.
     * {@code forced} makes the cancel fizzle audibly. A grip that held something
     * and a barrage that already fired still start their cooldowns.
     */
    private static void cancelCharge(ServerPlayer player, AmplificationState state, boolean forced) {
        // The ability and whether anything was held are read first, because releaseGrip empties
        // the grip list below.
        AwakeningAbility ch = state.chargingAbility();
        boolean grasped = !state.grabbed().isEmpty();
        state.stopCharge();
        AncientAwakeningAttributes.removeChargeLock(player);
        releaseGrip(player, state);
        // With nothing charging, the call only makes sure the lock and the grip are gone, so
        // onAwakeningStarted can call it without checking first.
        if (ch == null) {
            return;
        }
        setAction(player, ACTION_NONE);

        // An attraction that held at least one entity still costs its cooldown when cancelled, so
        // grabbing and then cancelling cannot be repeated at once.
        if (ch == AwakeningAbility.ATTRACTION && grasped) {
            startCooldown(player, state, ch, player.server.getTickCount());
            return;
        }
        if (ch == AwakeningAbility.ORB_BARRAGE && state.chargeShots() > 0) {
            /*
             * Whatever it already launched travels on and bursts where it falls —
             * releasing the hold does not retract ammunition that is in the air.
             */
            startCooldown(player, state, ch, player.server.getTickCount(),
                    AwakeningAbilityMath.barrageCooldown(state.chargeShots()));
            return;
        }
        // The fizzle is audio only and is skipped for attraction; a cancelled orb or release
        // starts no cooldown at all.
        if (forced && ch != AwakeningAbility.ATTRACTION) {
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 0.9F, 0.7F);
            if (ch == AwakeningAbility.ENERGY_ORB) {
                AmplificationFx.orbFizzle(player);
            }
        }
    }

    /**
     * Releases a running charge. Without an active awakening or a living body
     * the charge is cancelled instead.
     */
    private static void finishCharge(ServerPlayer player, AmplificationState state) {
        AwakeningAbility ch = state.chargingAbility();
        long now = player.server.getTickCount();
        // held is measured before the checks, so every branch uses the same tick count.
        long held = now - state.chargeStartTick();
        if (!AncientAwakeningEvents.isAwakeningActive(player) || !player.isAlive()) {
            cancelCharge(player, state, false);
            return;
        }
        // The release fires on any hold length; the charge state and the movement lock are cleared
        // before the blast, and the cooldown always starts.
        if (ch == AwakeningAbility.ENERGY_RELEASE) {
            state.stopCharge();
            AncientAwakeningAttributes.removeChargeLock(player);
            // Even an instant tap releases a minimal blast.
            energyRelease(player, AwakeningAbilityMath.releaseCharge(Math.max(held, AwakeningAbilityMath.RELEASE_MIN_TICKS)));
            startCooldown(player, state, ch, now);
        } else if (ch == AwakeningAbility.ENERGY_ORB) {
            if (held < AwakeningAbilityMath.ORB_READY_TICKS) { // needs a moment to condense
                cancelCharge(player, state, true);
                return;
            }
            state.stopCharge();
            AncientAwakeningAttributes.removeChargeLock(player);
            // orbSize turns the hold into the fraction that is captured into the orb and later
            // sets its hit radius, blast radius, damage and crater size.
            float fraction = AwakeningAbilityMath.orbSize(held);
            // throwOrb fails only when the scheduled list is full; the charge is then spent, but
            // no cooldown starts.
            if (throwOrb(player, fraction)) {
                startCooldown(player, state, ch, now);
            } else {
                setAction(player, ACTION_NONE);
                // nothing launched: no cooldown
            }
        } else if (ch == AwakeningAbility.ATTRACTION) {
            // The throw happens before stopCharge; hurlGrabbed empties the grip itself and returns
            // true only if at least one living captive took the throw damage.
            boolean hurled = hurlGrabbed(player, state);
            state.stopCharge();
            AncientAwakeningAttributes.removeChargeLock(player);
            if (hurled) {
                startCooldown(player, state, ch, now);
            } else {
                setAction(player, ACTION_NONE);
                // nothing to throw: no cooldown, key free immediately
            }
        } else if (ch == AwakeningAbility.ORB_BARRAGE) {
            // Shots are counted before stopCharge, so the cooldown reflects how many orbs left the
            // hand; a barrage that fired nothing costs no cooldown.
            int fired = state.chargeShots();
            state.stopCharge();
            AncientAwakeningAttributes.removeChargeLock(player);
            setAction(player, ACTION_NONE);
            if (fired > 0) {
                startCooldown(player, state, ch, now, AwakeningAbilityMath.barrageCooldown(fired));
            }
        } else {
            // Any other ability reaching here is cancelled quietly.
            cancelCharge(player, state, false);
        }
    }

    /* ---------- energy release, shockwave ---------- */

    private static void energyRelease(ServerPlayer player, float charge) {
        // Hits every living entity and projectile in a flattened box around the player, then keeps
        // only those within range, plus half their width, of a centre at 45% of the player's
        // height.
        ServerLevel level = player.serverLevel();
        int awakening = AncientAwakeningEvents.getAwakeningLevel(player);
        AscensionStage stage = AscensionState.getStage(player);
        boolean divine = stage != AscensionStage.MORTAL;
        double range = AwakeningAbilityMath.releaseRadius(stage, awakening, charge);
        float damage = AwakeningAbilityMath.releaseDamage(AwakeningAbilityMath.blow(player), charge);
        double push = AwakeningAbilityMath.releasePush(stage, charge);
        double lift = AwakeningAbilityMath.releaseLift(charge);
        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.45, 0.0);
        DamageSource source = divine
                ? ModDamageTypes.divineAwakening(player)
                : ModDamageTypes.awakeningEnergy(player);

        // The box is 70% as tall as it is wide; the distance check below then trims its corners.
        AABB area = player.getBoundingBox().inflate(range, range * 0.7, range);
        for (Entity entity : level.getEntities(player, area, target ->
                target instanceof LivingEntity || target instanceof Projectile)) {
            Vec3 point = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            Vec3 offset = point.subtract(center);
            double distance = offset.length();
            if (distance > range + entity.getBbWidth() * 0.5) {
                continue;
            }
            // Projectiles skip canHit: those without a player owner are discarded, and
            // player-owned ones are left alone.
            if (entity instanceof Projectile projectile) {
                if (!(projectile.getOwner() instanceof Player)) {
                    projectile.discard(); // a shockwave clears incoming fire
                }
                continue;
            }
            if (!canHit(player, entity)) {
                continue;
            }
            LivingEntity living = (LivingEntity) entity;
            // Damage falls linearly from full at the centre to half at the edge; at range 8 and
            // distance 4 the fraction is 0.75, giving push times 0.8625 sideways and lift times
            // 0.9 upward.
            float damageFraction = (float) (1.0 - 0.5 * Mth.clamp(distance / range, 0.0, 1.0));
            living.hurt(source, damage * damageFraction);
            Vec3 away = new Vec3(offset.x, 0, offset.z);
            // An entity directly above or below the centre has no horizontal direction and is only
            // lifted.
            away = away.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 0) : away.normalize();
            double power = push * (0.45 + 0.55 * damageFraction);
            living.push(away.x * power, lift * (0.6 + 0.4 * damageFraction), away.z * power);
            living.hurtMarked = true;
        }

        // The burst action is published only after every target has been hurt and pushed.
        setAction(player, ACTION_RELEASE_BURST);
        // Three voices: the blast, the boom, and the rush of air after it.
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0F + 2.0F * charge, 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.5F + 1.5F * charge, 0.75F - 0.2F * charge);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 2.0F, 0.5F);

        AmplificationFx.release(player, center, range, charge, stage);
    }

    /* ---------- attraction, grab ---------- */

    /**
     * Where the grip sits: in front of the eyes, at a distance that scales with
     * the body and the number held. A giant's grip is pulled back from a block
     * face in front so the captives are not held inside it.
     */
    private static Vec3 gripPoint(ServerPlayer player, int grabbedCount) {
        // The grip hangs 0.3 body-scale below the eyes, along the look direction.
        double s = AwakeningAbilityMath.bodyScale(player);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 anchor = player.getEyePosition().add(0.0, -0.3 * s, 0.0);
        double reach = AwakeningAbilityMath.attractHoldDistance(s, grabbedCount);
        // Only a giant body checks for walls; with reach 12, a block hit at 8 and a ring of 3, the
        // grip sits at 5, and a wall never pulls it closer than the smaller of the reach and 3.
        if (AwakeningAbilityMath.giant(s) > 1.0) {
            BlockHitResult hit = SableCompat.clip(player.level(), new ClipContext(anchor, anchor.add(look.scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                double ring = 1.5 + AwakeningAbilityMath.attractRingRadius(s, grabbedCount);
                reach = Math.max(Math.min(reach, 3.0), hit.getLocation().distanceTo(anchor) - ring);
            }
        }
        return anchor.add(look.scale(reach));
    }

    /** Could the grip hold this entity? */
    private static boolean canGrab(ServerPlayer player, Entity entity, double maxSize) {
        // Width and height are capped separately, height at 1.6 times the size, so with maxSize 2
        // an entity up to 2 wide and 3.2 tall can be held; heldByAnother is also true for the
        // caller's own captives, which keeps an entity from entering the grip list twice.
        return entity instanceof LivingEntity living && living.isAlive()
                && entity != player
                && !entity.getType().is(Tags.EntityTypes.BOSSES)
                && !entity.getType().is(ATTRACTION_IMMUNE)
                && entity.getBbWidth() <= maxSize && entity.getBbHeight() <= maxSize * 1.6
                && !heldByAnother(entity)
                && canHit(player, entity);
    }

    /**
     * Whether a live grip holds this entity. The tag is checked against the
     * holder's own state; a tag without a matching grip is stale and cleared.
     */
    static boolean heldByAnother(Entity target) {
        // Entities that never had the tag answer false without any lookup.
        if (!target.hasData(ModAttachments.AWAKENING_GRABBED_BY.get())) {
            return false;
        }
        int holderId = target.getData(ModAttachments.AWAKENING_GRABBED_BY.get());
        // 0 is the cleared value written whenever a grip lets go.
        if (holderId == 0) {
            return false;
        }
        // The tag only counts if the holder is a living player in the same level who is still
        // charging attraction and still lists this entity.
        if (target.level().getEntity(holderId) instanceof ServerPlayer holder && holder.isAlive()) {
            AmplificationState state = AmplificationStateManager.get(holder);
            if (state.chargingAbility() == AwakeningAbility.ATTRACTION && state.grabbed().contains(target.getId())) {
                return true;
            }
        }
        // Every other case clears the tag, so this check writes as well as reads, including when
        // aimPoint and the Hurled tick call it.
        target.setData(ModAttachments.AWAKENING_GRABBED_BY.get(), 0); // only ever a dead grip's tag
        return false;
    }

    /**
     * Runs once per tick of an attraction charge, including a call with held 0 from beginCharge;
     * it first adds new captives, then steers every captive toward its slot around the grip.
     */
    private static void tickAttraction(ServerPlayer player, AmplificationState state, long held) {
        ServerLevel level = player.serverLevel();
        int awakening = AncientAwakeningEvents.getAwakeningLevel(player);
        AscensionStage stage = AscensionState.getStage(player);
        double body = AwakeningAbilityMath.bodyScale(player);
        double range = AwakeningAbilityMath.attractRange(stage, awakening, body);
        IntArrayList grabbed = state.grabbed();

        // Holding past the maximum throws automatically through finishCharge.
        if (held >= AwakeningAbilityMath.ATTRACT_MAX_HOLD_TICKS) {
            finishCharge(player, state);
            return;
        }
        int cap = AwakeningAbilityMath.attractMaxTargets(stage, awakening);
        // New captives are sought only every third tick, and only while the grip holds fewer than
        // the cap set by stage and awakening level.
        if (held % 3 == 0 && grabbed.size() < cap) {
            double maxSize = AwakeningAbilityMath.attractMaxSize(stage);
            // A target passes the cone test when it lies within ATTRACT_CONE_DEGREES of the look
            // direction, that is when its unit direction dotted with the look vector is at least
            // this cosine.
            double cone = Math.cos(Math.toRadians(AwakeningAbilityMath.ATTRACT_CONE_DEGREES));
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle().normalize();
            // The search box reaches past the range by the largest grabbable size.
            double scan = range + maxSize;
            List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, eye).inflate(scan), entity -> entity.getBoundingBox().getCenter()
                            .distanceToSqr(eye) <= scan * scan && canGrab(player, entity, maxSize));
            // Nearest first, so when the cap is reached the closest targets have been taken.
            found.sort((p, q) -> Double.compare(p.distanceToSqr(player), q.distanceToSqr(player)));
            for (LivingEntity target : found) {
                if (grabbed.size() >= cap) {
                    break;
                }
                Vec3 toward = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(eye);
                double distance = toward.length();
                // The body centre must lie within range and inside the cone and be visible; the
                // scan box and sphere above only pre-filter.
                if (distance > range || distance < 1.0e-3
                        || toward.scale(1.0 / distance).dot(look) < cone
                        || !player.hasLineOfSight(target)) {
                    continue;
                }
                // A captive is dismounted and loses its riders, so only the captive itself is
                // pulled.
                if (target.isPassenger()) {
                    target.stopRiding();
                }
                target.ejectPassengers();
                // Tagging the captive with this player's id is what lets heldByAnother keep other
                // grips off it.
                target.setData(ModAttachments.AWAKENING_GRABBED_BY.get(), player.getId());
                grabbed.add(target.getId());
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9F, 1.8F);
            }
        }

        Vec3 grip = gripPoint(player, grabbed.size());
        Vec3 look = player.getLookAngle().normalize();
        // ring is the horizontal axis across the view, and up is perpendicular to it and to the
        // look; when looking straight up or down the cross product vanishes and the x axis is used
        // instead.
        Vec3 ring = look.cross(new Vec3(0, 1, 0));
        ring = ring.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : ring.normalize();
        Vec3 up = ring.cross(look).normalize();
        int count = grabbed.size();
        // Captives farther than 64 blocks from the eyes, or 1.3 times the range when that is
        // larger, are let go.
        double lostGrip = Math.max(64.0, range * 1.3); // escaped captives are dropped
        Vec3 eye = player.getEyePosition();
        double pull = AwakeningAbilityMath.attractPullSpeed(body);
        double spread = AwakeningAbilityMath.attractRingRadius(body, count);

        // The loop runs backward, so removeInt does not shift the entries still to be visited.
        for (int i = count - 1; i >= 0; i--) {
            Entity entity = level.getEntity(grabbed.getInt(i));
            if (!(entity instanceof LivingEntity target) || !target.isAlive() || target.isRemoved()
                    || target.getBoundingBox().getCenter().distanceToSqr(eye) > lostGrip * lostGrip
                    || target.hasPassenger(player) || !canHit(player, target)) {
                if (entity != null) {
                    entity.setData(ModAttachments.AWAKENING_GRABBED_BY.get(), 0);
                }
                grabbed.removeInt(i);
                continue;
            }
            // Captives are spaced evenly on an ellipse that turns 0.06 radians per tick; with 4
            // captives the second sits a quarter turn along, and the vertical axis is 0.6 of the
            // horizontal.
            double angle = count > 1 ? Math.PI * 2 * i / count : 0.0;
            angle += held * 0.06;
            Vec3 slot = grip
                    .add(ring.scale(Math.cos(angle) * spread))
                    .add(up.scale(Math.sin(angle) * spread * 0.6));
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 toward = slot.subtract(center);
            double distance = toward.length();
            // Speed toward the slot is distance times 0.35 plus 0.15, capped by pull, so at 2
            // blocks it is 0.85 unless pull is lower, and it eases off as the captive arrives.
            Vec3 velocity = distance < 1.0e-3
                    ? Vec3.ZERO
                    : toward.scale(Math.min(pull, distance * 0.35 + 0.15) / distance);
            // Velocity is replaced rather than added and fall distance is reset, so gravity and
            // fall damage never build up while held.
            target.setDeltaMovement(velocity);
            target.hurtMarked = true;
            target.resetFallDistance();
            if (target instanceof Mob mob) {
                mob.getNavigation().stop(); // the pull is deliberate; pathing shouldn't fight it
            }
        }

        // The hum plays every tenth tick, and only while something is held.
        if (held % 10 == 0 && count > 0) {
            level.playSound(null, grip.x, grip.y, grip.z,
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.6F);
        }
    }

    /** Frees every held entity gently — the cancel path. */
    private static void releaseGrip(ServerPlayer player, AmplificationState state) {
        // Each captive keeps a fifth of its current velocity, so it drops out of the pull instead
        // of flying off, and its tag is cleared; ids no longer found in the level are simply
        // forgotten.
        IntArrayList grabbed = state.grabbed();
        if (grabbed.isEmpty()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        for (int i = 0; i < grabbed.size(); i++) {
            Entity entity = level.getEntity(grabbed.getInt(i));
            if (entity != null) {
                entity.setData(ModAttachments.AWAKENING_GRABBED_BY.get(), 0);
                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.2));
                entity.hurtMarked = true;
            }
        }
        grabbed.clear();
    }

    /**
     * Hurls everything gripped along the aim and arms the hurled-collision
     * checks. Returns whether anything was thrown.
     */
    private static boolean hurlGrabbed(ServerPlayer player, AmplificationState state) {
        IntArrayList grabbed = state.grabbed();
        if (grabbed.isEmpty()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        int awakening = AncientAwakeningEvents.getAwakeningLevel(player);
        AscensionStage stage = AscensionState.getStage(player);
        double body = AwakeningAbilityMath.bodyScale(player);
        double speed = AwakeningAbilityMath.attractThrowSpeed(stage, awakening, body);
        float blow = AwakeningAbilityMath.blow(player);
        float throwDamage = AwakeningAbilityMath.attractThrowDamage(blow);
        float hurledContact = AwakeningAbilityMath.attractImpactDamage(blow);
        Vec3 look = player.getLookAngle().normalize();
        // Every captive flies toward one shared aim point, but each computes its own direction
        // from its own centre and falls back to the look vector if that point is too close or too
        // far off the look.
        Vec3 aim = aimPoint(player, AwakeningAbilityMath.attractAimRange(body));
        DamageSource source = damageSource(player, stage);
        // Captives thrown together never bowl each other over.
        IntOpenHashSet companions = new IntOpenHashSet(grabbed);

        // The companion set is built once and shared by every Hurled entry from this throw.
        int hurled = 0;
        for (int i = 0; i < grabbed.size(); i++) {
            Entity entity = level.getEntity(grabbed.getInt(i));
            if (entity == null) {
                continue;
            }
            // Every captive found loses its tag, even a dead one that will not be thrown.
            entity.setData(ModAttachments.AWAKENING_GRABBED_BY.get(), 0);
            if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
                continue;
            }
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 direction = aimDirection(center, aim, look);
            target.hurt(source, throwDamage);
            // hurled counts every captive that took the throw damage, including any it killed, so
            // a kill still earns the cooldown.
            hurled++;
            // Only a captive that survived the throw damage is flung.
            if (target.isAlive()) {
                // A small upward kick of 0.12 is added to the throw velocity.
                target.setDeltaMovement(direction.scale(speed).add(0.0, 0.12, 0.0));
                target.hurtMarked = true;
                target.resetFallDistance();
                // A Hurled entry follows the flight and deals the impact damage; it is added
                // straight to the list.
                SCHEDULED.add(new Hurled(level, player, target, direction, speed, hurledContact,
                        stage, companions, body));
                AmplificationFx.attractThrow(level, target, direction, speed, stage, body);
            }
        }
        grabbed.clear();
        setAction(player, ACTION_ATTRACT_THROW);
        // The throw sounds play at an empty-grip point in front of the player.
        Vec3 hand = gripPoint(player, 0);
        level.playSound(null, hand.x, hand.y, hand.z,
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, hand.x, hand.y, hand.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.6F, 0.5F);
        return hurled > 0;
    }

    /* ---------- energy orb ---------- */

    private static boolean throwOrb(ServerPlayer player, float fraction) {
        // With the scheduled list full, the method returns false with no effect, which
        // finishCharge treats as no throw.
        if (!hasRoom(1)) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        int awakening = AncientAwakeningEvents.getAwakeningLevel(player);
        AscensionStage stage = AscensionState.getStage(player);
        double size = AwakeningAbilityMath.bodyScale(player);
        Vec3 eyes = player.getLookAngle().normalize();
        Vec3 start = player.getEyePosition()
                .add(0.0, -0.4 * size, 0.0)
                .add(eyes.scale(0.9 * size)); // from the hand
        double speed = AwakeningAbilityMath.orbSpeed(size);
        double reach = AwakeningAbilityMath.orbRange(size);
        // Lifetime is the number of ticks needed to cover the range, rounded up; at range 64 and
        // speed 3 it is 22 ticks, about 66 blocks of flight.
        int lifetime = (int) Math.ceil(reach / speed);
        Vec3 direction = aimDirection(start, aimPoint(player, reach), eyes);
        // The hit radius grows with the thrower's body.
        double radius = AwakeningAbilityMath.orbVisualRadius(fraction) * Math.sqrt(size);
        // Blow, stage and awakening level are captured now, so the explosion uses the thrower's
        // values at the moment of the throw; the square-root scaling above means a body scale of 4
        // doubles the hit radius.
        float blow = AwakeningAbilityMath.blow(player);
        schedule(new Orb(level, player, start, direction, speed, radius, lifetime,
                at -> orbExplosion(level, player, at, fraction, awakening, stage, blow)));
        setAction(player, ACTION_ORB_THROW);
        // The throw itself is heard, not only the impact.
        level.playSound(null, start.x, start.y, start.z, SoundEvents.BREEZE_SHOOT,
                SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.6F, 0.5F);
        AmplificationFx.orbThrow(player, start, direction.scale(speed), fraction, lifetime, stage);
        return true;
    }

    private static void orbExplosion(ServerLevel level, ServerPlayer player, Vec3 center,
                                     float fraction, int awakening, AscensionStage stage, float blow) {
        double radius = AwakeningAbilityMath.orbBlastRadius(stage, awakening, fraction);
        float far = AwakeningAbilityMath.orbAreaDamage(blow, fraction);
        float pure = AwakeningAbilityMath.orbPureDamage(blow, fraction);
        DamageSource areaSource = damageSource(player, stage);
        // Mortals get the pure damage type for the core, while divine stages use divine damage for
        // both parts.
        DamageSource pureSource = stage != AscensionStage.MORTAL
                ? ModDamageTypes.divineAwakening(player)
                : ModDamageTypes.awakeningPure(player);

        // The box search is refined by distance to each body centre, allowing half the body width
        // past the radius.
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius), living -> canHit(player, living));
        for (LivingEntity target : caught) {
            Vec3 point = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 offset = point.subtract(center);
            double distance = offset.length();
            if (distance > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // Area damage falls from full at the centre to 40% at the edge; with radius 10 and
            // distance 2.75 the fraction is 0.835, and inside the 5.5-block core the pure damage
            // is scaled by 0.75.
            float fraction01 = (float) (1.0 - 0.6 * Mth.clamp(distance / radius, 0.0, 1.0));
            target.hurt(areaSource, far * fraction01);
            if (distance <= radius * 0.55) {
                // The core also deals pure damage.
                target.hurt(pureSource, pure * (float) (1.0 - 0.5 * distance / (radius * 0.55)));
            }
            // A target at the centre is pushed straight up, and every target gets an upward push
            // of at least 0.45.
            Vec3 out = distance < 1.0e-3 ? new Vec3(0, 1, 0) : offset.scale(1.0 / distance);
            double punch = (1.0 + 0.8 * fraction) * fraction01;
            target.push(out.x * punch, 0.45 + Math.max(0.0, out.y) * punch, out.z * punch);
            target.hurtMarked = true;
        }

        // A giant's explosion carries further.
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, volumeFor(player, center, 3.0F + fraction), 0.55F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, volumeFor(player, center, 2.0F + fraction), 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, volumeFor(player, center, 1.5F + fraction), 0.8F);
        AmplificationFx.orbExplode(player, level, center, radius, fraction, stage);
        // The crater is carved after damage and effects, with its own radius from stage, awakening
        // level and size.
        AwakeningCarve.crater(player, center, AwakeningAbilityMath.orbCraterRadius(stage, awakening, fraction));
    }

    /* ---------- energy orb barrage ---------- */

    private static void tickBarrage(ServerPlayer player, AmplificationState state, long held) {
        AscensionStage stage = AscensionState.getStage(player);
        // Ends the charge once the stage's shot limit is reached; otherwise a shot fires every
        // interval ticks, skipping held 0 because beginCharge already fired that one, so with
        // interval 4 shots leave at 0, 4, 8 and so on.
        if (state.chargeShots() >= AwakeningAbilityMath.barrageMaxShots(stage)) {
            finishCharge(player, state); // the chamber is spent
            return;
        }
        if (held > 0 && held % AwakeningAbilityMath.barrageInterval(stage) == 0) {
            fireBarrageOrb(player, state);
        }
    }

    /**
     * Looses one small orb from the current hand, alternating sides so the burst
     * walks across the body instead of stacking on one shoulder.
     */
    private static void fireBarrageOrb(ServerPlayer player, AmplificationState state) {
        // A full scheduled list skips the shot without counting it.
        if (!hasRoom(1)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        int awakening = AncientAwakeningEvents.getAwakeningLevel(player);
        AscensionStage stage = AscensionState.getStage(player);
        double size = AwakeningAbilityMath.bodyScale(player);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 ring = look.cross(new Vec3(0, 1, 0));
        ring = ring.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : ring.normalize();
        // The side alternates on the shot count before it is increased, so even counts leave from
        // one hand and odd counts from the other.
        double side = (state.chargeShots() & 1) == 0 ? 0.32 : -0.32;
        Vec3 start = player.getEyePosition()
                .add(0.0, -0.38 * size, 0.0)
                .add(look.scale(0.8 * size))
                .add(ring.scale(side * size));
        double speed = AwakeningAbilityMath.barrageSpeed(size);
        double reach = AwakeningAbilityMath.barrageRange(size);
        Vec3 aim = aimPoint(player, reach);
        Vec3 direction = aimDirection(start, aim, look);
        // A slight random spread so no two shots take the same path.
        direction = direction.add((player.getRandom().nextDouble() - 0.5) * 0.035,
                (player.getRandom().nextDouble() - 0.5) * 0.035,
                (player.getRandom().nextDouble() - 0.5) * 0.035).normalize();
        // Lifetime is the ticks needed to cover the barrage range, rounded up.
        int lifetime = (int) Math.ceil(reach / speed);
        // Each shot takes the next id, and the same id goes to its burst so the two effects can be
        // matched.
        int shot = (nextShotId = (nextShotId + 1) & 0xFFFFFF);
        double radius = AwakeningAbilityMath.barrageOrbRadius(size);
        double blast = AwakeningAbilityMath.barrageBlastRadius(stage, awakening, size);
        float blow = AwakeningAbilityMath.blow(player);
        schedule(new Orb(level, player, start, direction, speed, radius, lifetime,
                at -> barrageBurst(level, player, at, shot, blast, stage, blow)));
        // The shot is counted only after it is scheduled, so the parity below sees the new count
        // and the first shot plays the breeze sound.
        state.addChargeShot();
        // The two hands take turns with their throw sounds.
        if ((state.chargeShots() & 1) == 1) {
            level.playSound(null, start.x, start.y, start.z, SoundEvents.BREEZE_SHOOT,
                    SoundSource.PLAYERS, 0.9F, 1.5F + player.getRandom().nextFloat() * 0.3F);
        } else {
            level.playSound(null, start.x, start.y, start.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 0.5F, 1.7F + player.getRandom().nextFloat() * 0.3F);
        }
        AmplificationFx.barrageShot(player, start, direction.scale(speed), lifetime, shot, stage);
    }

    /** A barrage shot's burst: a small blast with modest push and one sound. */
    private static void barrageBurst(ServerLevel level, ServerPlayer player, Vec3 center, int id, double radius,
                                     AscensionStage stage, float blow) {
        float damage = AwakeningAbilityMath.barrageDamage(blow);
        DamageSource source = damageSource(player, stage);
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius), living -> canHit(player, living));
        for (LivingEntity target : caught) {
            Vec3 point = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 offset = point.subtract(center);
            double distance = offset.length();
            if (distance > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // Damage falls from full to half at the edge; once the radius exceeds 3 the push grows
            // with the square root of radius over 3, so at radius 12 the push at the centre is
            // 0.7.
            float fraction = (float) (1.0 - 0.5 * Mth.clamp(distance / radius, 0.0, 1.0));
            target.hurt(source, damage * fraction);
            Vec3 out = distance < 1.0e-3 ? new Vec3(0, 1, 0) : offset.scale(1.0 / distance);
            double punch = 0.35 * fraction * Math.max(1.0, Math.sqrt(radius / 3.0));
            target.push(out.x * punch, 0.12 * fraction, out.z * punch);
            target.hurtMarked = true;
        }
        // Volume grows with radius between 0.7 and 3, and pitch drops by 0.04 per block beyond
        // radius 3, by at most 0.6; at radius 8 the sound plays 0.2 lower.
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, volumeFor(player, center, (float) Mth.clamp(0.7 * radius / 3.0, 0.7, 3.0)),
                1.5F + level.random.nextFloat() * 0.3F - (float) Mth.clamp((radius - 3.0) * 0.04, 0.0, 0.6));
        AmplificationFx.barrageHit(player, level, id, center, radius, stage);
    }

    /* ---------- shared helpers ---------- */

    /**
     * Boom volume for a giant: at least {@code base}, raised with the distance
     * from the caster's eyes up to 16. Non-giants keep {@code base}.
     */
    private static float volumeFor(ServerPlayer p, Vec3 where, float base) {
        // A giant's boom 70 blocks from its eyes gets volume 5 unless base is higher; beyond 224
        // blocks it stays at 16.
        double s = AwakeningAbilityMath.bodyScale(p);
        if (AwakeningAbilityMath.giant(s) <= 1.0) {
            return base;
        }
        double distance = p.getEyePosition().distanceTo(where);
        return (float) Math.max(base, Math.min(16.0, distance / 14.0));
    }

    /** Divine stages deal divine awakening damage, mortals awakening energy. */
    private static DamageSource damageSource(ServerPlayer player, AscensionStage stage) {
        return stage != AscensionStage.MORTAL
                ? ModDamageTypes.divineAwakening(player)
                : ModDamageTypes.awakeningEnergy(player);
    }

    /**
     * True while adding that many entries stays within MAX_SCHEDULED; with 255 entries one more
     * fits, and with 256 none does.
     */
    private static boolean hasRoom(int adding) {
        return SCHEDULED.size() + adding <= MAX_SCHEDULED;
    }

    private static void schedule(Scheduled effect) {
        // A full list drops the effect without any notice to the caller.
        if (SCHEDULED.size() < MAX_SCHEDULED) {
            SCHEDULED.add(effect);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Steps a copy of the list so entries can be removed during the loop; entries added while
        // it runs are first stepped on the next tick.
        if (SCHEDULED.isEmpty()) {
            return;
        }
        List<Scheduled> snapshot = new ArrayList<>(SCHEDULED);
        for (Scheduled effect : snapshot) {
            boolean finished;
            try {
                // An effect whose owner is gone or now in another level is aborted instead of
                // stepped; an Orb then bursts where it is, and a Hurled just ends.
                if (!effect.owner.isRemoved() && effect.owner.level() == effect.level) {
                    finished = effect.tick();
                } else {
                    effect.abort();
                    finished = true;
                }
            } catch (RuntimeException ex) {
                // A broken effect must not take the others with it.
                LOGGER.error("Divinity: an Awakening ability failed and was stopped", ex);
                finished = true;
            }
            if (finished) {
                // remove matches by identity, since Scheduled does not override equals.
                SCHEDULED.remove(effect);
            }
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // The list is static, so clearing it keeps entries tied to old levels and players out of
        // the next server run in the same process.
        SCHEDULED.clear();
    }

    /**
     * Base for per-tick effects bound to one level and one owner; each subclass's tick advances
     * age.
     */
    private abstract static class Scheduled {
        final ServerLevel level;
        final ServerPlayer owner;
        int age;

        Scheduled(ServerLevel level, ServerPlayer owner) {
            this.level = level;
            this.owner = owner;
        }

        /** @return true when finished and should be removed. */
        abstract boolean tick();

        /** Called instead of {@link #tick()} once the owner is removed or has changed level. */
        void abort() {
        }
    }

    /** A travelling orb: bursts on the first entity or block in its path, or at the end of its range. */
    private static final class Orb extends Scheduled {
        /**
         * Receives the burst point; the throw and barrage code supply the explosion they want.
         */
        final Consumer<Vec3> burst;
        final Vec3 direction;
        final double speed;
        final double hitRadius;
        final int maxTicks;
        /**
         * Only position changes; direction and speed are fixed, so the flight is a straight line
         * without gravity.
         */
        Vec3 position;

        Orb(ServerLevel level, ServerPlayer owner, Vec3 start, Vec3 direction,
            double speed, double hitRadius, int maxTicks, Consumer<Vec3> burst) {
            super(level, owner);
            this.position = start;
            this.direction = direction;
            this.speed = speed;
            this.hitRadius = hitRadius;
            this.maxTicks = maxTicks;
            this.burst = burst;
        }

        @Override
        boolean tick() {
            age++;
            // The orb advances speed blocks along its direction each tick.
            Vec3 next = position.add(direction.scale(speed));
            if (!level.hasChunkAt(BlockPos.containing(next))) {
                burst.accept(position); // flight never carves into the unloaded world
                return true;
            }

            // Blocks are checked along this tick's segment, and a wall shortens the segment used
            // for the entity search.
            BlockHitResult block = SableCompat.clip(level, new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            Vec3 wallParam = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;

            LivingEntity struck = null;
            double best = Double.MAX_VALUE;
            List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(position, wallParam).inflate(hitRadius + 0.5),
                    living -> AwakeningAbilities.canHit(owner, living));
            // Each candidate's box is grown by the hit radius and clipped against the segment; an
            // orb already inside a box hits at its own position, and the closest hit along the
            // segment wins.
            for (LivingEntity candidate : candidates) {
                AABB box = candidate.getBoundingBox().inflate(hitRadius);
                Optional<Vec3> hit = box.contains(position) ? Optional.of(position) : box.clip(position, wallParam);
                if (hit.isPresent()) {
                    double d = position.distanceToSqr(hit.get());
                    if (d < best) {
                        best = d;
                        struck = candidate;
                    }
                }
            }
            // An entity struck before the wall takes priority, and the burst is centred on that
            // entity's body.
            if (struck != null) {
                burst.accept(struck.position().add(0.0, struck.getBbHeight() * 0.5, 0.0));
                return true;
            }
            if (block.getType() == HitResult.Type.BLOCK) {
                burst.accept(wallParam);
                return true;
            }
            position = next;
            // The range check comes after the move, so once age reaches maxTicks the orb bursts at
            // its last position.
            if (age >= maxTicks) {
                burst.accept(position);
                return true;
            }
            return false;
        }

        @Override
        void abort() {
            // Bursts where it is, as long as that spot is still loaded.
            if (level.hasChunkAt(BlockPos.containing(position))) {
                burst.accept(position);
            }
        }
    }

    /** A thrown captive; bowls over anything it passes, then spends the impact on a wall or the ground. */
    private static final class Hurled extends Scheduled {
        final LivingEntity target;
        final double speed;
        final float impactDamage;
        final AscensionStage stage;
        /**
         * Ids of all captives thrown together, shared by their Hurled entries.
         */
        final IntOpenHashSet companions;
        final double body;
        /**
         * Velocity seen on the previous tick; it starts at the launch velocity, so an impact on
         * the first eligible tick has full force.
         */
        Vec3 lastVelocity;
        Vec3 lastCenter;

        Hurled(ServerLevel level, ServerPlayer owner, LivingEntity target, Vec3 direction, double speed,
               float impactDamage, AscensionStage stage, IntOpenHashSet companions, double body) {
            super(level, owner);
            this.target = target;
            this.speed = speed;
            this.impactDamage = impactDamage;
            this.stage = stage;
            this.companions = companions;
            this.body = body;
            this.lastVelocity = direction.scale(speed);
            this.lastCenter = target.getBoundingBox().getCenter();
        }

        @Override
        boolean tick() {
            age++;
            // The flight ends quietly if the captive has died, been removed, changed level, flown
            // past the flight limit or been grabbed again.
            if (!target.isAlive() || target.isRemoved() || target.level() != level || age > AwakeningAbilityMath.ATTRACT_THROW_FLIGHT_TICKS
                    || heldByAnother(target)) {
                return true;
            }
            Vec3 velocity = target.getDeltaMovement();
            double previousSpeed = lastVelocity.length();
            // Impacts are ignored on the first tick; a vertical hit only counts when the last
            // speed exceeded 0.6, and resting on the ground only counts after the third tick.
            boolean impact = age > 1 && (target.horizontalCollision
                    || (target.verticalCollision && previousSpeed > 0.6)
                    || (target.onGround() && age > 3));
            // Anything swept along the path since last tick is bowled over.
            Vec3 before = lastCenter;
            Vec3 after = target.getBoundingBox().getCenter();
            lastCenter = after;
            // The swept region is the body grown by 0.35 and extended back to last tick's centre;
            // an entity counts if it overlaps the grown body, or if its box, grown by half the
            // captive's width plus 0.35, lies on the line between the two centres.
            AABB swept = target.getBoundingBox().inflate(0.35);
            double gap = target.getBbWidth() * 0.5 + 0.35;
            // Nothing is bowled over on the first tick, and the thrower, the captive, anything
            // sharing its vehicle stack and its fellow captives are never hit.
            List<LivingEntity> bowled = age < 2 ? List.of()
                    : level.getEntitiesOfClass(LivingEntity.class, swept.expandTowards(before.subtract(after)),
                    entity -> entity != target && entity != owner && !companions.contains(entity.getId())
                            && entity.getRootVehicle() != target.getRootVehicle()
                            && canHit(owner, entity)
                            && (entity.getBoundingBox().intersects(swept)
                            || entity.getBoundingBox().inflate(gap).clip(before, after).isPresent()));
            // With no impact and nobody in the way the flight continues, and this tick's velocity
            // is kept for the next force.
            if (!impact && bowled.isEmpty()) {
                lastVelocity = velocity;
                target.resetFallDistance(); // nothing should fall-damage a thrown body
                return false;
            }
            // Force is the last speed over the launch speed, clamped between 0.35 and 1; at launch
            // speed 2, a speed of 1 gives 0.5 and a speed of 0.2 gives 0.35.
            float force = (float) Mth.clamp(previousSpeed / speed, 0.35, 1.0);
            DamageSource source = damageSource(owner, stage);
            Vec3 spot = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // The captive takes the full impact damage times force; anyone bowled over takes 70%
            // of it and is pushed along the throw.
            target.hurt(source, impactDamage * force);
            target.resetFallDistance();

            Vec3 throwOut = lastVelocity.lengthSqr() < 1.0e-6 ? Vec3.ZERO : lastVelocity.normalize();
            for (LivingEntity other : bowled) {
                other.hurt(source, impactDamage * 0.7F * force);
                other.push(throwOut.x * 1.2 * force, 0.35, throwOut.z * 1.2 * force);
                other.hurtMarked = true;
            }

            // The impact is heard where the body strikes.
            level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, volumeFor(owner, spot, 1.0F + force), 1.1F);
            level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, volumeFor(owner, spot, 0.6F * force), 0.5F);
            AmplificationFx.attractImpact(owner, level, spot, throwOut, force, stage, body);
            // Any impact or bowled entity ends the flight, so each captive deals its impact once.
            return true;
        }
    }

    static boolean canHit(Entity owner, Entity target) {
        // Every attack here filters targets through this check: armor stands and players in
        // creative or spectator are never hit, and DivineTargeting.canAffect decides everything
        // else.
        if (target instanceof ArmorStand) {
            return false; // decoration, never a target
        }
        if (target instanceof Player victim && (victim.isCreative() || victim.isSpectator())) {
            return false;
        }
        return DivineTargeting.canAffect(owner, target);
    }

    /**
     * Where the player is aiming: the centre of the first hittable living target,
     * else the first block, within range and short of unloaded chunks.
     */
    static Vec3 aimPoint(ServerPlayer player, double range) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The ray stops short of unloaded chunks before the block clip runs.
        Vec3 end = eye.add(look.scale(loadedRange(level, eye, look, range)));
        BlockHitResult block = SableCompat.clip(level, new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 stop = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
        // Entities are searched along the eye-to-stop segment with boxes grown by 0.3; only
        // pickable living targets that canHit allows and that no grip holds qualify, and the
        // centre of the hit box is returned.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, player, eye, stop,
                new AABB(eye, stop).inflate(1.0),
                target -> target != player && target.isPickable() && target instanceof LivingEntity
                        && !heldByAnother(target) && canHit(player, target),
                0.3F);
        return entity != null ? entity.getEntity().getBoundingBox().getCenter() : stop;
    }

    /**
     * Points from {@code from} at the aim; falls back to the look vector when the
     * aim is too close or strays too far from where the player looks.
     */
    static Vec3 aimDirection(Vec3 from, Vec3 target, Vec3 look) {
        Vec3 direct = target.subtract(from);
        // Closer than 1.5 blocks the direction is too unstable, so the look vector is used.
        if (direct.lengthSqr() < 1.5 * 1.5) {
            return look;
        }
        Vec3 pointed = direct.normalize();
        // A dot below 0.5 means more than 60 degrees off the look, as when the aim point lies
        // beside or behind the launch point.
        return pointed.dot(look) < 0.5 ? look : pointed;
    }

    /** Caps a cast at where the world actually exists, so it never loads the unknown. */
    static double loadedRange(ServerLevel level, Vec3 from, Vec3 direction, double range) {
        double length = range;
        // Walks back in 8-block steps until the end point is in a loaded chunk or the length is 4
        // or less; with range 30 and loaded ground only out to 14 it returns 14, with nothing
        // loaded it returns 4, and range 3 returns 3.
        while (length > 4.0 && !level.hasChunkAt(BlockPos.containing(from.add(direction.scale(length))))) {
            length -= 8.0;
        }
        return Math.max(Math.min(range, 4.0), length);
    }
}
