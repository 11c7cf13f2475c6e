// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffectUtil {
    public static Component formatDuration(MobEffectInstance effect, float durationFactor, float ticksPerSecond) { return null; }
}
