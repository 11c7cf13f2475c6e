package com.welnorex.divinity.item;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Feedback shown only to the holding player when a compass turns: the lodestone lock sound and coloured particles at the hand. */
public final class CompassSignal {
    private CompassSignal() {
    }

    public static void turned(ServerPlayer player, ItemStack stack, int rgb) {
        player.playNotifySound(SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.PLAYERS, 0.7F, 1.0F);

        // Place the particles in front of whichever hand holds the stack; they are sent to this player only.
        InteractionHand hand = player.getOffhandItem() == stack ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // The main hand of a right-handed player is on the right and the offhand is on the left. A
        // left-handed player inverts both.
        boolean onRight = (player.getMainArm() == HumanoidArm.RIGHT) == (hand == InteractionHand.MAIN_HAND);
        Vec3 look = player.getViewVector(1F);
        Vec3 across = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down gives a near-zero cross product. The particles then stay
        // centred instead of using a degenerate sideways direction.
        across = across.lengthSqr() < 1.0E-6 ? Vec3.ZERO : across.normalize();
        Vec3 at = player.getEyePosition()
                .add(look.scale(0.55))
                .add(across.scale(onRight ? 0.32 : -0.32))
                .add(0.0, -0.32, 0.0);

        ServerLevel serverLevel = player.serverLevel();
        // Splits 0xRRGGBB into 0–1 channels. For example, 0xFF8000 gives (1.0, 0.50, 0.0).
        Vector3f colour = new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F);
        // Sent with long distance set, and to this player only.
        serverLevel.sendParticles(player, new DustParticleOptions(colour, 0.6F), true, at.x, at.y, at.z,
                8, 0.07, 0.07, 0.07, 0.0);
        serverLevel.sendParticles(player, ParticleTypes.END_ROD, true, at.x, at.y, at.z,
                3, 0.04, 0.04, 0.04, 0.01);
    }
}
