// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    BLOCKS,
    AMBIENT
}
