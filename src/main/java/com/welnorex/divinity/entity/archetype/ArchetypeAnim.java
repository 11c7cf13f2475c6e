package com.welnorex.divinity.entity.archetype;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;

import org.joml.Vector3f;

/**
 * Client-side animation state of an archetype, derived each tick from its
 * synced act.
 */
public final class ArchetypeAnim {

	/** Ticks for the wings to fully open or fold. */
	public static final float WING_TICKS = 8.0F;
	public static final float DOWNSTROKE = 0.27F;
	/** How long the afterimage lasts, in ticks. */
	public static final int AFTERIMAGE_TICKS = 24;

	// [0,1] levels with their previous-tick values, for interpolation
	private float wing, wingO;
	private float flight, flightO;
	private float halo, haloO;
	private float flare, flareO;
	private float dive, diveO;
	private float cycle, cycleO;

	/**
	 * Starting at -1 makes the first tick a restart, and the STRIKE check below uses it to leave
	 * no afterimage then.
	 */
	private int act = -1, phaseTicks;
	private boolean started;

	// the afterimage left at the mark when an enderman strikes
	private final Vector3f ghost = new Vector3f();
	private float ghostYaw;
	private int ghostTicks = -1;

	/**
	 * Client-ticks an archetype, moving every level toward the target its
	 * current act asks for.
	 */
	public void tick(Mob mob) {
		if (!(mob instanceof Archetype)) {
			return;
		}
		ArchetypeKind kind = ((Archetype) mob).kind();
		int now = ((Archetype) mob).archetypeAct();
		int phase = ArchetypeAct.phase(now);
		boolean air = ArchetypeAct.airborne(now);

		if (now != act) {
			// a new phase or a new serial restarts the phase clock
			boolean restart = act < 0 || ArchetypeAct.phase(act) != phase
					|| ArchetypeAct.serial(act) != ArchetypeAct.serial(now);
			if (restart) {
				phaseTicks = 0;
				// act >= 0 stops an enderman that is already striking when first seen from leaving
				// an afterimage.
				if (kind == ArchetypeKind.ENDERMAN && phase == ArchetypeAct.STRIKE && act >= 0) {
					ghost.set(((Archetype) mob).archetypeMark());
					ghostYaw = mob.yBodyRot;
					ghostTicks = 0;
				}
			}
			act = now;
		} else {
			phaseTicks++;
		}
		// The counter is set to 0 and reaches 1 on the same tick, so the afterimage shows for 24
		// ticks and then drops back to -1.
		if (ghostTicks >= 0 && ++ghostTicks > AFTERIMAGE_TICKS) {
			ghostTicks = -1;
		}

		boolean swelling = mob instanceof Creeper creeper && creeper.getSwellDir() > 0;
		// wings open in the air, while unfolding, and while a creeper swells
		float wingTarget = (air || phase == ArchetypeAct.UNFOLD || swelling) ? 1.0F : 0.0F;
		boolean telegraph = phase == ArchetypeAct.TELEGRAPH || swelling;
		switch (kind) {
			case ZOMBIE -> {
				if (phase == ArchetypeAct.TELEGRAPH || phase == ArchetypeAct.STRIKE || phase == ArchetypeAct.RECOVER) {
					wingTarget = 1.0F;
				}
				telegraph |= phase == ArchetypeAct.STRIKE;
			}
			case SKELETON, SPIDER -> {
				if (phase == ArchetypeAct.TELEGRAPH || phase == ArchetypeAct.STRIKE) {
					wingTarget = 1.0F;
				}
			}
			default -> {
			}
		}

		// the first tick starts in the held stance with nothing to interpolate from
		if (!started) {
			started = true;
			wingO = wing = wingTarget;
			flight = flightO = air ? 1 : 0;
			halo = haloO = phase == ArchetypeAct.UNFOLD ? 0 : 1;
			// A random starting cycle keeps several archetypes from flapping in step.
			cycle = cycleO = mob.getRandom().nextFloat();
		}

		// This runs after the first-tick seeding, so the first frame interpolates between equal
		// values.
		wingO = wing;
		flightO = flight;
		haloO = halo;
		flareO = flare;
		diveO = dive;
		cycleO = cycle;

		// With WING_TICKS at 8 each step is 0.125, so folded to fully open takes 8 ticks.
		wing = approach(wing, wingTarget, 1.0F / WING_TICKS);
		flight = approach(flight, air ? 1 : 0, 1.0F / 10.0F);
		halo = approach(halo, 1.0F, phase == ArchetypeAct.UNFOLD ? 1.0F / 12.0F : 1.0F / 4.0F);
		// The flare rises at 0.2 per tick, full in 5 ticks, and fades at 0.1, gone in 10.
		flare = approach(flare, telegraph ? 1.0F : 0.0F, telegraph ? 0.2F : 0.1F);
		boolean diving = kind == ArchetypeKind.ZOMBIE && phase == ArchetypeAct.STRIKE;
		dive = approach(dive, diving ? 1.0F : 0.0F, diving ? 0.34F : 0.16F);

		// flap only once the wings are open enough for it to show
		boolean flapping = air && wing > 0.35F
				&& !(kind == ArchetypeKind.ZOMBIE && (phase == ArchetypeAct.STRIKE || phase == ArchetypeAct.RECOVER));
		if (flapping) {
			cycle += 1.0F / period(kind);
			// A change in the whole part means a stroke was completed. Dead mobs make no sound.
			if (Mth.floor(cycle) != Mth.floor(cycleO) && mob.isAlive()) {
				// one client-local flap sound per completed wing cycle
				mob.level().playLocalSound(mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(),
						SoundEvents.ENDER_DRAGON_FLAP, mob.getSoundSource(), 0.22F,
						flapPitch(kind) + mob.getRandom().nextFloat() * 0.12F, false);
			}
		} else if (wing < 0.05F) {
			// folded: reset to the start of a cycle
			cycle = Mth.floor(cycle);
			// cycleO is reset too, so the next frame doesn't interpolate back from the old
			// position.
			cycleO = cycle;
		}
	}

	/**
	 * Moves by at most step and never overshoots, landing exactly on the target from either side.
	 */
	private static float approach(float value, float target, float step) {
		return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
	}

	/** Ticks per wing cycle. */
	public static float period(ArchetypeKind kind) {
		// The switch has no default, so a new kind won't compile until it is given a period.
		return switch (kind) {
			case SKELETON, ZOMBIE -> 20.0F;
			case SPIDER -> 16.0F;
			case CREEPER -> 18.0F;
			case ENDERMAN -> 22.0F;
		};
	}

	private static float flapPitch(ArchetypeKind kind) {
		return switch (kind) {
			case SPIDER -> 1.65F;
			case CREEPER -> 1.5F;
			case ENDERMAN -> 1.2F;
			default -> 1.35F;
		};
	}

	// ---- render accessors ----

	public float wing(float partialTick) {
		return Mth.lerp(partialTick, wingO, wing);
	}

	public float flight(float partialTick) {
		return Mth.lerp(partialTick, flightO, flight);
	}

	public float halo(float partialTick) {
		return Mth.lerp(partialTick, haloO, halo);
	}

	public float flare(float partialTick) {
		return Mth.lerp(partialTick, flareO, flare);
	}

	public float dive(float partialTick) {
		return Mth.lerp(partialTick, diveO, dive);
	}

	/** Position along the wing stroke, in [0,1). */
	public float cycle(float partialTick) {
		float c = Mth.lerp(partialTick, cycleO, cycle);
		// cycle keeps growing across strokes, so only its fractional part is returned.
		return c - Mth.floor(c);
	}

	public int phase() {
		// Before the first tick this reports IDLE.
		return act < 0 ? ArchetypeAct.IDLE : ArchetypeAct.phase(act);
	}

	public float phaseTime(float partialTick) {
		return phaseTicks + partialTick;
	}

	public boolean hasGhost() {
		return ghostTicks >= 0;
	}

	public Vector3f ghost() {
		return ghost;
	}

	public float ghostYaw() {
		return ghostYaw;
	}

	/** The afterimage's opacity: full when it appears, fading out over its lifetime. */
	public float ghostFade(float partialTick) {
		if (ghostTicks < 0) {
			return 0.0F;
		}
		// For example, 12 ticks in with partialTick 0 gives 1 - 12/24 = 0.5.
		return Mth.clamp(1.0F - (ghostTicks + partialTick) / AFTERIMAGE_TICKS, 0.0F, 1.0F);
	}
}
