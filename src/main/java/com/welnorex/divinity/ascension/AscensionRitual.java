package com.welnorex.divinity.ascension;

import com.welnorex.divinity.amplification.AncientAwakeningEvents;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3f;

/**
 * The ascension ritual at a divine altar: whether it may begin ({@link #unmet}), lifting and
 * holding the player above the altar while it runs, the aura around them, and letting them go.
 * <p>
 * Each player can be raised by one altar at a time; the claims are kept on the server and dropped
 * when the player logs out, changes dimension or dies.
 */
public final class AscensionRitual {
    /** Height above the altar at which the player is held. */
    public static final double HOLD_HEIGHT = 4.7D;

    /** the fraction of the rite spent lifting the player up to the hold point */
    public static final float LIFT_SHARE = 0.12F;

    /** The minimum distance from the hold point within which the ritual can still complete. */
    public static final double HOLD_RADIUS = 10.0D;

    public static final int MISSING_TIMEOUT_TICKS = 100;

    public static final int MAX_RADIUS = 8;

    /** The altar each player is being raised by, keyed by player UUID. */
    private static final Map<UUID, GlobalPos> HELD = new HashMap<>();

    /** distance from the goal beyond which the player is pushed toward it */
    public static final double HOLD_TOLERANCE = 1.5D;

    private AscensionRitual() {
    }

    public static void register() {
        // Claims are dropped when the server stops, so none outlive it.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> HELD.clear());

        // Leaving the server or the dimension abandons the ascension in progress.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> abandon(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> abandon(event.getEntity()));

        // Lowest priority, so death is only handled once no other listener cancels it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, event -> {
            // Only server players can hold claims.
            if (event.getEntity() instanceof ServerPlayer player) {
                abandon(player);
            }
        });
    }

    /** Makes the altar raising the player abandon the ascension, and forgets the claim. */
    private static void abandon(Player player) {
        if (!(player instanceof ServerPlayer held)) {
            return;
        }
        GlobalPos on = HELD.get(held.getUUID());
        if (on == null) {
            return;
        }
        ServerLevel level = held.server.getLevel(on.dimension());
        // The altar is told to abandon only when it is loaded and still raising this player.
        if (level != null && level.isLoaded(on.pos())
                && level.getBlockEntity(on.pos()) instanceof DivineAltarBlockEntity altar
                && altar.isRaising(held.getUUID())) {
            altar.abandonAscension();
        }
        // The claim is forgotten even when its altar could not be reached.
        HELD.remove(held.getUUID());
    }

    /**
     * The reason the ritual at {@code altar} cannot begin for {@code player}, or {@code null} if
     * it may begin.
     */
    @Nullable
    public static Component unmet(ServerPlayer player, AscensionStage target, BlockPos altar, int radius) {
        // The order of these checks decides which reason the player sees first.
        if (player.isSpectator() || !player.isAlive()) {
            return Component.translatable("message.divinity.ascension.ritual.absent");
        }
        // A stale claim, whose altar is no longer raising the player, is dropped; a live one on
        // another altar blocks this one.
        GlobalPos holder = HELD.get(player.getUUID());
        if (holder != null && !stillRaising(player, holder)) {
            HELD.remove(player.getUUID());
            holder = null;
        }
        GlobalPos here = GlobalPos.of(player.level().dimension(), altar);
        // A claim on this same altar in this dimension lets the check continue.
        if (holder != null && !holder.equals(here)) {
            return Component.translatable("message.divinity.ascension.already_transforming");
        }
        if (AncientAwakeningEvents.isAwakeningActive(player)) {
            return Component.translatable("message.divinity.ascension.ritual.awakened");
        }
        AscensionStage current = AscensionState.getStage(player);
        // A target at or below the current stage is refused, for example DEITY asking for DEITY.
        if (current.isAtLeast(target)) {
            return Component.translatable("message.divinity.ascension.ritual.beyond",
                    AscensionAnnouncer.rankName(current));
        }
        // Only the stage directly before the target may ascend to it.
        AscensionStage held = DeityAscensionEvents.prerequisiteOf(target);
        if (current != held) {
            return Component.translatable("message.divinity.ascension.ritual.not_ready",
                    AscensionAnnouncer.rankName(held));
        }
        // Distance is measured to the altar centre in world coordinates, with half a block of
        // slack, so radius 5 allows 5.5.
        if (player.position().distanceTo(SableCompat.toWorld(player.level(), Vec3.atCenterOf(altar))) > radius + 0.5D) {
            return Component.translatable("message.divinity.ascension.ritual.too_far", radius);
        }
        return null;
    }

    /**
     * Whether the ascension can complete: the player is alive, not a spectator, in the altar's
     * level, near enough to the hold point, and still at the stage before the target.
     */
    public static boolean canComplete(ServerPlayer player, AscensionStage target, ServerLevel level, BlockPos altar, double reach) {
        // A reach can only widen the allowed distance. Reach 6 still allows 10, while reach 14
        // allows 14.
        return player.isAlive() && !player.isSpectator()
                && player.level() == level
                && player.position().distanceTo(holdPointInWorld(level, altar)) <= Math.max(HOLD_RADIUS, reach)
                && AscensionState.getStage(player) == DeityAscensionEvents.prerequisiteOf(target);
    }

    /** Where the player is held: centred on the altar, {@link #HOLD_HEIGHT} above it. */
    public static Vec3 holdPoint(BlockPos altar) {
        // For example, an altar at (10, 64, -3) gives a hold point of (10.5, 68.7, -2.5).
        return new Vec3(altar.getX() + 0.5D, altar.getY() + HOLD_HEIGHT, altar.getZ() + 0.5D);
    }

    /** Records that {@code player} is being raised by the altar at {@code altar}. */
    public static void claim(ServerPlayer player, BlockPos altar) {
        // The position is stored immutable, so a mutable position passed in cannot change the
        // stored claim later.
        HELD.put(player.getUUID(), GlobalPos.of(player.level().dimension(), altar.immutable()));
    }

    /** Forgets the claim of {@code player}, but only if it is on the altar at {@code altar}. */
    public static void unclaim(@Nullable UUID player, BlockPos altar) {
        GlobalPos on = player == null ? null : HELD.get(player);
        // Only the position is compared, not the dimension.
        if (on != null && on.pos().equals(altar)) {
            HELD.remove(player);
        }
    }

    /** Whether the altar a claim names is loaded and still raising that player. */
    private static boolean stillRaising(ServerPlayer player, GlobalPos on) {
        ServerLevel level = player.server.getLevel(on.dimension());
        return level != null && level.isLoaded(on.pos())
                && level.getBlockEntity(on.pos()) instanceof DivineAltarBlockEntity altar
                && altar.isRaising(player.getUUID());
    }

    /** whether the player is currently claimed by an altar */
    public static boolean isHeld(ServerPlayer player) {
        // This does not check the altar, so a claim whose altar has stopped raising the player
        // still counts.
        return HELD.containsKey(player.getUUID());
    }

    /**
     * Where the player should be at progress {@code t}: lifted up from {@code from} and across to
     * the hold point during the first {@link #LIFT_SHARE} of the rite, then held there with a
     * small bobbing motion.
     */
    public static Vec3 holdGoal(BlockPos altar, Vec3 from, float t, double gameTime) {
        Vec3 top = holdPoint(altar);
        // The lift runs from 0 to 1 over the first 12% of the rite, so t = 0.06 gives 0.5.
        float lift = Mth.clamp(t / LIFT_SHARE, 0.0F, 1.0F);
        // Smoothstep eases both ends, so lift 0.25 gives 0.15625 and lift 0.5 gives 0.5.
        float eased = lift * lift * (3.0F - 2.0F * lift);
        // Height is reached at eased = 0.625, before the sideways move ends.
        double up = Math.min(1.0D, eased * 1.6D);
        // The sideways move starts at eased 0.25. At eased 0.625, up is already 1 and across is
        // 0.5, so the player rises first and then drifts over.
        double across = Math.max(0.0D, (eased - 0.25D) / 0.75D);
        // The bob is ±0.12 blocks with a period of about 78.5 ticks. It is zero until the lift
        // ends and fades in as t goes from 0.12 to 0.16.
        double breath = Math.sin(gameTime * 0.08D) * 0.12D * Mth.clamp((t - LIFT_SHARE) / 0.04F, 0.0F, 1.0F);
        return new Vec3(Mth.lerp(across, from.x, top.x), Mth.lerp(up, from.y, top.y) + breath, Mth.lerp(across, from.z, top.z));
    }

    /** The hold point converted to world coordinates. */
    public static Vec3 holdPointInWorld(Level level, BlockPos altar) {
        return SableCompat.toWorld(level, AscensionRitual.holdPoint(altar));
    }

    /** {@link #holdGoal} in world coordinates, with {@code from} given in world coordinates. */
    public static Vec3 holdGoalInWorld(Level level, BlockPos altar, Vec3 from, float t, double gameTime) {
        // The interpolation runs in the altar's plot frame, and the result is converted back to
        // the world.
        Vec3 plot = SableCompat.toPlot(level, Vec3.atCenterOf(altar), from);
        return SableCompat.toWorld(level, AscensionRitual.holdGoal(altar, plot, t, gameTime));
    }

    /**
     * Moves {@code player} toward the point its altar means it to occupy. The velocity is nudged
     * rather than the position set, and a short levitation keeps the player from falling.
     */
    public static void hold(ServerPlayer player, BlockPos altar, Vec3 from, float t) {
        // Riding or gliding would fight the velocity set below.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        Vec3 goal = holdGoalInWorld(player.level(), altar, from, t, player.level().getGameTime());
        Vec3 delta = goal.subtract(player.position());
        // Within 1.5 blocks nothing is pushed. Otherwise the velocity is 35% of the gap, capped at
        // 0.8, so a gap of 4 gives 1.4, which is cut to 0.8.
        if (delta.length() > HOLD_TOLERANCE) {
            Vec3 v = delta.scale(0.35D);
            double cap = 0.8D; // maximum speed per tick
            if (v.length() > cap) {
                v = v.scale(cap / v.length());
            }
            player.setDeltaMovement(v);
            if ((player.tickCount & 3) == 0) {
                player.hurtMarked = true; // sync the velocity to the client every fourth tick
            }
        }
        // Fall distance is reset every tick, so the height gained is not counted as a fall.
        player.resetFallDistance();
        MobEffectInstance levitation = player.getEffect(MobEffects.LEVITATION);
        // The levitation is refreshed before it runs out, so it never lapses. It lasts 12 ticks,
        // is ambient, and shows no particles or icon.
        if (levitation == null || levitation.getDuration() < 4) {
            player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 12, 0, true, false, false));
        }
    }

    /**
     * The aura around a held player: a ring of dust in the colour of the target stage, with end
     * rods and sparks near the end of the rite. Sent from the server so every watcher sees it.
     */
    public static void aura(ServerLevel level, ServerPlayer player, AscensionStage target, float t, long time) {
        // The aura only runs on even ticks.
        if ((time & 1L) != 0L) {
            return;
        }
        Vector3f colour = switch (target) {
            case DEITY -> new Vector3f(1.0F, 0.8F, 0.32F);
            case CREATIVITY -> new Vector3f(0.86F, 0.95F, 1.0F);
            // TRUE_DEITY and any other target take the blue.
            default -> new Vector3f(0.3F, 0.42F, 1.0F);
        };
        DustParticleOptions dust = new DustParticleOptions(colour, 1.3F);
        // The ring widens from 0.9 to 1.4 at mid-rite and narrows back to 0.9 at the end.
        double radius = 0.9D + 0.5D * Math.sin(t * Math.PI);
        double y0 = player.getY();
        for (int i = 0; i < 3; i++) {
            // Three particles sit 120° apart and turn 0.21 radians per tick.
            double angle = time * 0.21D + i * (Math.PI * 2.0D / 3.0D);
            // Each particle climbs from 0 to 2.2 blocks over 20 ticks and wraps, staggered by a
            // third.
            double h = ((time * 0.05D) + i / 3.0D) % 1.0D * 2.2D;
            level.sendParticles(dust, player.getX() + Math.cos(angle) * radius, y0 + h,
                    player.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        if (t > 0.7F && (time & 3L) == 0L) {
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), y0 + 1.0D, player.getZ(), 4, 0.25D, 0.6D, 0.25D, 0.03D);
        }
        if (t > 0.9F) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), y0 + 1.0D, player.getZ(), 6, 0.4D, 0.8D, 0.4D, 0.15D);
        }
    }

    /**
     * Releases the player: clears only the short ambient levitation the hold gave and adds slow
     * falling so they come down gently.
     */
    public static void letGo(ServerPlayer player) {
        player.resetFallDistance();
        MobEffectInstance levitation = player.getEffect(MobEffects.LEVITATION);
        // Only levitation that matches the hold's own, ambient and 12 ticks or less, is removed. A
        // longer or non-ambient levitation stays.
        if (levitation != null && levitation.isAmbient() && levitation.getDuration() <= 12) {
            player.removeEffect(MobEffects.LEVITATION);
        }
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, true, false, false));
    }

    /** Completes the ascension and releases the player. */
    public static boolean ascend(ServerPlayer player, AscensionStage target) {
        // The player is released whether or not the completion succeeds.
        boolean done = DeityAscensionEvents.completeAscension(player, target);
        letGo(player);
        return done;
    }
}
