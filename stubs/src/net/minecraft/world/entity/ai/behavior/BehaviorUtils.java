// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class BehaviorUtils {
    public static void throwItem(LivingEntity entity, ItemStack stack, Vec3 target) {
    }
}
