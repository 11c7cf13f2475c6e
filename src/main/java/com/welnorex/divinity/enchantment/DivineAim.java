package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.compat.sable.SableCompat;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared aim resolution for the divine abilities. A shot that hits the floor
 * (or a low ceiling) close to the player can be flattened into a horizontal
 * shot along the player's facing; other block hits shorten the effect to end
 * just past the hit point.
 */
public final class DivineAim {
    /** Only block hits this close to the origin can be flattened. */
    private static final double NEAR_GROUND = 6.0;
    /** Looks steeper than this (|y|) are never flattened. */
    private static final double STEEP = 0.85;

    private DivineAim() {}

    /**
     * The resolved aim: a direction, how far the effect should reach along it, and
     * whether it ended against a block.
     */
    public record Aim(Vec3 direction, double length, boolean wall) {}

    /**
     * Whether a hit on a horizontal block face near the player should be
     * re-aimed horizontally: the look must not be steep, the hit must be within
     * {@link #NEAR_GROUND}, and the face must be about at the player's feet
     * (looking down) or just above the head (looking up).
     */
    public static boolean flattens(
            Player player,
            BlockHitResult sight,
            Vec3 start,
            Vec3 dir
    ) {
        if (sight.getType() != HitResult.Type.BLOCK
                || sight.getDirection().getAxis() != Direction.Axis.Y)
            return false;
        // dir is expected to be a unit vector, so 0.85 is roughly the sine of the pitch.
        if (Math.abs(dir.y) >= STEEP) return false;
        if (sight.getLocation().distanceTo(start) > NEAR_GROUND)
            return false;
        double strike = sight.getLocation().y;
        // Looking down, the hit face must be at most 1.1 below the feet. Otherwise, including a
        // level look, it must be at most 1.6 above the eyes.
        return dir.y < 0 ? player.getY() - strike <= 1.1 : strike - player.getEyeY() <= 1.6;
    }

    /**
     * Resolves the effective aim for a ray of up to {@code maxLength} blocks fired
     * from {@code start} along {@code dir}.
     *
     * @param allowFlatten whether a qualifying near-ground hit may be re-aimed
     *     horizontally
     */
    public static Aim resolve(
            ServerLevel level,
            Player player,
            Vec3 start,
            Vec3 dir,
            double maxLength,
            boolean allowFlatten
    ) {
        BlockHitResult sight = clip(
                level, player, start, dir, maxLength);
        if (sight.getType() != HitResult.Type.BLOCK)
            return new Aim(dir, maxLength, false);

        double range = sight
                .getLocation()
                .distanceTo(start);
        boolean horizontalSurface = sight
                .getDirection()
                .getAxis() == Direction.Axis.Y;

        // A shallow hit on a horizontal face that is not flattened keeps the full length with wall
        // false; it is not shortened at the hit.
        if (horizontalSurface && !(Math.abs(dir.y) >= STEEP)) {
            if (allowFlatten && flattens(player, sight, start, dir)) {
                Vec3 horizontal =
                        new Vec3(dir.x, 0, dir.z);

                if (horizontal.lengthSqr()
                        < 1.0E-6) {
                    // No horizontal component to flatten toward: stop just past the hit.
                    double reach =
                            Math.max(1.5, Math.min(
                                    maxLength, range + 0.6));
                    return new Aim(dir, reach, true);
                }
                horizontal = horizontal.normalize();
                BlockHitResult wall = clip(level,
                                player, start, horizontal, maxLength);
                if (wall.getType()
                        == HitResult.Type.BLOCK) {
                    // Ends 0.6 past the wall, but never beyond maxLength and never below 1.5.
                    // Example: a wall at 10 with maxLength 16 gives 10.6.
                    double reach = Math.max(1.5, Math.min(maxLength, wall.getLocation().distanceTo(start) + 0.6));
                    return new Aim(horizontal, reach, true);
                }

                // The flattened ray is clear, so the effect gets its full length.
                return new Aim(horizontal, maxLength, false);
            }
            return new Aim(dir, maxLength, false);
        }

        // Any other block hit: end the effect just past the hit point.
        return new Aim(dir, Math.max(1.5, Math.min(maxLength, range + 0.6)), true);
    }

    private static BlockHitResult clip(
            ServerLevel level,
            Player player,
            Vec3 start,
            Vec3 dir,
            double maxLength
    ) {
        // Fluids are ignored and only block collision shapes stop the ray. The player is passed as
        // the context entity.
        return SableCompat.clip(
                level,
                new ClipContext(
                        start,
                        start.add(dir.scale(
                                maxLength)),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player));
    }
}
