// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    /**
     * Stays fixed for the life of the instance in this stub, unlike the game, where ticking an
     * effect counts its duration down.
     */
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return this.effect; }
    public int getDuration() { return this.duration; }
    public int getAmplifier() { return this.amplifier; }
    public boolean isAmbient() { return this.ambient; }
    public boolean isVisible() { return this.visible; }
    public boolean isInfiniteDuration() { return this.duration == INFINITE_DURATION; }
    public boolean is(Holder<MobEffect> effect) { return this.effect == effect; }
}
