package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModAttachments;
import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The True Deity's way out of a killing blow: the death is cancelled and the
 * player is held in twilight at 1 health for {@link #DURATION_TICKS}, unable to
 * be hurt or healed, before rising with {@link #RISE_HEALTH} of max health.
 *
 * <p>Another True Deity's damage and damage that bypasses invulnerability still
 * get through while the twilight lasts. The listeners run at
 * {@link EventPriority#HIGHEST}.
 */
public final class Twilight {

    /** Ticks the True Deity hangs in twilight before rising: 8 seconds. */
    public static final int DURATION_TICKS = 160;

    /** Ticks before the rite can trigger again: 10 minutes. */
    public static final int COOLDOWN_TICKS = 12_000;

    /** Fraction of max health restored on rising. */
    public static final float RISE_HEALTH = 0.4F;

    private Twilight() {
    }

    public static void register() {
        // The second argument is receiveCanceled set to false, so a death another listener has
        // already cancelled never reaches onDeath. HIGHEST priority lets this cancellation run
        // ahead of lower-priority death listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingDeathEvent.class, Twilight::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingIncomingDamageEvent.class,
                Twilight::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingHealEvent.class, Twilight::onHeal);
        // The event type is taken from onTick's parameter, so this listens for
        // PlayerTickEvent.Post at default priority.
        NeoForge.EVENT_BUS.addListener(Twilight::onTick);
    }

    public static boolean isActive(Player player) {
        return player.getData(ModAttachments.TWILIGHT_ACTIVE.get());
    }

    public static int cooldown(Player player) {
        // A negative stored value reads as 0, so callers only ever see 0 to COOLDOWN_TICKS.
        return Math.max(0, player.getData(ModAttachments.TWILIGHT_COOLDOWN.get()));
    }

    /**
     * Damage that bypasses invulnerability (void, /kill and the like) is not
     * caught.
     */
    private static boolean catches(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (AscensionState.getStage(player) != AscensionStage.TRUE_DEITY) return;
        if (isActive(player)) return;                 // cannot die twice
        if (cooldown(player) > 0) return;             // cannot be spammed
        // Damage tagged as bypassing invulnerability kills outright. onIncomingDamage lets the
        // same tag through.
        if (!catches(event.getSource())) return;

        // Once the death is cancelled the player stays alive at whatever health the blow left.
        // begin() then pins that health to 1.
        event.setCanceled(true);
        begin(player);
    }

    /**
     * Enter twilight. Health is left at <em>exactly 1</em> for the whole
     * suspension.
     */
    private static void begin(ServerPlayer player) {
        player.setHealth(1.0F);
        player.setData(ModAttachments.TWILIGHT_TICKS.get(), DURATION_TICKS);
        player.setData(ModAttachments.TWILIGHT_ACTIVE.get(), true);
        // The cooldown starts at the trigger, so the 8 seconds of twilight count toward the 10
        // minutes.
        player.setData(ModAttachments.TWILIGHT_COOLDOWN.get(), COOLDOWN_TICKS);

        // Glowing without particles, icon shown; end() recognises this glow by that.
        player.addEffect(new MobEffectInstance(MobEffects.GLOWING, DURATION_TICKS, 0, false, false, true));

        ServerLevel level = player.serverLevel();
        double x = player.getX();
        double y = player.getY() + 1.0;
        double z = player.getZ();
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 80, 0.6, 0.9, 0.6, 0.06);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 40, 0.5, 0.8, 0.5, 0.02);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, z, 120, 0.4, 0.8, 0.4, 0.5);
        level.sendParticles(EMBER, x, y + 1.2, z, 60, 0.8, 0.2, 0.8, 0.0);

        // A null player means every nearby client hears it, the True Deity included.
        level.playSound(null, x, y, z, ModSounds.DEITY_DEATH.get(), SoundSource.PLAYERS, 2.0F, 1.45F);
        level.playSound(null, x, y, z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, x, y, z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.7F);
    }

    /**
     * While twilight is active, incoming damage is cancelled, except damage from
     * another True Deity and damage that bypasses invulnerability.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // State is kept on the server only. Client-side events pass through untouched.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        if (!isActive(player)
                || DivineCombatRules.isOtherTrueDeitySource(player, event.getSource())
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        event.setCanceled(true);
    }

    /** No healing while twilight is active. */
    private static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        if (isActive(player)) {
            event.setCanceled(true);
        }
    }

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The cooldown ticks down whether or not it is currently in use.
        if ((player.tickCount % 20) == 0) {
            // Takes 20 off once every 20 ticks: 12000 takes 600 steps, 10 minutes. The first step
            // falls 1 to 20 ticks after begin(), depending on tickCount.
            int cd = cooldown(player);
            if (cd > 0) {
                player.setData(ModAttachments.TWILIGHT_COOLDOWN.get(), Math.max(0, cd - 20));
            }
        }

        if (!isActive(player)) return;

        // Dead anyway or no longer a True Deity: drop the suspension without rising.
        if (!player.isAlive() || AscensionState.getStage(player) != AscensionStage.TRUE_DEITY) {
            // This clears the flags and the glow but leaves health as it is.
            end(player);
            return;
        }

        // left is used before clamping. From 160, the first tick gives 159 and the 160th gives 0,
        // which rises. A stored 0 gives -1 and rises at once.
        int left = player.getData(ModAttachments.TWILIGHT_TICKS.get()) - 1;
        player.setData(ModAttachments.TWILIGHT_TICKS.get(), Math.max(0, left));

        ServerLevel level = player.serverLevel();
        // The ring is drawn every other tick.
        if ((player.tickCount & 1) == 0) {
            // Dust ring rotating around the held player.
            double angle = player.tickCount * 0.35;
            for (int i = 0; i < 3; i++) {
                double a = angle + i * (Math.PI * 2.0 / 3.0);
                double rx = player.getX() + Math.cos(a) * 0.7;
                double rz = player.getZ() + Math.sin(a) * 0.7;
                // Height climbs 0.09 a tick through a 20-tick cycle, from 0.2 to 1.91, then snaps
                // back.
                double ry = player.getY() + 0.2 + ((player.tickCount % 20) * 0.09);
                level.sendParticles(EMBER, rx, ry, rz, 1, 0.0, 0.0, 0.0, 0.0);
            }
            level.sendParticles(ASH, player.getX(), player.getY() + 2.1, player.getZ(), 2, 0.3, 0.05, 0.3, 0.0);
        }

        // A heartbeat every second, rising in pitch as the end nears.
        if (left % 20 == 0 && left > 0) {
            // With left at 140 the pitch is 0.65; at 20 it is 0.95. Seven beats in all, from 140
            // down to 20.
            float pitch = 0.6F + (0.05F * (DURATION_TICKS - left) / 20.0F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4F, pitch);
        }

        if (left <= 0) {
            rise(player);
        }
    }

    /** The rising: a real, if weakened, life back up. */
    private static void rise(ServerPlayer player) {
        // end() runs first so the flags are already down when health comes back.
        end(player);

        // Health is set to RISE_HEALTH of max health, at least 1.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * RISE_HEALTH));

        ServerLevel level = player.serverLevel();
        double x = player.getX();
        double y = player.getY() + 1.0;
        double z = player.getZ();
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 120, 0.6, 1.0, 0.6, 0.35);
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 80, 0.3, 1.2, 0.3, 0.25);
        level.sendParticles(ParticleTypes.FLASH, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);

        level.playSound(null, x, y, z, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.6F, 0.8F);
        level.playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, x, y, z, ModSounds.DEITY_ASCENSION_FINISH.get(), SoundSource.PLAYERS, 1.2F, 1.3F);
    }

    /** Lifts the suspension without raising the player. */
    public static void end(Player player) {
        // end() can be called when twilight is not active. It always zeroes the counter.
        player.setData(ModAttachments.TWILIGHT_TICKS.get(), 0);
        if (isActive(player)) {
            player.setData(ModAttachments.TWILIGHT_ACTIVE.get(), false);
        }
        // Only lift the glow begin() added: no particles and no longer than the rite.
        MobEffectInstance gl = player.getEffect(MobEffects.GLOWING);
        // Any glow with hidden particles and at most 160 ticks left matches, whoever added it.
        if (gl != null && !gl.isVisible() && gl.getDuration() <= DURATION_TICKS) {
            player.removeEffect(MobEffects.GLOWING);
        }
    }

    /**
     * The colour is RGB in 0 to 1. The second value is the particle scale.
     */
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(0.42F, 0.36F, 0.95F), 1.6F);
    private static final DustParticleOptions ASH =
            new DustParticleOptions(new Vector3f(0.10F, 0.08F, 0.18F), 2.0F);
}
