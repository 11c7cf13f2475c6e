/*
 * Server-side sound cues for the leap, slam arming and slam impact. Each plays at a position with
 * no excluded player, so everyone in range hears it, including the user. Pitch is shaped by the
 * awakening level's progress.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class AncientAwakeningAbilityVisuals {
    private AncientAwakeningAbilityVisuals() {}

    /**
     * Example: level 20 gives a jump pitch of 0.84, while the wind burst stays at a fixed pitch.
     */
    public static void playLeap(ServerPlayer player, int level) {
        ServerLevel world = player.serverLevel();
        float progress = progress(level);
        world.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.BREEZE_JUMP,
                SoundSource.PLAYERS,
                1.05F,
                0.72F + progress * 0.12F);
        world.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS,
                0.9F,
                0.55F);
    }

    /**
     * Pitch rises from 0.55 at level 5 to 0.65 at level 20.
     */
    public static void playSlamArm(ServerPlayer player, int level) {
        ServerLevel world = player.serverLevel();
        world.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_3.value(),
                SoundSource.PLAYERS,
                1.2F,
                0.55F + progress(level) * 0.1F);
    }

    /**
     * Impact sounds come from the slam origin, and pitch drops as level rises, so stronger slams
     * sound deeper. Non-mortal stages add a sonic boom that grows louder and lower with stage id;
     * for example, stage id 2 gives volume 2.9 and pitch 0.48.
     */
    public static void playGroundSlam(
            ServerPlayer player,
            int level,
            AscensionStage stage,
            Vec3 origin,
            double radius) {
        ServerLevel world = player.serverLevel();
        float progress = progress(level);
        boolean divine = stage != AscensionStage.MORTAL;
        int stageId = stage.id();

        world.playSound(
                null,
                origin.x,
                origin.y,
                origin.z,
                SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.PLAYERS,
                2.1F,
                0.62F - progress * 0.07F);
        world.playSound(
                null,
                origin.x,
                origin.y,
                origin.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                1.9F,
                0.72F - progress * 0.08F);
        world.playSound(
                null,
                origin.x,
                origin.y,
                origin.z,
                SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS,
                1.25F,
                0.68F);
        if (divine) {
            world.playSound(
                    null,
                    origin.x,
                    origin.y,
                    origin.z,
                    SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS,
                    2.2F + stageId * 0.35F,
                    0.58F - stageId * 0.05F);
        }
    }

    /**
     * Same formula as AncientAwakeningAbilityMath.progress, so sound changes track the movement
     * values over the same level ramp.
     */
    private static float progress(int level) {
        int clamped = AncientAwakeningMath.clampLevel(level);
        return (clamped - 5) / 15.0F;
    }
}
