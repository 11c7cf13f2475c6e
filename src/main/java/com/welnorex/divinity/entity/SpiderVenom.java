package com.welnorex.divinity.entity;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The spider colossus's venom, shared by every attack that poisons, so all of it
 * applies the same cocktail: slowness, wither, poison, weakness, mining fatigue and
 * blindness, with extra paralysis where asked.
 */
public final class SpiderVenom {
	/** The venom's particle colour, a sick green. */
	public static final DustParticleOptions VENOM =
			new DustParticleOptions(new org.joml.Vector3f(0.55F, 1.0F, 0.16F), 1.8F);

	/** The splash radius, measured to the hitbox. */
	public static final double SPLASH = 3.0D;

	// durations, in ticks
	public static final int STRUCK = 20 * 60;
	/**
	 * In ticks: a direct strike lasts 60 s with 15 s of blindness, and a splash lasts 10 s with 4
	 * s of blindness.
	 */
	public static final int STRUCK_BLIND = 20 * 15;
	public static final int SPRAY_PARALYSIS = 20 * 3;
	public static final int BALL_PARALYSIS = 20 * 5;
	public static final int BATH = 20 * 10;
	public static final int BATH_BLIND = 20 * 4;

	/** Effect amplifiers shared by every application. */
	public static final int WITHER = 4;
	/**
	 * Amplifiers are zero-based, so 4 here is Poison V.
	 */
	public static final int POISON = 4;
	public static final int WEAKNESS = 7;
	public static final int FATIGUE = 4;
	public static final int SLOW = 3;

	// slowness amplifier for paralysis, and the duration of a held victim's dose
	public static final int PARALYSED = 6;
	/**
	 * A held victim's dose lasts 40 ticks (2 s), so it lapses soon after the hold is renewed no
	 * more.
	 */
	public static final int KEEP = 40;
	public static final int POTION = 1200;

	private SpiderVenom() {}

	/** True if this is fair game for the venom — a player (unless creative or spectating) or a mob
	 * that is not a colossus and not one of its spiders. */
	public static boolean prey(@Nullable Entity by, LivingEntity e) {
		if (!touches(e)) return false;
		if (e instanceof Player) return true;
		// A living colossus decides for itself. Otherwise any mob that is not a hostile Enemy
		// counts as prey.
		if (by instanceof ColossusEntity c && c.isAlive()) return c.isFoe(e);
		return !(e instanceof net.minecraft.world.entity.monster.Enemy); // anything that isn't a hostile mob
	}

	/** Bathes in venom every living prey whose hitbox comes within {@link #SPLASH} of {@code at}. */
	public static void splash(ServerLevel level, @Nullable Entity by, Vec3 at) {
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(SPLASH),
				e -> prey(by, e) && e.getBoundingBox().inflate(0.5D).distanceToSqr(at) <= SPLASH * SPLASH)) {
			bath(e, by);
		}
	}

	/** True if the venom should touch this entity at all — one predicate for every application path
	 * (a direct strike, the splash, and a held victim), so creative / spectator can't be missed in one spot. */
	public static boolean touches(LivingEntity e) {
		if (!e.isAlive() || e instanceof ColossusEntity || com.welnorex.divinity.entity.SpiderHive.worker(e)) return false;
		if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
		return true;
	}

	/** Lays the full cocktail at its longest, plus the given paralysis. */
	public static void strike(LivingEntity e, @Nullable Entity by, int paralysis) {
		if (!touches(e)) return;
		apply(e, by, STRUCK, STRUCK_BLIND);
		// Paralysis is slowness at amplifier 6, the same as PARALYSED. A paralysis of zero or less
		// adds none.
		if (paralysis > 0) e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, paralysis, PARALYSED), by);
	}

	/** A shorter dose of the cocktail, for anything caught in a splash. */
	public static void bath(LivingEntity e, @Nullable Entity by) {
		if (touches(e)) apply(e, by, BATH, BATH_BLIND);
	}

	/** A brief dose of the cocktail, plus the given paralysis, for a victim being held. */
	public static void keep(LivingEntity e, @Nullable Entity by, int paralysis) {
		if (!touches(e)) return;
		// The same 40 ticks serve for both the cocktail and the blindness.
		apply(e, by, KEEP, KEEP); // short
		if (paralysis > 0) e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, paralysis, PARALYSED), by);
	}

	/** Apply the cocktail at a fixed strength for the given durations. */
	private static void apply(LivingEntity e, @Nullable Entity by, int ticks, int blind) {
		e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, SLOW), by);
		e.addEffect(new MobEffectInstance(MobEffects.WITHER, ticks, WITHER), by);
		e.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, POISON), by);
		e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, WEAKNESS), by);
		e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, ticks, FATIGUE), by);
		// Blindness is always level I, and only its duration differs between doses.
		e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blind, 0), by);
	}
}
