package com.welnorex.divinity.block.gem;

import com.welnorex.divinity.client.GemParticles;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;

/**
 * The entity on a gem's base cell: client-side particles and hum, server-side light check and repair of missing cells.
 */
public final class GemBlockEntity extends BlockEntity {
	public float[] gaze;
	public double gazeAt;
	public boolean[] ground;
	public long groundAt;
	/** Whether the one-time light check has run. */
	private boolean lightChecked;

	public GemBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.GEM.get(), pos, state);
	}

	public GemShape.Kind kind() {
		// Falls back to VOID once the block here is no longer a GemBlock.
		return getBlockState().getBlock() instanceof GemBlock block ? block.kind() : GemShape.Kind.VOID;
	}

	/** How often the hum may strike, in ticks. */
	private static final int HUM_TICKS = (int) Math.round(26.0) * 4;

	public static void clientTick(Level level, BlockPos pos, GemShape.Kind kind) {
		RandomSource rng = level.getRandom();
		float size = kind.placed();
		// The gem's centre, where particles and sound start.
		double ax = pos.getX() + 0.5;
		double ay = pos.getY() + kind.centreY();
		double az = pos.getZ() + 0.5;

		// One particle per tick with a chance of one in this many.
		int every = switch (kind) {
			case VOID -> 2;
			case DARKNESS -> 3;
			case PRIMORDIAL -> 1;
			case LIGHT -> 5;
		};
		if (kind == GemShape.Kind.DARKNESS) {
			if (rng.nextInt(every) == 0)
				GemParticles.darkness(rng, ax, ay, az, size);
		} else if (rng.nextInt(every) == 0) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			// The particle starts 0.30 to 0.75 of the gem size out from the centre.
			double out = (0.30 + rng.nextDouble() * 0.45) * size;
			double lift = (rng.nextDouble() - 0.5) * 0.8 * size;
			double px = Math.cos(angle) * out;
			double pz = Math.sin(angle) * out;
			ParticleOptions particle = switch (kind) {
				case VOID -> level.getRandom().nextBoolean()
					? ParticleTypes.REVERSE_PORTAL : ParticleTypes.PORTAL;
				case LIGHT -> new DustParticleOptions(new Vector3f(0.55f, 0.80f, 1.0f), 0.8f);
				case DARKNESS -> ParticleTypes.SMOKE;
				case PRIMORDIAL -> level.getRandom().nextInt(3) == 0
					? ParticleTypes.REVERSE_PORTAL
					: new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.45f), 0.9f);
			};
			// Void particles are pulled inward; the rest drift gently outward.
			double toward = kind == GemShape.Kind.VOID ? -0.60 / size : 0.008;
			// LIGHT sinks slightly. The other kinds rise slightly.
			level.addParticle(particle, ax + px, ay + lift, az + pz, px * toward, kind == GemShape.Kind.LIGHT ? -0.005 : 0.010, pz * toward);
		}

		// The hum, timed off the level clock.
		if (level.getGameTime() % HUM_TICKS == 0 && rng.nextFloat() < 0.8f) {
			float volume = kind == GemShape.Kind.PRIMORDIAL ? 1.4f : 0.9f;
			float pitch = kind == GemShape.Kind.PRIMORDIAL ? 0.6f : 0.75f;
			SoundEvent hum = switch (kind) {
				case VOID, PRIMORDIAL -> ModSounds.GEM_VOID_HUM.get();
				case LIGHT -> ModSounds.GEM_LIGHT_HUM.get();
				case DARKNESS -> ModSounds.GEM_DARKNESS_HUM.get();
			};
			level.playLocalSound(ax, ay, az, hum, SoundSource.BLOCKS, volume, pitch + rng.nextFloat() * 0.1f, false);
			// Primordial layers the light hum over the void hum.
			if (kind == GemShape.Kind.PRIMORDIAL)
				level.playLocalSound(ax, ay, az, ModSounds.GEM_LIGHT_HUM.get(), SoundSource.BLOCKS, 0.9f, 0.8f, false);
		}
	}

	public static void serverTick(Level level, BlockPos pos, GemBlock gem, GemBlockEntity entity) {
		if (!entity.lightChecked) {
			// Set first, so the check runs once for this entity's lifetime.
			entity.lightChecked = true;
			// For a Darkness gem, have the light engine recheck each of its loaded cells once.
			if (gem.kind() == GemShape.Kind.DARKNESS) {
				int half = gem.half();
				for (int dx = -half; dx <= half; dx++)
					for (int dy = 0; dy < gem.kind().cellsUp(); dy++)
						for (int dz = -half; dz <= half; dz++) {
							BlockPos at = pos.offset(dx, dy, dz);
							if (level.isLoaded(at) && level.getBlockState(at).is(gem)) level.getLightEngine().checkBlock(at);
						}
			}
		}
		// Every 200 ticks, staggered by position, restore missing cells.
		if ((level.getGameTime() + pos.asLong()) % 200 != 0) return;
		int half = gem.half();
		for (int dx = -half; dx <= half; dx++) {
			for (int dy = 0; dy < gem.kind().cellsUp(); dy++) {
				for (int dz = -half; dz <= half; dz++) {
					// Skips the base cell, which holds this entity.
					if (dx == 0 && dy == 0 && dz == 0) continue;
					BlockPos at = pos.offset(dx, dy, dz);
					// Skips cells outside the build height or the world border, and unloaded cells
					// so that no chunk is loaded.
					if (level.isOutsideBuildHeight(at) || !level.isLoaded(at) || !level.getWorldBorder().isWithinBounds(at)) continue;
					BlockState want = gem.cellState(dx, dy, dz);
					BlockState have = level.getBlockState(at);
					// Only unobstructed air is refilled; anything else placed there stays.
					if (have.equals(want) || !have.isAir() || !level.isUnobstructed(want, at, CollisionContext.empty())) continue;
					// The old state here is air, so placing the cell does not start the break
					// cascade.
					level.setBlock(at, want, Block.UPDATE_ALL);
				}
			}
		}
	}
}
