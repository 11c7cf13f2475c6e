// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A sound advanced through tick(); stop() marks it stopped and turns looping off.
 */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound.getLocation(), source, random);
    }

    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        this.stopped = true;
        this.looping = false;
    }

    public boolean canStartSilent() {
        return false;
    }

    public abstract void tick();
}
