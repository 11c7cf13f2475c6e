/*
 * Works out where a drop leaves the block for its facing, then spawns an AncientBloodDripParticle
 * there, on client levels only.
 */
package com.welnorex.divinity.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class AncientHeartClient {

    private AncientHeartClient() {
    }

    /** Hace brotar una gota de sangre antigua desde el bloque, con el punto de salida girado según su orientación. */
    public static void drip(final Level level, final BlockPos pos, final Direction facing, final RandomSource random) {
        if (!(level instanceof ClientLevel client))
            return;
        // Turns the offset (-0.125, 3/64) from the block centre by the facing's yaw. South has yaw
        // 0, so dx = -0.125 and dz = 0.046875.
        double angle = Math.toRadians(-facing.toYRot());
        double tx = -0.125D;
        double tz = 3.0D / 64.0D;
        double dx = tx * Math.cos(angle) + tz * Math.sin(angle);
        double dz = -tx * Math.sin(angle) + tz * Math.cos(angle);
        double x = pos.getX() + 0.5D + dx;
        // The drop starts 0.02 below a point 2/64 above the block's bottom.
        double y = pos.getY() + 2.0D / 64.0D - 0.02D;
        double z = pos.getZ() + 0.5D + dz;
        AncientBloodDripParticle.spawn(client, x, y, z);
    }
}
