package com.welnorex.divinity.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;

/**
 * Particles drawn around a darkness gem: smoke, and occasionally end rods, spawned around it and
 * sent toward its centre. See {@link #darkness}.
 */
public final class GemParticles {
	private GemParticles() {
	}

	/** Lifetime of a smoke particle, in ticks. */
	private static final int SMOKE_TICKS = 20;
	/** Divides the distance to cover to give a smoke particle's speed. */
	private static final double SMOKE_REACH = 13.95;

	/** Vertical drift of smoke, applied downward relative to its reach. */
	private static final double SMOKE_RISE = 0.8;

	/** Lifetime of an end rod mote, in ticks. */
	private static final int MOTE_TICKS = 30;
	/** Divides the distance to cover to give a mote's speed. */
	private static final double MOTE_REACH = 10.45;
	/** Vertical drift of a mote, applied upward relative to its reach. */
	private static final double MOTE_SINK = 0.11;

	/**
	 * Spawns one particle around a darkness gem at the given position, moving toward it.
	 * {@code scale} scales the spawn distance. Fewer particles are spawned on decreased particle
	 * settings and none on minimal.
	 */
	public static void darkness(RandomSource random, double x, double y, double z, float scale) {
		Minecraft minecraft = Minecraft.getInstance();
		ParticleStatus status = minecraft.options.particles().get();
		// MINIMAL spawns nothing; DECREASED keeps about one call in three.
		if (status == ParticleStatus.MINIMAL) return;
		if (status == ParticleStatus.DECREASED && random.nextInt(3) != 0) return;

		// One in five is an end rod mote, spawned a little farther out.
		boolean mote = random.nextInt(5) == 0;
		double angle = random.nextDouble() * Math.PI * 2;
		// Horizontal spawn radius is 0.45–0.75 × scale for smoke and 0.60–1.00 × scale for motes.
		double distance = ((mote ? 0.60 : 0.45) + random.nextDouble() * (mote ? 0.4 : 0.30)) * scale;
		// Height offset lies within ±0.35 × scale.
		double height = (random.nextDouble() - 0.5) * 0.7 * scale;
		double dx = Math.cos(angle) * distance;
		double dz = Math.sin(angle) * distance;
		// length is positive for any positive scale, since distance is at least 0.45 × scale.
		double length = Math.sqrt(distance * distance + height * height);
		// This is the path length that stops 0.25 × scale short of the centre, and it is never
		// negative.
		double nearing = Math.max(0, length - 0.25 * scale);
		double ux = -dx / length;
		double uy = -height / length;
		double uz = -dz / length;
		ParticleOptions type;
		int life;
		double speed;
		double lift;
		if (mote) {
			type = ParticleTypes.END_ROD;
			life = MOTE_TICKS;
			// For example, a mote at length 0.8 with scale 1 gets nearing 0.55 and a speed of
			// about 0.053 per tick.
			speed = nearing / MOTE_REACH;
			lift = MOTE_SINK / MOTE_REACH;
		} else {
			type = ParticleTypes.SMOKE;
			life = SMOKE_TICKS;
			speed = nearing / SMOKE_REACH;
			// The smoke's vertical term is about −0.057 per tick; a mote's is about +0.0105.
			lift = -SMOKE_RISE / SMOKE_REACH;
		}
		Particle particle = minecraft.particleEngine.createParticle(type, x + dx, y + height, z + dz, ux * speed, uy * speed + lift, uz * speed);
		// createParticle may return null, and the lifetime is set only on a particle that was
		// made.
		if (particle != null) particle.setLifetime(life);
	}
}
