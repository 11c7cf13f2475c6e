package com.welnorex.divinity.entity;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Colossus Venom potion's effect: when it takes hold, it lays the venom's full cocktail, as a
 * direct strike does ({@link SpiderVenom#strike}), in the venom's sick green.
 */
public final class ColossusVenomEffect extends MobEffect {

    public ColossusVenomEffect() {
        super(MobEffectCategory.HARMFUL, 0x8CFF29);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        SpiderVenom.strike(entity, null, 0);
    }
}
