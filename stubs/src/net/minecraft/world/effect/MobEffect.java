// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return this.category; }
    public Component getDisplayName() { return null; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}
}
