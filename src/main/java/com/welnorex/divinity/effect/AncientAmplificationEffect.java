/*
 * Mob effect with no behaviour beyond MobEffect; the caller supplies its category and colour.
 */
package com.welnorex.divinity.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class AncientAmplificationEffect extends MobEffect {
    public AncientAmplificationEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
