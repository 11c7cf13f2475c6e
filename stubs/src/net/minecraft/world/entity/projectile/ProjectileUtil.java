// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        return null;
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, float inflate) {
        return null;
    }

    /**
     * Always MAIN_HAND here; Minecraft picks OFF_HAND when the main hand lacks the item.
     */
    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item item) {
        return InteractionHand.MAIN_HAND;
    }
}
