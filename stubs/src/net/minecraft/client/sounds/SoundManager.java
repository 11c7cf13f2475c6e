// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public void playDelayed(SoundInstance sound, int delay) {
    }

    public void stop(SoundInstance sound) {
    }

    public void updateSourceVolume(SoundSource source, float volume) {
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
