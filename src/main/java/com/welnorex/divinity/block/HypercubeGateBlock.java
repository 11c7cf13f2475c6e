/*
 * Portal block that, for players only, sends a player standing in the Abyss dimension to the
 * destination EndCentre works out, and sends no one from any other dimension. It also gives each
 * gate a HypercubeGateBlockEntity, and on the client animateTick reads that entity's lastCentre
 * and lastClear values to decide whether to show the larger swirl effect on top of the base
 * particles.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.HypercubeGateBlockEntity;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.EndCentre;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** A portal block that sends players standing in the Abyss on through {@link EndCentre}. */
public final class HypercubeGateBlock extends EndPortalBlock {
    /**
     * Dust particle colours, as red, green and blue values from 0 to 1, followed by the particle
     * scale.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.91f, 0.78f, 0.42f), 0.7f);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.61f, 0.42f, 1.0f), 0.8f);

    public HypercubeGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HypercubeGateBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public DimensionTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalEntryPos) {
        // Only server players are sent; any other entity gets null, so it does not travel.
        if (entity instanceof ServerPlayer player) {
            // Outside the Abyss the gate gives no destination, so stepping into it does nothing
            // there.
            if (!currentLevel.dimension().equals(AbyssDimensions.THE_ABYSS)) {
                return null;
            }
            return EndCentre.transition(currentLevel.getServer(), player);
        }
        return null;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The particles start just above three quarters of the block's height.
        double y = pos.getY() + 0.76;
        // Random rolls give each tick a 1 in 3 chance of a violet mote, 1 in 4 of a gold one and 1
        // in 9 of a reverse-portal particle.
        if (random.nextInt(3) == 0) {
            level.addParticle(VIOLET, pos.getX() + random.nextDouble(), y + random.nextDouble() * 0.4,
                    pos.getZ() + random.nextDouble(), 0.0, 0.02, 0.0);
        }
        if (random.nextInt(4) == 0) {
            level.addParticle(GOLD, pos.getX() + random.nextDouble(), y + 0.2 + random.nextDouble() * 0.8,
                    pos.getZ() + random.nextDouble(), 0.0, -0.01, 0.0);
        }
        if (random.nextInt(9) == 0) {
            level.addParticle(ParticleTypes.REVERSE_PORTAL, pos.getX() + random.nextDouble(), y,
                    pos.getZ() + random.nextDouble(), 0.0, 0.04 + random.nextDouble() * 0.03, 0.0);
        }

        // Extra swirl, rising sparks and ambience above the gate while its block entity reports
        // a centre of 4 and at least 4 blocks of clearing.
        if (level.getBlockEntity(pos) instanceof HypercubeGateBlockEntity gate
                && gate.lastCentre() == 4 && gate.lastClear() >= 4) {
            double cx = pos.getX() + 0.5;
            double cz = pos.getZ() + 0.5;
            for (int i = 0; i < 3; i++) {
                // The height range grows with the clearing up to a cap of 6; with lastClear 4 it
                // gives y+1 to y+3, and from lastClear 8 upward it gives y+1 to y+7.
                double ay = y + 1.0 + random.nextDouble() * Math.min(6.0, gate.lastClear() - 2.0);
                double ang = random.nextDouble() * Math.PI * 2.0;
                double r = 1.5 + random.nextDouble() * 1.5;
                // PORTAL particles use these numbers to draw back toward the gate centre, so a
                // radius from 1.5 to 3 spreads them around it.
                level.addParticle(ParticleTypes.PORTAL, cx, ay, cz,
                        Math.cos(ang) * r, (random.nextDouble() - 0.5) * 0.8, Math.sin(ang) * r);
            }
            if (random.nextInt(4) == 0) {
                level.addParticle(ParticleTypes.END_ROD,
                        cx + (random.nextDouble() - 0.5) * 0.6, y + 0.3,
                        cz + (random.nextDouble() - 0.5) * 0.6, 0.0, 0.03 + random.nextDouble() * 0.03, 0.0);
            }
            // The ambient hum plays on about one tick in 60 and is heard only on this client.
            if (random.nextInt(60) == 0) {
                level.playLocalSound(cx, y + 3.0, cz, SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS,
                        0.35f, 0.5f + random.nextFloat() * 0.1f, false);
            }
        }
    }
}
