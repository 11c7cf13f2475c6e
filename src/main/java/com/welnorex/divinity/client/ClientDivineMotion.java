package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionRitual;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.motion.DivineMotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The client side of {@link DivineMotion}: holds the local player during the ascension ritual and
 * otherwise defers to {@link ClientDivineFlight}.
 */
public final class ClientDivineMotion {
    /**
     * Within this distance the player is moved straight onto the hold goal; farther away, only a
     * fraction of the gap is covered per tick.
     */
    private static final double SNAP = 0.6;

    /**
     * NaN means not started. The clock is the smoothed ritual time and only applies to clockAltar.
     */
    private static double clock = Double.NaN;
    private static DivineAltarBlockEntity clockAltar;

    private ClientDivineMotion() {
    }

    /**
     * Hooks travel into DivineMotion as the client movement handler.
     */
    static void install() {
        DivineMotion.client = ClientDivineMotion::travel;
    }

    /**
     * Returns true when this handler moved the player. Any player other than this client's own is
     * left to default movement.
     */
    private static boolean travel(Player player, Vec3 input) {
        if (!(player instanceof LocalPlayer local) || local != Minecraft.getInstance().player) {
            return false;
        }
        // The ritual hold takes precedence over flight.
        if (hold(local)) return true;
        return ClientDivineFlight.travel(local);
    }

    /**
     * Moves the local player along the ritual's hold path while its altar is charging. Returns false
     * when no hold applies.
     */
    private static boolean hold(LocalPlayer player) {
        // Clearing clockAltar makes the next ritual restart the clock. The early returns below
        // keep it.
        AscensionFormation.Raise raise = AscensionFormation.of(player);
        if (raise == null || player.isSpectator()) {
            clockAltar = null;
            return false;
        }
        DivineAltarBlockEntity altar = raise.altar();
        Vec3 from = altar.getAscendantFrom();
        if (from == null || altar.getLevel() == null) return false;
        if (altar.getPhase() != DivineAltarBlockEntity.Phase.CHARGING) return false;

        double now = altar.getLevel().getGameTime() + 1.0;
        // Resyncs if the altar changed or the clock is more than 40 ticks off.
        if (clockAltar != altar || Double.isNaN(clock) || Math.abs(now - clock) > 40) {
            // New ritual, or too far out of step: start over from the altar's time.
            clock = now;
            clockAltar = altar;
        } else {
            // Advance one tick, nudged toward the altar's game time by at most half a tick.
            clock += 1.0 + Mth.clamp((now - clock) * 0.1, -0.5, 0.5);
        }

        // Progress is the fraction of the duration elapsed, clamped to 0..1. Max(1, …) avoids
        // dividing by a zero duration. Example: start 100, duration 200, clock 200 gives 0.5.
        float progress = Mth.clamp((float) ((clock - altar.getStartTime()) / Math.max(1, altar.getDuration())),
                0f, 1f);
        Vec3 goal = AscensionRitual.holdGoalInWorld(altar.getLevel(), altar.getBlockPos(), from, progress, clock);

        Vec3 step = goal.subtract(player.position());
        // Example: a 2-block gap moves 0.8 this tick.
        if (step.length() > SNAP) step = step.scale(0.4);

        // Move by the step, keep it as the velocity, and clear fall distance while held.
        player.move(MoverType.SELF, step);
        player.setDeltaMovement(step);
        player.resetFallDistance();
        return true;
    }
}
