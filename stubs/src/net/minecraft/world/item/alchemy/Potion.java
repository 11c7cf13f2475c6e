// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.alchemy;

import javax.annotation.Nullable;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    public Potion(@Nullable String name, MobEffectInstance... effects) {}
}
