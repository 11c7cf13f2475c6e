// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Every effect holder is null in this stub, unlike the game, where each names a registered effect.
 */
public class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = null;
    public static final Holder<MobEffect> BLINDNESS = null;
    public static final Holder<MobEffect> CONFUSION = null;
    public static final Holder<MobEffect> DAMAGE_BOOST = null;
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = null;
    public static final Holder<MobEffect> DARKNESS = null;
    public static final Holder<MobEffect> DIG_SLOWDOWN = null;
    public static final Holder<MobEffect> FIRE_RESISTANCE = null;
    public static final Holder<MobEffect> GLOWING = null;
    public static final Holder<MobEffect> HUNGER = null;
    public static final Holder<MobEffect> LEVITATION = null;
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = null;
    public static final Holder<MobEffect> MOVEMENT_SPEED = null;
    public static final Holder<MobEffect> NIGHT_VISION = null;
    public static final Holder<MobEffect> POISON = null;
    public static final Holder<MobEffect> REGENERATION = null;
    public static final Holder<MobEffect> SLOW_FALLING = null;
    public static final Holder<MobEffect> WEAKNESS = null;
    public static final Holder<MobEffect> WITHER = null;
}
