package com.welnorex.divinity.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Marker effect with no behaviour of its own. */
public final class AncientAwakeningEffect extends MobEffect {
    /**
     * Category and colour go straight to MobEffect; nothing else is set.
     */
    public AncientAwakeningEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
