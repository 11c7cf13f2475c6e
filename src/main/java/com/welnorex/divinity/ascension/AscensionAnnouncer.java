package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The fanfare around ascension: the colour and name of each stage, the server-wide sounds when a
 * player ascends, and the death note when a god falls.
 */
public final class AscensionAnnouncer {
    private AscensionAnnouncer() {
    }

    /** The colour a stage's name is shown in. */
    public static ChatFormatting colour(AscensionStage stage) {
        // The switch has no default, so a new stage will not compile until it is given a colour.
        return switch (stage) {
            case DEITY -> ChatFormatting.GOLD;
            case CREATIVITY -> ChatFormatting.AQUA;
            case TRUE_DEITY -> ChatFormatting.BLUE;
            case MORTAL -> ChatFormatting.GRAY;
        };
    }

    /** The translatable rank name of a stage. */
    public static MutableComponent rankName(AscensionStage stage) {
        String key = switch (stage) {
            case DEITY -> "deity";
            case CREATIVITY -> "creativity";
            case TRUE_DEITY -> "true_deity";
            case MORTAL -> "mortal";
        };
        // For example, TRUE_DEITY gives the key "ascension.divinity.rank.true_deity".
        return Component.translatable("ascension.divinity.rank." + key);
    }

    /**
     * Plays the ascension sounds to every player when {@code player} has ascended, quieter for
     * everyone but the ascended one. The greater the stage, the lower the chime.
     */
    public static void ascended(ServerPlayer player, AscensionStage stage) {
        MinecraftServer server = player.getServer();
        // Without a server there are no players to notify.
        if (server == null) {
            return;
        }
        for (ServerPlayer listener : server.getPlayerList().getPlayers()) {
            // Everyone else hears at 55%. The thunder plays at 0.6 for the ascended player and
            // 0.33 for the rest.
            float near = listener == player ? 1.0F : 0.55F;
            listener.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.MASTER, 0.6F * near, 0.55F);
            // Pitch is 0.6 for TRUE_DEITY, 0.8 for CREATIVITY and 1.0 otherwise.
            listener.playNotifySound(ModSounds.DEITY_ASCENSION_FINISH.get(), SoundSource.MASTER,
                    0.7F * near, stage == AscensionStage.TRUE_DEITY ? 0.6F : stage == AscensionStage.CREATIVITY ? 0.8F : 1.0F);
        }
    }

    /** Plays the death note to every other player when a god falls; nothing for a mortal. */
    public static void fell(ServerPlayer player, AscensionStage stage) {
        MinecraftServer server = player.getServer();
        if (server == null || stage == AscensionStage.MORTAL) {
            return;
        }
        for (ServerPlayer listener : server.getPlayerList().getPlayers()) {
            // The fallen player does not hear their own death note.
            if (listener != player) {
                listener.playNotifySound(ModSounds.DEITY_DEATH.get(), SoundSource.MASTER, 0.45F, 0.7F);
            }
        }
    }
}
