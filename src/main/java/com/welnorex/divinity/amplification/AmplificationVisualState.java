/*
 * Packs the amplification level, the phase and the awakening level into one int stored as a player
 * data attachment, and unpacks it again.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.world.entity.player.Player;

/** Render state packed into one int attachment; only written when the packed value changes. */
public final class AmplificationVisualState {
    public static final int PHASE_NORMAL = 0;
    public static final int PHASE_AWAKENING = 1;
    public static final int PHASE_EXHAUSTED = 2;

    private AmplificationVisualState() {
    }

    /**
     * Bits 0 to 4 hold the amplification level clamped to 0 to 31, bits 5 and 6 the phase, and
     * bits 7 to 11 the awakening level clamped to 0 to 31. For example, pack(12, 1, 3) = 12 | 32 |
     * 384 = 428.
     */
    public static int pack(int amplificationLevel, int phase, int awakeningLevel) {
        return (Math.max(0, Math.min(31, amplificationLevel)) & 31)
                | ((phase & 3) << 5)
                | ((Math.max(0, Math.min(31, awakeningLevel)) & 31) << 7);
    }

    public static int amplificationLevel(int packed) {
        return packed & 31;
    }

    public static int phase(int packed) {
        return (packed >> 5) & 3;
    }

    public static int awakeningLevel(int packed) {
        return (packed >> 7) & 31;
    }

    public static int get(Player player) {
        return player.getData(ModAttachments.AMPLIFICATION_VISUAL.get());
    }

    static void update(Player player, AmplificationState state, int amplificationLevel) {
        int phase = switch (state.phase()) {
            case NORMAL -> PHASE_NORMAL;
            case AWAKENING -> PHASE_AWAKENING;
            case EXHAUSTED -> PHASE_EXHAUSTED;
        };
        // The awakening level is encoded only while awakening, so any other phase packs it as 0.
        int awakening = state.phase() == AmplificationState.Phase.AWAKENING ? state.awakeningLevel() : 0;
        int packed = pack(amplificationLevel, phase, awakening);
        if (player.getData(ModAttachments.AMPLIFICATION_VISUAL.get()) != packed) {
            player.setData(ModAttachments.AMPLIFICATION_VISUAL.get(), packed);
        }
    }
}
