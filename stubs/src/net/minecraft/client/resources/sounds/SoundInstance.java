// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    default ResourceLocation getLocation() {
        return null;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
