package com.welnorex.divinity.ritual.altar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The codec enforces no range on either value; a missing one takes DEFAULT's, which is the altar's
 * own shake.
 */
public record RitualVisualSettings(float screenShakeRadius, float screenShakeStrength) {
    public static final RitualVisualSettings DEFAULT = new RitualVisualSettings(20.0F, 0.12F);

    public static final Codec<RitualVisualSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("screen_shake_radius", DEFAULT.screenShakeRadius())
                    .forGetter(RitualVisualSettings::screenShakeRadius),
            Codec.FLOAT.optionalFieldOf("screen_shake_strength", DEFAULT.screenShakeStrength())
                    .forGetter(RitualVisualSettings::screenShakeStrength)
    ).apply(instance, RitualVisualSettings::new));
}
