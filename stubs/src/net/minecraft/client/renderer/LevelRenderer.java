// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Here light is always 0 and line boxes draw nothing, unlike the game.
 */
public class LevelRenderer {
    public static int getLightColor(Level level, BlockPos pos) {
        return 0;
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green,
                                     float blue, float alpha) {
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY,
                                     double minZ, double maxX, double maxY, double maxZ, float red, float green,
                                     float blue, float alpha) {
    }
}
