package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantIronGolemEntity;
import com.welnorex.divinity.entity.AncientGolemPose;
import com.welnorex.divinity.network.AncientGolemFxPayload;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client-side visual and sound effects for the ancient giant iron golem.
 *
 * Each effect is built locally from a network payload, then ticked and rendered here until it has played out.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientGolemFx {

	/** Roughly speed of sound in blocks per tick; far blows boom into the future. */
	private static final double SOUND_SPEED = 17.0;

	private static final Rgba SHOCK = new Rgba(1.0F, 0.97F, 0.9F, 1.0F);
	private static final Rgba WARM = new Rgba(1.0F, 0.78F, 0.5F, 1.0F);
	private static final Rgba MAGNET = new Rgba(0.35F, 0.8F, 1.0F, 1.0F);
	private static final Rgba MAGNET_DEEP = new Rgba(0.2F, 0.45F, 1.0F, 1.0F);
	private static final Rgba GOLD = new Rgba(1.0F, 0.78F, 0.3F, 1.0F);
	private static final Rgba WHITE = new Rgba(1.0F, 1.0F, 1.0F, 1.0F);

	private static final DustParticleOptions CYAN_DUST =
			new DustParticleOptions(new Vector3f(0.4F, 0.85F, 1.0F), 1.4F);
	private static final DustParticleOptions IRON_DUST =
			new DustParticleOptions(new Vector3f(0.72F, 0.72F, 0.76F), 2.6F);
	private static final DustParticleOptions GOLD_DUST =
			new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.35F), 1.6F);

	/**
	 * Live effects are ticked in insertion order. ADDED holds effects queued from handle or from a
	 * tick until onClientTick merges them.
	 */
	private static final List<Effect> EFFECTS = new ArrayList<>();
	private static final List<Effect> ADDED = new ArrayList<>();
	private static final RandomSource RANDOM = RandomSource.create();

	/** One scratch pose reused for every pose lookup, because this runs per-frame for every fist in sight. */
	private static final AncientGolemPose POSE = new AncientGolemPose();

	/**
	 * Screen flash strength and camera shake, raised by blows through max and decayed each tick.
	 */
	private static float flash;
	private static float shake;

	private ClientGolemFx() {
	}

	/** Called from the network layer; decides what effects to add. */
	public static void handle(AncientGolemFxPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			return;
		}
		Vec3 a = payload.a();
		Vec3 b = payload.b();
		float f1 = payload.f1();
		float f2 = payload.f2();
		// Unknown kinds are ignored.
		switch (payload.kind()) {
			// Durations are truncated from the float and floored at 1 tick, so the charge, tether
			// and hold effects never divide by zero ticks.
			case AncientGolemFxPayload.KIND_PUNCH_CHARGE -> add(new PunchCharge(payload.id(), Math.max(1, (int) f1)));
			case AncientGolemFxPayload.KIND_PUNCH -> punch(level, a, b, f1, f2);
			case AncientGolemFxPayload.KIND_CLAP_CHARGE -> add(new ClapCharge(payload.id(), Math.max(1, (int) f1)));
			case AncientGolemFxPayload.KIND_CLAP -> clap(level, a, f1, f2);
			case AncientGolemFxPayload.KIND_GRAB_TETHER -> add(new Tether(payload.id(), payload.other(), Math.max(1, (int) f1)));
			case AncientGolemFxPayload.KIND_GRAB_HOLD -> add(new HoldField(payload.id(), Math.max(1, (int) f1)));
			// A standalone crater shakes at strength 1.0; slam calls the same method with 1.1.
			case AncientGolemFxPayload.KIND_GRAB_IMPACT -> crater(level, a, f1, 1.0F);
			case AncientGolemFxPayload.KIND_SLAM -> slam(level, a, f1, Math.max(1, (int) f2));
			case AncientGolemFxPayload.KIND_SWEEP -> sweep(level, a, f1);
			case AncientGolemFxPayload.KIND_ROAR -> roar(level, payload.id(), a);
			case AncientGolemFxPayload.KIND_BREAK_FREE -> breakFree(level, a);
			default -> {
			}
		}
	}

	/** How hard the camera should shake right now. */
	public static float currentShake() {
		return shake;
	}

	private static void add(Effect effect) {
		ADDED.add(effect);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// With no level, every pending effect and the flash and shake are dropped, so nothing from
		// one world plays on in the next.
		if (level == null) {
			EFFECTS.clear();
			ADDED.clear();
			flash = 0.0F;
			shake = 0.0F;
			return;
		}
		// While paused nothing ages or decays. Queued effects wait in ADDED and rendering keeps
		// drawing the frozen state.
		if (minecraft.isPaused()) {
			return;
		}
		// Effects created while EFFECTS is being iterated would break the iterator, so add() only
		// ever writes to ADDED. The queue is merged here before ticking and again after it, so an
		// effect queued during a tick is rendered this frame but first ticked on the next.
		EFFECTS.addAll(ADDED);
		ADDED.clear();
		Iterator<Effect> iterator = EFFECTS.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().tick(level)) {
				iterator.remove();
			}
		}
		/* tick(level) for an effect may have added more effects (a tether adding a flare, say). */
		EFFECTS.addAll(ADDED);
		ADDED.clear();

		// Flash and shake decay every tick and snap to zero below a floor. A full clap flash of
		// 0.65 falls under 0.004 after 23 ticks, and a slam shake of 1.595 falls under 0.003 after
		// about 60.
		flash *= 0.8F;
		if (flash < 0.004F) {
			flash = 0.0F;
		}
		shake *= 0.9F;
		if (shake < 0.003F) {
			shake = 0.0F;
		}
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Pre event) {
		float v = Mth.clamp(flash, 0.0F, 1.0F);
		if (v <= 0.003F) {
			return;
		}
		GuiGraphics graphics = event.getGuiGraphics();
		// The alpha byte is flash times 200, so the overlay never goes fully opaque. A flash of
		// 0.65 gives alpha 130 over the warm white 0xFFF8EC.
		graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), ((int) (v * 200.0F) << 24) | 0xFFF8EC);
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Level rendering fires once per stage, so drawing only at AFTER_PARTICLES keeps each
		// effect to one draw per frame. An empty list skips opening the buffer.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return;
		}
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Camera cam = minecraft.gameRenderer.getMainCamera();
		Vec3 camera = cam.getPosition();
		Vector3f leftF = cam.getLeftVector();
		Vector3f upF = cam.getUpVector();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		// A new Geo each frame picks up this frame's camera position and axes.
		Geo g = new Geo(buffers.getBuffer(DivinityRenderTypes.rays()), camera,
				new Vec3(leftF.x(), leftF.y(), leftF.z()),
				new Vec3(upF.x(), upF.y(), upF.z()));
		for (Effect effect : EFFECTS) {
			effect.render(g, partialTick);
		}
		// Flushes the ray batch so the vertices written above are drawn in this stage.
		buffers.endBatch(DivinityRenderTypes.rays());
	}

	// ---- Small helpers shared by the effects.

	private static Vec3 camera() {
		return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
	}

	/** How close the camera is to `at`, 1 at the point and 0 at range, for scaling local effects. */
	private static float near(Vec3 at, double range) {
		// Linear falloff: with a range of 70, a camera 35 blocks away gives 0.5.
		return (float) Mth.clamp(1.0 - camera().distanceTo(at) / range, 0.0, 1.0);
	}

	/** A particle that is drawn even when the player's particle settings have them hidden. */
	private static void particle(ClientLevel level, ParticleOptions options,
			double x, double y, double z, double vx, double vy, double vz) {
		level.addAlwaysVisibleParticle(options, true, x, y, z, vx, vy, vz);
	}

	private static void bulk(ClientLevel level, ParticleOptions options,
			double x, double y, double z, double vx, double vy, double vz) {
		// Goes through the ordinary particle path, which the player's particle setting can thin
		// out; used for the high-count clouds and debris.
		level.addParticle(options, x, y, z, vx, vy, vz);
	}

	private static double spread(double amount) {
		// Uniform in [-amount, amount).
		return (RANDOM.nextDouble() - 0.5) * 2.0 * amount;
	}

	/**
	 * A uniform y with a uniform angle spreads directions evenly over the unit sphere.
	 */
	private static Vec3 randomDirection() {
		double y = RANDOM.nextDouble() * 2.0 - 1.0;
		double angle = RANDOM.nextDouble() * Math.PI * 2.0;
		double r = Math.sqrt(1.0 - y * y);
		return new Vec3(Math.cos(angle) * r, y, Math.sin(angle) * r);
	}

	/** The ground under a column, or `fallback` when there is no sensible ground near it. */
	private static double groundY(ClientLevel level, double x, double z, double fallback) {
		int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
				Mth.floor(x), Mth.floor(z));
		// The heightmap top is only used within 10 blocks of the fallback. With a fallback of 64,
		// ground at 70 is used but a roof at 80 is not, so a canopy or overhang far above does not
		// lift the effect onto it.
		return Math.abs(ground - fallback) <= 10.0 ? ground : fallback;
	}

	/** The block a particle would be made of when something smashes at `(x, y, z)`, looked up below if it is open air. */
	private static BlockState groundState(ClientLevel level, double x, double y, double z) {
		// Samples 0.6 below the point, then one block further down if that is air. Anything deeper
		// still counts as air to the callers.
		BlockPos pos = BlockPos.containing(x, y - 0.6, z);
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) {
			state = level.getBlockState(pos.below());
		}
		return state;
	}

	private static void debris(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
		BlockState state = groundState(level, x, y, z);
		// Air under the point gives cloud at 30% speed instead of block fragments.
		if (!state.isAir()) {
			bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, state), x, y + 0.1, z, vx, vy, vz);
		} else {
			bulk(level, ParticleTypes.CLOUD, x, y + 0.1, z, vx * 0.3, vy * 0.3, vz * 0.3);
		}
	}

	private static void sound(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
		level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.NEUTRAL, volume, pitch, false);
	}

	/** Plays the heavy boom a sound's travel time later; only blows farther than 40 blocks get one. */
	private static void farBoom(Vec3 at, SoundEvent sound, float volume, float pitch) {
		double distance = camera().distanceTo(at);
		if (distance > 40.0) {
			// The delay is whole ticks of travel at SOUND_SPEED: a blow 85 blocks away booms 5
			// ticks later. At 40 blocks or nearer no boom is queued at all.
			add(new DelayedSound(at, sound, volume, pitch, (int) (distance / SOUND_SPEED)));
		}
	}

	private static AncientGiantIronGolemEntity golem(ClientLevel level, int id) {
		// A negative id means no entity. Dead or non-golem entities count as gone too, which ends
		// the effects that follow the golem.
		Entity entity = id < 0 ? null : level.getEntity(id);
		return entity instanceof AncientGiantIronGolemEntity golem && golem.isAlive() ? golem : null;
	}

	/** The golem's current animation snapshot, or a cleared pose when none is available. */
	private static AncientGolemPose poseOf(AncientGiantIronGolemEntity golem, float partialTick) {
		// All lookups share POSE, so a returned pose is only good until the next poseOf call.
		// Callers read the hand position out of it before asking again.
		AncientGolemPose pose = golem.getClientPose(partialTick, POSE);
		return pose != null ? pose : POSE.clear();
	}

	/** A world-space fist for the current frame, posed the way the client poses the golem. */
	private static Vec3 fist(AncientGiantIronGolemEntity g, boolean right, float partialTick) {
		AncientGolemPose pose = poseOf(g, partialTick);
		float yaw = Mth.rotLerp(partialTick, g.yBodyRotO, g.yBodyRot);
		return pose.hand(g.getPosition(partialTick), yaw, right, 25.0);
	}

	/** The point between the two fists. */
	private static Vec3 betweenHands(AncientGiantIronGolemEntity g, float partialTick) {
		return fist(g, true, partialTick).add(fist(g, false, partialTick)).scale(0.5);
	}

	private static float easeOut(float f) {
		f = Mth.clamp(f, 0.0F, 1.0F);
		// Quadratic ease-out: 0.5 maps to 0.75.
		return 1.0F - (1.0F - f) * (1.0F - f);
	}

	// ---- The effects themselves.

	private static void punch(ClientLevel level, Vec3 fist, Vec3 end, float speed, float radius) {
		Vec3 dir = new Vec3(end.x - fist.x, 0.0, end.z - fist.z);
		double range = dir.length();
		// A blow with no horizontal reach still needs a unit direction, so it defaults to +Z.
		// PunchFront then floors the range at 1.
		dir = range < 0.001 ? new Vec3(0.0, 0.0, 1.0) : dir.scale(1.0 / range);

		/* The instant: a flash where the fist was, the shockwave leaving it, sparks thrown forward along the blow. */
		particle(level, ParticleTypes.FLASH, fist.x, fist.y, fist.z, 0.0, 0.0, 0.0);
		particle(level, ParticleTypes.GUST_EMITTER_LARGE, fist.x, fist.y, fist.z, 0.0, 0.0, 0.0);
		for (int i = 0; i < 3; i++) {
			Vec3 p = fist.add(dir.scale(i * 2.5));
			particle(level, ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 0.0, 0.0, 0.0);
		}
		for (int i = 0; i < 40; i++) {
			Vec3 d = randomDirection();
			particle(level, ParticleTypes.ELECTRIC_SPARK,
					fist.x, fist.y, fist.z,
					d.x * 0.6 + dir.x * 0.8, d.y * 0.6, d.z * 0.6 + dir.z * 0.8);
		}
		// Shake takes the larger of the current and new value rather than summing, so overlapping
		// blows never push past the strongest one.
		shake = Math.max(shake, near(fist, 70.0) * 1.1F);
		add(new Flare(fist, 7.0, 10, SHOCK));
		add(new Flare(fist, 4.0, 14, MAGNET));
		for (int i = 0; i < 3; i++) {
			// Three rings stepping out along the blow. Their centers are 1.5, 4.5 and 7.5 blocks
			// ahead, their radii 3.0, 4.6 and 6.2, and their lives 8, 10 and 12 ticks, starting 0,
			// 1 and 2 ticks late.
			add(new MuzzleRing(fist.add(dir.scale(1.5 + i * 3.0)), dir, 3.0 + i * 1.6, 8 + i * 2, i * 1));
		}

		add(new PunchFront(fist, dir, range, end.y, speed, radius));
		farBoom(fist, SoundEvents.GENERIC_EXPLODE.value(), 8.0F, 0.55F);
	}

	private static void clap(ClientLevel level, Vec3 center, float radius, float speed) {
		particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
		particle(level, ParticleTypes.GUST_EMITTER_LARGE, center.x, center.y, center.z, 0.0, 0.0, 0.0);
		for (int i = 0; i < 3; i++) {
			particle(level, ParticleTypes.SONIC_BOOM, center.x, center.y - 1.5 + i * 1.5, center.z, 0.0, 0.0, 0.0);
		}
		for (int i = 0; i < 90; i++) {
			Vec3 d = randomDirection();
			double v = 0.8 + RANDOM.nextDouble() * 0.9;
			bulk(level, i % 3 == 0 ? ParticleTypes.POOF : ParticleTypes.CLOUD,
					center.x, center.y, center.z, d.x * v, d.y * v, d.z * v);
			if (i % 2 == 0) {
				particle(level, ParticleTypes.CRIT, center.x, center.y, center.z, d.x * v * 1.4, d.y * v * 1.4, d.z * v * 1.4);
			}
		}
		flash = Math.max(flash, near(center, 45.0) * 0.65F);
		shake = Math.max(shake, near(center, 80.0) * 1.25F);
		add(new Flare(center, 9.0, 12, WHITE));
		add(new ClapShell(center, radius, speed));
		farBoom(center, SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0F, 1.2F);
	}

	private static void crater(ClientLevel level, Vec3 center, float radius, float strength) {
		double y = groundY(level, center.x, center.z, center.y);
		Vec3 ground = new Vec3(center.x, y, center.z);

		particle(level, ParticleTypes.EXPLOSION_EMITTER, ground.x, ground.y + 0.6, ground.z, 0.0, 0.0, 0.0);
		for (int i = 0; i < 6; i++) {
			particle(level, ParticleTypes.EXPLOSION,
					ground.x + spread(2.5), ground.y + 0.5, ground.z + spread(2.5), 0.0, 0.0, 0.0);
		}
		BlockState state = groundState(level, ground.x, ground.y, ground.z);
		for (int i = 0; i < 140; i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			double r = RANDOM.nextDouble() * 3.0;
			double out = 0.4 + RANDOM.nextDouble() * 0.9;
			double x = ground.x + Math.cos(angle) * r;
			double z = ground.z + Math.sin(angle) * r;
			if (!state.isAir()) {
				bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
						x, ground.y + 0.3, z, Math.cos(angle) * out, 0.5 + RANDOM.nextDouble() * 1.1, Math.sin(angle) * out);
			}
			if (i % 4 == 0) {
				bulk(level, IRON_DUST, x, ground.y + 0.4, z, Math.cos(angle) * out * 0.6, 0.3 + RANDOM.nextDouble() * 0.5, Math.sin(angle) * out * 0.6);
			}
		}
		/* A ring of dust pillars around the crater. */
		if (!state.isAir()) {
			for (int i = 0; i < 12; i++) {
				double angle = Math.PI * 2.0 * i / 12.0;
				particle(level, new BlockParticleOption(ParticleTypes.DUST_PILLAR, state),
						ground.x + Math.cos(angle) * 3.5, ground.y + 0.2, ground.z + Math.sin(angle) * 3.5, 0.0, 0.6, 0.0);
			}
		}
		shake = Math.max(shake, near(ground, 90.0) * 1.45F * strength);
		add(new Flare(ground.add(0.0, 1.0, 0.0), 8.0, 12, WARM));
		add(new Cracks(ground, radius * 0.95, 11, 40));
		add(new GroundRing(ground, radius * 1.7, 2.4, 0.9F, WARM));
		farBoom(ground, SoundEvents.GENERIC_EXPLODE.value(), 8.0F, 0.5F);
	}

	private static void slam(ClientLevel level, Vec3 center, float radius, int ticks) {
		// The slam's crater uses 60% of the radius and 1.1 times the shake.
		crater(level, center, radius * 0.6F, 1.1F);
		double y = groundY(level, center.x, center.z, center.y);
		// The ring speed is set so it reaches its edge in the given ticks: a radius of 10 over 6
		// ticks moves 2 blocks a tick. ticks is at least 1 from handle.
		add(new GroundRing(new Vec3(center.x, y, center.z), radius + 2.0, (radius + 2.0) / ticks, 1.0F, SHOCK));
		add(new Cracks(new Vec3(center.x, y, center.z), radius, 8, 50));
	}

	private static void sweep(ClientLevel level, Vec3 center, float radius) {
		double y = groundY(level, center.x, center.z, center.y);
		Vec3 ground = new Vec3(center.x, y, center.z);
		for (int i = 0; i < 40; i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			double r = RANDOM.nextDouble() * radius * 0.6;
			debris(level, ground.x + Math.cos(angle) * r, ground.y, ground.z + Math.sin(angle) * r,
					Math.cos(angle) * 0.5, 0.4 + RANDOM.nextDouble() * 0.5, Math.sin(angle) * 0.5);
		}
		particle(level, ParticleTypes.GUST, ground.x, ground.y + 1.0, ground.z, 0.0, 0.0, 0.0);
		add(new GroundRing(ground, radius, 1.6, 0.45F, SHOCK));
		add(new Cracks(ground, radius * 0.6, 5, 24));
		add(new Flare(ground.add(0.0, 1.0, 0.0), 3.5, 8, WARM));
	}

	private static void roar(ClientLevel level, int golemId, Vec3 at) {
		for (int i = 0; i < 3; i++) {
			// Three rings, each slightly wider, start 0, 6 and 12 ticks late.
			add(new RisingRing(golemId, at, 5.5 + i * 0.6, i * 6, GOLD));
		}
		// Strength 0.25 is under GroundRing's 0.4 shake threshold, so this 40-block ring never
		// shakes the camera.
		add(new GroundRing(at, 40.0, 1.8, 0.25F, GOLD));
		add(new Flare(at.add(0.0, 13.0, 0.0), 8.0, 18, GOLD));
		for (int i = 0; i < 80; i++) {
			// The angle steps 0.4 rad and the height 0.25 per particle, giving a helix of about
			// five turns over 19.75 blocks.
			double angle = i * 0.4;
			double r = 4.5 + RANDOM.nextDouble();
			particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : GOLD_DUST,
					at.x + Math.cos(angle) * r, at.y + i * 0.25, at.z + Math.sin(angle) * r, 0.0, 0.12, 0.0);
		}
	}

	private static void breakFree(ClientLevel level, Vec3 at) {
		for (int i = 0; i < 50; i++) {
			Vec3 d = randomDirection();
			particle(level, i % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CRIT,
					at.x, at.y, at.z, d.x * 0.9, d.y * 0.9, d.z * 0.9);
		}
		add(new Flare(at, 4.0, 10, MAGNET));
		sound(level, at, SoundEvents.CHAIN_BREAK, 2.0F, 0.6F);
	}

	/** Shared shape of anything drawn frame by frame and forgotten when it has played out. */
	private interface Effect {

		/** One game tick; the effect spawns its particles here and returns true once it is finished. */
		boolean tick(ClientLevel level);

		default void render(Geo g, float partialTick) {
		}
	}

	/** An effect that is really a sound cue held back to match its distance. */
	private static final class DelayedSound implements Effect {
		private final Vec3 at;
		private final SoundEvent sound;
		private final float volume;
		private final float pitch;
		private int delay;

		private DelayedSound(Vec3 at, SoundEvent sound, float volume, float pitch, int delay) {
			this.at = at;
			this.sound = sound;
			this.volume = volume;
			this.pitch = pitch;
			this.delay = delay;
		}

		@Override
		public boolean tick(ClientLevel level) {
			// The delay is decremented first, so a delay of 0 or 1 plays on the first tick and a
			// delay of 5 plays on the fifth.
			if (--delay > 0) {
				return false;
			}
			sound(level, at, sound, volume, pitch);
			return true;
		}
	}

	/** A flashbulb: view-facing discs that swell and fade. */
	private static final class Flare implements Effect {
		private final Vec3 at;
		private final double radius;
		private final int life;
		private final Rgba color;
		private int age;

		private Flare(Vec3 at, double radius, int life, Rgba color) {
			this.at = at;
			this.radius = radius;
			this.life = life;
			this.color = color;
		}

		@Override
		public boolean tick(ClientLevel level) {
			// A flare lives exactly life ticks.
			return ++age >= life;
		}

		@Override
		public void render(Geo g, float partialTick) {
			float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
			// Alpha falls with the square of the remaining life: half-way through it is 0.25.
			float a = (1.0F - f) * (1.0F - f);
			g.flare(at, radius * (0.7 + 0.5 * f), color.alpha(0.85F * a));
			g.flare(at, radius * 0.3, WHITE.alpha(a));
		}
	}

	// ---- Punch: the fist charges, then a front travels along the throw line.

	/**
	 * The wind-up: sparks and dust converge on the fist, which glows brighter as the charge fills,
	 * and loose ground under the golem is pulled toward it.
	 */
	private static final class PunchCharge implements Effect {
		private final int golemId;
		private final int ticks;
		private int age;

		private PunchCharge(int golemId, int ticks) {
			this.golemId = golemId;
			this.ticks = ticks;
		}

		@Override
		public boolean tick(ClientLevel level) {
			age++;
			// The action id is only checked after the first three ticks, so the charge is not
			// dropped while the golem's action has not yet turned to 2. Past ticks it ends
			// regardless.
			AncientGiantIronGolemEntity golem = golem(level, golemId);
			/* Stop early if the golem is gone or has left the punch wind-up. */
			if (golem == null || age > ticks || (age > 3 && golem.getClientAction() != 2)) {
				return true;
			}
			float f = (float) age / ticks;
			// Ticks sample the pose at partialTick 0; render interpolates.
			Vec3 fist = fist(golem, true, 0.0F);
			/* Scrapes and sparks drawn in toward the fist from a few blocks out, more as the charge fills. */
			int sparks = 2 + (int) (f * 7.0F);
			for (int i = 0; i < sparks; i++) {
				Vec3 d = randomDirection();
				double r = 3.0 + RANDOM.nextDouble() * 3.5;
				Vec3 p = fist.add(d.scale(r));
				// Velocity is 18% of the offset, so a spark 5 blocks out starts at 0.9 blocks per
				// tick toward the fist.
				Vec3 v = fist.subtract(p).scale(0.18);
				particle(level, (i % 3 == 0) ? ParticleTypes.SCRAPE : ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, v.x, v.y, v.z);
			}
			/* Loose ground around the golem lifting toward the fist. */
			if (age % 2 == 0) {
				Vec3 base = golem.position();
				for (int i = 0, n = 2 + (int) (f * 4.0F); i < n; i++) {
					double angle = RANDOM.nextDouble() * Math.PI * 2.0;
					double r = 3.0 + RANDOM.nextDouble() * 9.0;
					double x = base.x + Math.cos(angle) * r;
					double z = base.z + Math.sin(angle) * r;
					double y = groundY(level, x, z, base.y);
					// Speed grows with the charge, from 0.35 at the start to 0.85 when full.
					Vec3 v = fist.subtract(x, y, z).normalize().scale(0.35 + f * 0.5);
					debris(level, x, y, z, v.x, v.y, v.z);
				}
			}
			/* A puff of cyan dust at the fist every few ticks. */
			if (age % 6 == 0) {
				bulk(level, CYAN_DUST, fist.x, fist.y, fist.z, 0.0, 0.0, 0.0);
			}
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			Minecraft minecraft = Minecraft.getInstance();
			AncientGiantIronGolemEntity golem = minecraft.level == null ? null : golem(minecraft.level, golemId);
			if (golem == null) {
				return;
			}
			float t = age + partialTick;
			float f = Mth.clamp(t / ticks, 0.0F, 1.0F);
			Vec3 fist = fist(golem, true, partialTick);
			/* The fist glows: hot core, blue corona. */
			g.flare(fist, 1.4 + 2.6 * f, MAGNET.alpha(0.35F + 0.55F * f));
			g.flare(fist, 0.5 + 0.9 * f, WHITE.alpha(0.5F + 0.5F * f));
			/* Implosion rings gathering at the fist: wide and faint, tightening and brightening as the wind-up fills. */
			for (int i = 0; i < 3; i++) {
				// Each ring's phase runs 0 to 1 in about 14.3 ticks (1 / 0.07), and the three are
				// offset by a third. As phase rises the radius shrinks from 7.1 to 0.6 and the
				// alpha grows.
				float phase = (t * 0.07F + i / 3.0F) % 1.0F;
				double r = (1.0 - phase) * 6.5 + 0.6;
				g.billboardRing(fist, r, 0.18 + 0.25 * (1.0 - phase), MAGNET.alpha(phase * (0.25F + 0.6F * f)), 28);
			}
			/* Arcs reaching in from nearby space, streamed along the view. */
			for (int i = 0; i < 7; i++) {
				double angle = t * 0.09 + i * Math.PI * 2.0 / 7.0;
				double tilt = Math.sin(t * 0.05 + i) * 0.8;
				Vec3 out = new Vec3(Math.cos(angle) * Math.cos(tilt), Math.sin(tilt), Math.sin(angle) * Math.cos(tilt));
				g.streak(fist.add(out.scale(5.5)), fist.add(out.scale(1.0)), 0.05, 0.18, MAGNET_DEEP.alpha(0.0F), MAGNET.alpha(0.55F * f));
			}
			/* And a faint ring on the ground under the golem. */
			Vec3 pos = golem.getPosition(partialTick);
			g.softRing(pos.add(0.0, 0.15, 0.0), Geo.UP, 7.0 + Math.sin(t * 0.4) * 0.6, 0.5, MAGNET.alpha(0.3F * f), 40);
		}
	}

	/** One ring of compressed air leaving the knuckle, its diameter staggered so the rings read as a column rather than one surface. */
	private static final class MuzzleRing implements Effect {
		private final Vec3 center;
		private final Vec3 normal;
		private final double radius;
		private final int life;
		private int delay;
		private int age;

		private MuzzleRing(Vec3 center, Vec3 normal, double radius, int life, int delay) {
			this.center = center;
			this.normal = normal;
			this.radius = radius;
			this.life = life;
			this.delay = delay;
		}

		@Override
		public boolean tick(ClientLevel level) {
			// The delay counts down before age starts, so the total lifetime is delay + life
			// ticks.
			if (delay > 0) {
				delay--;
				return false;
			}
			return ++age >= life;
		}

		@Override
		public void render(Geo g, float partialTick) {
			if (delay > 0) {
				return;
			}
			float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
			/* The ring opens quickly and drifts forward along its normal as it fades. */
			double r = radius * (0.4 + 1.2 * easeOut(f));
			float a = (1.0F - f);
			g.softRing(center.add(normal.scale(f * 2.0)), normal, r, 0.35 + 0.5 * f, SHOCK.alpha(0.8F * a), 40);
		}
	}

	/**
	 * The traveling part of the punch: a ring of compressed air riding along the throw line, its shell torn with cloud,
	 * throwing up ground debris where it passes low enough.
	 */
	private static final class PunchFront implements Effect {
		/** Distance along the throw over which the front eases from the fist's height to the aim height. */
		private static final double DESCENT = 14.0;
		/** How big the visible ring is when it reaches the end of its range. */
		private static final double RADIUS_END = 7.0;
		/** Extra ticks the wave lingers after it stops. */
		private static final int LINGER = 12;

		private final Vec3 origin;
		private final Vec3 dir;
		private final double range;
		private final double aimY;
		private final double speed;
		private final double radiusStart;
		private double travel;
		private int age;
		private int after;
		private boolean passed;

		private PunchFront(Vec3 origin, Vec3 dir, double range, double aimY, double speed, double radiusStart) {
			this.origin = origin;
			this.dir = dir;
			// The range is floored at 1 and the speed at 0.5, so the front always moves. It
			// finishes within ceil(range / speed) steps plus LINGER ticks.
			this.range = Math.max(1.0, range);
			this.aimY = aimY;
			this.speed = Math.max(0.5, speed);
			this.radiusStart = radiusStart;
		}

		private Vec3 center(double along) {
			double f = Mth.clamp(along / DESCENT, 0.0, 1.0);
			// Smoothstep: 3.5 blocks in, the height has moved 15.6% of the way to aimY, 50% at 7
			// blocks and all of it at DESCENT.
			f = f * f * (3.0 - 2.0 * f);
			return new Vec3(origin.x + dir.x * along, Mth.lerp(f, origin.y, aimY), origin.z + dir.z * along);
		}

		private double radius(double along) {
			return Mth.lerp(Mth.clamp(along / range, 0.0, 1.0), radiusStart, RADIUS_END);
		}

		@Override
		public boolean tick(ClientLevel level) {
			age++;
			// Once the end is reached only the linger counter runs, for 12 more ticks.
			if (travel >= range) {
				return ++after >= LINGER;
			}
			double from = travel;
			// The last step is cut short so travel lands exactly on range.
			travel = Math.min(range, travel + speed);
			Vec3 c = center(travel);
			double r = radius(travel);
			// dir is horizontal and unit length, so this is its horizontal perpendicular. The ring
			// lies in the plane of side and vertical.
			Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
			/* The shell is mostly churned cloud and poofs. */
			for (int i = 0; i < 14; i++) {
				double angle = RANDOM.nextDouble() * Math.PI * 2.0;
				Vec3 rim = side.scale(Math.cos(angle) * r).add(0.0, Math.sin(angle) * r, 0.0);
				Vec3 p = c.add(rim);
				Vec3 v = rim.normalize().scale(0.25).add(dir.scale(0.6));
				bulk(level, (i % 4 == 0) ? ParticleTypes.POOF : ParticleTypes.CLOUD, p.x, p.y, p.z, v.x, v.y, v.z);
			}
			/* A gust at the center every other tick. */
			if (age % 2 == 0) {
				particle(level, ParticleTypes.GUST, c.x, c.y, c.z, 0.0, 0.0, 0.0);
			}
			/* Ground debris along the stretch covered this tick, only where the front passes low enough to touch it. */
			for (double s = from; s < travel; s += 0.75) {
				Vec3 at = center(s);
				double ground = groundY(level, at.x, at.z, at.y - r);
				double height = at.y - ground;
				// Debris only spawns where the ring's bottom is within 1.5 blocks of the ground:
				// with r = 4, a front 6 blocks up is skipped.
				if (height > r + 1.5) {
					continue;
				}
				for (int k = 0; k < 2; k++) {
					// The lateral offset is at least ±1.5 blocks, wider for big rings.
					double lateral = spread(Math.max(1.5, r * 0.8));
					double x = at.x + side.x * lateral;
					double z = at.z + side.z * lateral;
					debris(level, x, ground, z, dir.x * 0.7 + side.x * lateral * 0.06, 0.45 + RANDOM.nextDouble() * 0.6, dir.z * 0.7 + side.z * lateral * 0.06);
				}
				if (RANDOM.nextInt(3) == 0) {
					bulk(level, IRON_DUST, at.x + spread(1.5), ground + 0.3, at.z + spread(1.5), dir.x * 0.3, 0.15, dir.z * 0.3);
				}
			}
			/* Passing marker: a sound and a shake, once, for a front that came near the camera. */
			if (!passed) {
				Vec3 cam = camera();
				// The passing sound and shake fire at most once, when the camera comes within r +
				// 6 of the front's center.
				if (cam.distanceTo(c) < r + 6.0) {
					passed = true;
					shake = Math.max(shake, 0.9F);
					sound(level, c, SoundEvents.WIND_CHARGE_BURST.value(), 3.0F, 0.5F);
				}
			}
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			/* Interpolate within the tick so a fast front moves smoothly instead of jumping a whole step at a time. */
			double s = Math.min(range, travel + (travel < range ? speed * partialTick : 0.0));
			// During the linger the ring fades out and widens up to 1.5 times its end radius.
			float fade = travel < range ? 1.0F : Mth.clamp(1.0F - (after + partialTick) / LINGER, 0.0F, 1.0F);
			double r = radius(s) * (travel < range ? 1.0 : 1.0 + 0.5 * (1.0F - fade));
			Vec3 c = center(s);
			float progress = (float) (s / range);
			/* The front grows fainter the farther it has traveled. */
			float a = fade * (1.0F - 0.45F * progress);
			g.softRing(c, dir, r, 0.7 + r * 0.08, SHOCK.alpha(0.85F * a), 48);
			g.softRing(c, dir, r * 1.12, 1.4, MAGNET.alpha(0.3F * a), 48);
			g.softRing(c, dir, r * 0.55, 0.6, SHOCK.alpha(0.3F * a), 32);
			g.flare(c, r * 0.7, SHOCK.alpha(0.18F * a));

			/* The wake: older wavefronts behind the live one, fading and thinning. */
			for (int i = 1; i <= 3; i++) {
				// Up to three wake rings at 2.8-block spacing; none appear until the front has
				// traveled that far.
				double back = s - i * 2.8;
				if (back < 0.0) {
					break;
				}
				g.softRing(center(back), dir, radius(back) * (1.0 - 0.06 * i), 0.5, SHOCK.alpha(0.35F * a / i), 40);
			}
			/* Streak arcs across the front, giving the ring a roiling-air read from the side instead of a flat donut. */
			Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
			for (int i = 0; i < 10; i++) {
				double angle = i * Math.PI * 2.0 / 10.0 + 0.3;
				Vec3 rim = side.scale(Math.cos(angle) * r * 0.85).add(0.0, Math.sin(angle) * r * 0.85, 0.0);
				/* Each streak reaches back up the throw line a different distance, so the wall has depth. */
				double tail = Math.max(0.0, s - 9.0 - (i % 3) * 2.0);
				Vec3 head = c.add(rim);
				// The back end is scaled by the ring-radius ratio, so each streak lands on the
				// smaller ring behind.
				Vec3 end = center(tail).add(rim.scale(radius(tail) / r));
				g.streak(end, head, 0.02, 0.16, SHOCK.alpha(0.0F), SHOCK.alpha(0.5F * a));
			}
			/* The scar the throw left: a flat streak on the ground from the origin to under the front. */
			Vec3 start = center(0.0);
			// Fallback ground for the origin, 4 blocks below the ring's bottom.
			double groundStart = start.y - radius(0.0) - 4.0;
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.level != null) {
				double gy0 = groundY(minecraft.level, start.x, start.z, groundStart) + 0.08;
				double gy1 = groundY(minecraft.level, c.x, c.z, c.y - r) + 0.08;
				// The scar fades over 50 ticks from the front's first tick, however far the front
				// still has to go.
				float scar = Mth.clamp(1.0F - (age + partialTick) / 50.0F, 0.0F, 1.0F);
				if (scar > 0.0F) {
					g.flatStreak(new Vec3(start.x, gy0, start.z), new Vec3(c.x, gy1, c.z), 0.6, 2.2, WARM.alpha(0.12F * scar), WARM.alpha(0.5F * scar));
				}
			}
		}
	}

	// ---- Thunderclap: the hands build to the middle, meet, and a shell of shock expands from the clap.

	/**
	 * The clap's build-up: cloud pulls in toward where the hands will meet, a ring there tightens,
	 * and the hands themselves glow and crackle.
	 */
	private static final class ClapCharge implements Effect {
		private final int golemId;
		private final int ticks;
		/** A fixed pose sampled at the clap, used to find where the hands will meet. */
		private final AncientGolemPose impactPose = new AncientGolemPose();
		private int age;

		private ClapCharge(int golemId, int ticks) {
			this.golemId = golemId;
			this.ticks = ticks;
			// The pose is sampled once here. After that, the meeting point follows only the
			// golem's position and body yaw.
			impactPose.sample(4, 22.0F);
		}

		private Vec3 clapPoint(AncientGiantIronGolemEntity golem, float partialTick) {
			float yaw = Mth.rotLerp(partialTick, golem.yBodyRotO, golem.yBodyRot);
			return impactPose.betweenHands(golem.getPosition(partialTick), yaw);
		}

		@Override
		public boolean tick(ClientLevel level) {
			age++;
			AncientGiantIronGolemEntity golem = golem(level, golemId);
			// Same rule as the punch charge, with action 4 for the clap.
			if (golem == null || age > ticks || (age > 3 && golem.getClientAction() != 4)) {
				return true;
			}
			float f = (float) age / ticks;
			Vec3 point = clapPoint(golem, 0.0F);
			/* Cloud collapsing from the air around the hands toward the meeting point. */
			for (int i = 0, n = 3 + (int) (f * 6.0F); i < n; i++) {
				Vec3 d = randomDirection();
				double r = 6.0 + RANDOM.nextDouble() * 8.0;
				Vec3 p = point.add(d.scale(r));
				Vec3 v = point.subtract(p).scale(0.09);
				bulk(level, ParticleTypes.CLOUD, p.x, p.y, p.z, v.x, v.y, v.z);
			}
			/* Crits crackling around each fist, more often as the charge fills. */
			for (boolean right : new boolean[]{true, false}) {
				Vec3 hand = fist(golem, right, 0.0F);
				if (RANDOM.nextFloat() < 0.3F + f) {
					particle(level, ParticleTypes.CRIT, hand.x + spread(0.8), hand.y + spread(0.8), hand.z + spread(0.8),
							spread(0.2), spread(0.2), spread(0.2));
				}
			}
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			Minecraft minecraft = Minecraft.getInstance();
			AncientGiantIronGolemEntity golem = minecraft.level == null ? null : golem(minecraft.level, golemId);
			if (golem == null) {
				return;
			}
			float f = Mth.clamp((age + partialTick) / ticks, 0.0F, 1.0F);
			/* Both fists glowing hotter as the charge fills. */
			for (boolean right : new boolean[]{true, false}) {
				Vec3 hand = fist(golem, right, partialTick);
				g.flare(hand, 1.2 + 2.0 * f, WARM.alpha(0.3F + 0.5F * f));
				g.flare(hand, 0.4 + 0.6 * f, WHITE.alpha(0.6F * f));
			}
			/* The meeting point: a wide soft ring that tightens as the hands close. */
			Vec3 point = clapPoint(golem, partialTick);
			// The ring closes from radius 8 to 1 as the charge fills.
			g.billboardRing(point, 1.0 + (1.0F - f) * 7.0, 0.3, SHOCK.alpha(0.35F * f), 32);
		}
	}

	/**
	 * The clap shell: an expanding spherical shock drawn as camera-facing and horizontal rings,
	 * with dust walking outward where the shell meets the ground.
	 */
	private static final class ClapShell implements Effect {
		private static final int LINGER = 7;
		private final Vec3 center;
		private final double maxRadius;
		private final double speed;
		private double radius;
		private int after;
		private boolean passed;

		private ClapShell(Vec3 center, double maxRadius, double speed) {
			this.center = center;
			this.maxRadius = maxRadius;
			this.speed = Math.max(0.5, speed);
		}

		@Override
		public boolean tick(ClientLevel level) {
			if (radius >= maxRadius) {
				// Past the max radius the shell keeps creeping out 0.6 per tick while it lingers,
				// matched by the 0.6 * partialTick in render.
				radius += 0.6;
				return ++after >= LINGER;
			}
			radius = Math.min(maxRadius, radius + speed);
			/* The shell's contact ring with the ground: a circle where the spherical front meets the floor. */
			double ground = groundY(level, center.x, center.z, center.y - 12.0);
			double h = center.y - ground;
			if (radius > h) {
				// This is where the sphere cuts the ground plane: with the center 6 above ground
				// and radius 10, the contact circle has radius 8.
				double rg = Math.sqrt(radius * radius - h * h);
				// 10 points plus 1.6 per block of contact radius, capped at 56; a radius of 8
				// gives 22.
				int points = Math.min(56, 10 + (int) (rg * 1.6));
				for (int i = 0; i < points; i++) {
					double angle = Math.PI * 2.0 * i / points + RANDOM.nextDouble() * 0.2;
					double x = center.x + Math.cos(angle) * rg;
					double z = center.z + Math.sin(angle) * rg;
					double y = groundY(level, x, z, ground);
					if (i % 2 == 0) {
						debris(level, x, y, z, Math.cos(angle) * 0.5, 0.35 + RANDOM.nextDouble() * 0.4, Math.sin(angle) * 0.5);
					} else {
						bulk(level, ParticleTypes.CLOUD, x, y + 0.3, z, Math.cos(angle) * 0.35, 0.08, Math.sin(angle) * 0.35);
					}
				}
			}
			if (!passed && camera().distanceTo(center) <= radius) {
				passed = true;
				/* The front shakes the camera once as it crosses it, weaker the farther it has already spread. */
				shake = Math.max(shake, 0.7F * (1.0F - (float) (radius / maxRadius) * 0.5F));
			}
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			double r = radius + (radius < maxRadius ? speed * partialTick : 0.6 * partialTick);
			float p = (float) Mth.clamp(r / maxRadius, 0.0, 1.0);
			float fade = radius < maxRadius ? 1.0F : Mth.clamp(1.0F - (after + partialTick) / LINGER, 0.0F, 1.0F);
			// Alpha falls as the shell spreads: at full size it is 0.4^1.2, about 0.33, before the
			// linger fade.
			float a = (float) Math.pow(1.0F - 0.6F * p, 1.2) * fade;
			// The cast binds to r before the doubling: 20 segments plus 2 per whole block, capped
			// at 72.
			int segments = Math.min(72, 20 + (int) r * 2);
			/* The sphere seen as camera-facing rings plus a horizontal ring through the center. */
			g.billboardRing(center, r, 0.5 + r * 0.06, SHOCK.alpha(0.75F * a), segments);
			g.billboardRing(center, r * 1.05, 1.2 + r * 0.05, WARM.alpha(0.25F * a), segments);
			g.softRing(center, Geo.UP, r, 0.4 + r * 0.03, SHOCK.alpha(0.55F * a), segments);
			/* A faint inner glow that fades as the shell spreads. */
			g.flare(center, Math.max(1.0, r * 0.45), SHOCK.alpha(0.15F * a * (1.0F - p)));
			/* The ground ring where the shell meets the floor. */
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.level != null) {
				double ground = groundY(minecraft.level, center.x, center.z, center.y - 12.0);
				double h = center.y - ground;
				if (r > h) {
					double rg = Math.sqrt(r * r - h * h);
					g.softRing(new Vec3(center.x, ground + 0.12, center.z), Geo.UP, rg, 0.9, SHOCK.alpha(0.6F * a), segments);
				}
			}
		}
	}

	// ---- Grab and hold.

	/** Lightning from between the golem's hands to the victim until the victim is mounted on the golem. */
	private static final class Tether implements Effect {
		private final int golemId;
		private final int victimId;
		private final int ticks;
		private int age;
		private boolean caught;

		private Tether(int golemId, int victimId, int ticks) {
			this.golemId = golemId;
			this.victimId = victimId;
			this.ticks = ticks;
		}

		@Override
		public boolean tick(ClientLevel level) {
			age++;
			AncientGiantIronGolemEntity golem = golem(level, golemId);
			Entity victim = victimId < 0 ? null : level.getEntity(victimId);
			// Two ticks of grace past ticks, which the render fade-out uses.
			if (golem == null || victim == null || !victim.isAlive() || age > ticks + 2) {
				return true;
			}
			// Once the victim rides the golem the tether ends. The catch flare and sparks play on
			// that tick only.
			if (victim.getVehicle() == golem) {
				if (!caught) {
					caught = true;
					/* Caught: one bright flare and a burst of sparks at the victim, then the bolt goes. */
					Vec3 at = victim.getBoundingBox().getCenter();
					// Queued through ADDED, which onClientTick merges after the tick loop.
					add(new Flare(at, 3.0, 8, MAGNET));
					for (int i = 0; i < 24; i++) {
						Vec3 d = randomDirection();
						particle(level, ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, d.x * 0.5, d.y * 0.5, d.z * 0.5);
					}
				}
				return true;
			}
			/* Sparks scattered along the line between the hands and the victim. */
			Vec3 from = betweenHands(golem, 0.0F);
			Vec3 to = victim.getBoundingBox().getCenter();
			for (int i = 0; i < 4; i++) {
				Vec3 p = from.lerp(to, RANDOM.nextDouble());
				particle(level, ParticleTypes.ELECTRIC_SPARK, p.x + spread(0.4), p.y + spread(0.4), p.z + spread(0.4),
						spread(0.05), spread(0.05), spread(0.05));
			}
			/* Cyan dust gathering on the victim. */
			bulk(level, CYAN_DUST, to.x + spread(0.6), to.y + spread(0.8), to.z + spread(0.6), 0.0, 0.0, 0.0);
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.level == null || caught) {
				return;
			}
			AncientGiantIronGolemEntity golem = golem(minecraft.level, golemId);
			Entity victim = minecraft.level.getEntity(victimId);
			if (golem == null || victim == null) {
				return;
			}
			Vec3 from = betweenHands(golem, partialTick);
			Vec3 to = victim.getPosition(partialTick).add(0.0, victim.getBbHeight() * 0.5, 0.0);
			/* Fade in over a few ticks and fade out over the same as the leash closes, so the bolt arrives and leaves
			 * like a flash rather than popping on. */
			float a = Mth.clamp(Math.min((age + partialTick) / 3.0F, (ticks + 2 - age - partialTick) / 4.0F), 0.0F, 1.0F);
			// With ticks 20, the fade above starts dimming at age 18 and reaches zero at 22. The
			// seed changes with age, so the bolt keeps one shape within a tick and reshapes each
			// tick.
			long seed = victimId * 31L + age;
			// Jitter is 8% of the bolt length, capped at 2.5: a 20-block tether wanders up to 1.6.
			double jitter = Math.min(2.5, from.distanceTo(to) * 0.08);
			drawBolt(g, from, to, jitter, seed, a, MAGNET);
			drawBolt(g, from, to, jitter * 1.4, seed + 7L, a * 0.5F, MAGNET_DEEP);
			g.flare(to, 1.3, MAGNET.alpha(0.6F * a));
			g.flare(from, 1.8, MAGNET.alpha(0.5F * a));
		}
	}

	/** The hold: each passenger ringed and joined to both fists by lightning, with a bolt between the fists. */
	private static final class HoldField implements Effect {
		private final int golemId;
		private final int ticks;
		private int age;

		private HoldField(int golemId, int ticks) {
			this.golemId = golemId;
			this.ticks = ticks;
		}

		@Override
		public boolean tick(ClientLevel level) {
			age++;
			AncientGiantIronGolemEntity golem = golem(level, golemId);
			// One tick of grace past ticks. After the first three ticks the hold also ends once
			// the golem carries no passengers.
			if (golem == null || age > ticks + 1 || (age > 3 && golem.getPassengers().isEmpty())) {
				return true;
			}
			/* Sparks crawl over each captive for the whole hold. */
			for (Entity held : golem.getPassengers()) {
				Vec3 c = held.getBoundingBox().getCenter();
				particle(level, ParticleTypes.ELECTRIC_SPARK, c.x + spread(1.0), c.y + spread(1.2), c.z + spread(1.0),
						spread(0.1), spread(0.1), spread(0.1));
			}
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			Minecraft minecraft = Minecraft.getInstance();
			AncientGiantIronGolemEntity golem = minecraft.level == null ? null : golem(minecraft.level, golemId);
			if (golem == null) {
				return;
			}
			float t = age + partialTick;
			Vec3 right = fist(golem, true, partialTick);
			Vec3 left = fist(golem, false, partialTick);
			/* A pulsing ring and glow around each passenger. */
			for (Entity held : golem.getPassengers()) {
				Vec3 c = held.getPosition(partialTick).add(0.0, held.getBbHeight() * 0.5, 0.0);
				double size = Math.max(1.2, held.getBbHeight() * 0.8);
				float pulse = 0.75F + 0.25F * Mth.sin(t * 1.3F);
				g.billboardRing(c, size * pulse, 0.25, MAGNET.alpha(0.6F), 24);
				g.flare(c, size * 1.3, MAGNET.alpha(0.22F));
				/* A bolt from each fist to the captive, seeded per captive so each one flickers on its own. */
				long seed = held.getId() * 13L + age;
				drawBolt(g, right, c, 0.6, seed, 0.8F, MAGNET);
				drawBolt(g, left, c, 0.6, seed + 5L, 0.8F, MAGNET);
			}
			/* A fainter bolt spanning the two fists. */
			drawBolt(g, right, left, 0.9, age * 3L, 0.5F, MAGNET_DEEP);
		}
	}

	// ---- Ground rings and cracks.

	/** A ring running out along the ground from the center, throwing up debris and cloud where it passes. */
	private static final class GroundRing implements Effect {
		private static final int LINGER = 6;
		private final Vec3 center;
		private final double maxRadius;
		private final double speed;
		private final float strength;
		private final Rgba color;
		private double radius;
		private int after;
		private boolean passed;

		private GroundRing(Vec3 center, double maxRadius, double speed, float strength, Rgba color) {
			this.center = center;
			this.maxRadius = maxRadius;
			// Speed is floored at 0.3 so every ring reaches its edge.
			this.speed = Math.max(0.3, speed);
			this.strength = strength;
			this.color = color;
		}

		@Override
		public boolean tick(ClientLevel level) {
			if (radius >= maxRadius) {
				return ++after >= LINGER;
			}
			radius = Math.min(maxRadius, radius + speed);
			// 10 points plus 1.5 per block of radius, capped at 64.
			int points = Math.min(64, 10 + (int) (radius * 1.5));
			/* A different offset each tick so the debris doesn't land on the same spokes every time. */
			double offset = RANDOM.nextDouble() * Math.PI * 2.0;
			for (int i = 0; i < points; i++) {
				double angle = offset + Math.PI * 2.0 * i / points;
				double cos = Math.cos(angle);
				double sin = Math.sin(angle);
				double x = center.x + cos * radius;
				double z = center.z + sin * radius;
				double y = groundY(level, x, z, center.y);
				// The chance of debris per point is 0.6 * strength + 0.2: 0.35 for the roar's
				// 0.25, 0.8 at 1.0, and certain from about 1.34 up.
				if (RANDOM.nextFloat() < 0.6F * strength + 0.2F) {
					debris(level, x, y, z, cos * 0.25, 0.3 + RANDOM.nextDouble() * 0.45 * strength, sin * 0.25);
				}
				if (i % 3 == 0) {
					bulk(level, ParticleTypes.CLOUD, x, y + 0.3, z, cos * 0.18, 0.06, sin * 0.18);
				}
			}
			/* Shake once when a strong enough ring passes under the camera. */
			if (!passed && strength >= 0.4F) {
				Vec3 cam = camera();
				double dx = cam.x - center.x;
				double dz = cam.z - center.z;
				if (dx * dx + dz * dz <= radius * radius && Math.abs(cam.y - center.y) < 12.0) {
					passed = true;
					shake = Math.max(shake, strength * (1.0F - 0.5F * (float) (radius / maxRadius)));
				}
			}
			return false;
		}

		@Override
		public void render(Geo g, float partialTick) {
			double r = Math.min(maxRadius, radius + (radius < maxRadius ? speed * partialTick : 0.0));
			float p = (float) (r / maxRadius);
			float fade = radius < maxRadius ? 1.0F : Mth.clamp(1.0F - (after + partialTick) / LINGER, 0.0F, 1.0F);
			// Opacity drops to zero at the edge. Strength below 0.6 dims the ring, with a floor of
			// 0.4.
			float a = (float) Math.pow(1.0F - p, 0.6) * fade * Math.min(1.0F, 0.4F + strength);
			int segments = Math.min(72, 16 + (int) r * 2);
			Vec3 c = center.add(0.0, 0.12, 0.0);
			/* The front itself: a colored band with a thin bright core. */
			g.softRing(c, Geo.UP, r, 0.6 + r * 0.05, color.alpha(0.7F * a), segments);
			g.softRing(c, Geo.UP, r, 0.2 + r * 0.015, WHITE.alpha(0.55F * a), segments);
			/* A fainter ring just above the ground behind the front. */
			g.softRing(c.add(0.0, 0.6, 0.0), Geo.UP, r * 0.99, 0.35, color.alpha(0.25F * a), segments);
		}
	}

	/** Cracks that shoot outward from the impact and then fade. */
	private static final class Cracks implements Effect {
		private final List<List<Vec3>> lines = new ArrayList<>();
		private final int life;
		private int age;

		/**
		 * The crack paths and their ground heights are fixed once at construction. Without a level
		 * they stay at the center's height.
		 */
		private Cracks(Vec3 center, double length, int count, int life) {
			this.life = life;
			Minecraft minecraft = Minecraft.getInstance();
			ClientLevel level = minecraft.level;
			for (int i = 0; i < count; i++) {
				// Cracks are evenly spaced around the circle with up to ±0.25 rad of jitter each,
				// and reach 60% to 100% of length.
				double angle = Math.PI * 2.0 * i / count + spread(0.25);
				double reach = length * (0.6 + RANDOM.nextDouble() * 0.4);
				List<Vec3> line = new ArrayList<>();
				int segments = 6;
				double wander = 0.0;
				for (int k = 0; k <= segments; k++) {
					double f = (double) k / segments;
					// Wander is a random walk, so each crack bends gradually instead of
					// zigzagging; the heading turns by 0.4 times the running sum.
					wander += spread(0.25);
					double a = angle + wander * 0.4;
					double x = center.x + Math.cos(a) * reach * f;
					double z = center.z + Math.sin(a) * reach * f;
					double y = level == null ? center.y : groundY(level, x, z, center.y);
					line.add(new Vec3(x, y + 0.07, z));
				}
				lines.add(line);
			}
		}

		@Override
		public boolean tick(ClientLevel level) {
			return ++age >= life;
		}

		@Override
		public void render(Geo g, float partialTick) {
			float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
			/* They race outward in the first moments, then sit there. */
			float grow = easeOut(Math.min(1.0F, (age + partialTick) / 4.0F));
			float a = 1.0F - f;
			for (List<Vec3> line : lines) {
				// These are the segments shown so far: of 6 segments, a grow of 0.5 shows 3, and
				// at least one is always shown.
				int last = Math.max(1, (int) Math.ceil((line.size() - 1) * grow));
				for (int k = 0; k < last && k + 1 < line.size(); k++) {
					/* A crack is a strip flat on the ground, wide at the impact and fine at the tip. */
					double w0 = 0.45 * (1.0 - (double) k / line.size());
					double w1 = 0.45 * (1.0 - (double) (k + 1) / line.size());
					Rgba hot = WARM.alpha(0.8F * a);
					g.flatStreak(line.get(k), line.get(k + 1), w0, w1, hot, hot);
				}
			}
		}
	}

	// ---- Battle roar: rings of gold rising from the golem.

	/** A ring rising above the golem, following it if it is still there. */
	private static final class RisingRing implements Effect {
		private static final int LIFE = 30;
		private final int golemId;
		private final Vec3 fallback;
		private final double radius;
		private final Rgba color;
		private int delay;
		private int age;

		private RisingRing(int golemId, Vec3 fallback, double radius, int delay, Rgba color) {
			this.golemId = golemId;
			this.fallback = fallback;
			this.radius = radius;
			this.delay = delay;
			this.color = color;
		}

		@Override
		public boolean tick(ClientLevel level) {
			// The delay counts down before age starts, so each ring lives delay + 30 ticks.
			if (delay > 0) {
				delay--;
				return false;
			}
			return ++age >= LIFE;
		}

		@Override
		public void render(Geo g, float partialTick) {
			if (delay > 0) {
				return;
			}
			Minecraft minecraft = Minecraft.getInstance();
			AncientGiantIronGolemEntity golem = minecraft.level == null ? null : golem(minecraft.level, golemId);
			Vec3 base = golem != null ? golem.getPosition(partialTick) : fallback;
			float f = Mth.clamp((age + partialTick) / (float) LIFE, 0.0F, 1.0F);
			/* Rises away from the golem, fading in and back out. */
			float a = Mth.sin(f * (float) Math.PI);
			// Over its 30 ticks the ring climbs 20 blocks and shrinks to 75% of its radius.
			g.softRing(base.add(0.0, 0.5 + f * 20.0, 0.0), Geo.UP, radius * (1.0 - 0.25 * f), 0.6, color.alpha(0.7F * a), 48);
		}
	}

	// ---- The drawing itself.

	/** An RGBA color with an alpha-scaling helper. */
	private record Rgba(float r, float g, float b, float a) {
		Rgba alpha(float k) {
			// This scales the existing alpha and clamps it to [0, 1], so chained calls multiply.
			return new Rgba(r, g, b, Mth.clamp(a * k, 0.0F, 1.0F));
		}
	}

	/** Writes camera-relative vertices into the ray buffer, so meshes can be assembled from world-space points. */
	private static final class Geo {
		static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

		private final VertexConsumer consumer;
		private final Vec3 camera;
		private final Vec3 left;
		private final Vec3 up;

		private Geo(VertexConsumer consumer, Vec3 camera, Vec3 left, Vec3 up) {
			this.consumer = consumer;
			this.camera = camera;
			this.left = left;
			this.up = up;
		}

		private void vertex(Vec3 p, Rgba k) {
			// Positions are made camera-relative in double before narrowing to float, which keeps
			// precision when world coordinates are large.
			consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
					.setColor(k.r, k.g, k.b, k.a);
		}

		void tri(Vec3 a, Vec3 b, Vec3 c, Rgba ka, Rgba kb, Rgba kc) {
			vertex(a, ka);
			vertex(b, kb);
			vertex(c, kc);
			/* Both windings, so the triangle shows from either side. */
			vertex(a, ka);
			vertex(c, kc);
			vertex(b, kb);
		}

		void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Rgba ka, Rgba kb, Rgba kc, Rgba kd) {
			tri(a, b, c, ka, kb, kc);
			tri(a, c, d, ka, kc, kd);
		}

		/** Two unit axes perpendicular to the normal and to each other. */
		private static Vec3[] basis(Vec3 normal) {
			Vec3 n = normal.normalize();
			// A near-vertical normal would make the cross product with UP collapse, so the X axis
			// is used instead.
			Vec3 u = Math.abs(n.y) < 0.99 ? n.cross(UP).normalize() : n.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
			Vec3 w = n.cross(u).normalize();
			return new Vec3[]{u, w};
		}

		private Vec3 toCamera(Vec3 p) {
			return camera.subtract(p);
		}

		/** A flat annulus around the normal. */
		void ring(Vec3 center, Vec3 normal, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
			Vec3[] b = basis(normal);
			ringIn(center, b[0], b[1], rIn, rOut, rIn, rOut, segments, kIn, kOut);
		}

		/** An annulus in the plane of `u` and `w`, with separate inner and outer radii along each axis. */
		private void ringIn(Vec3 center, Vec3 u, Vec3 w, double rInU, double rOutU, double rInW, double rOutW,
				int segments, Rgba kIn, Rgba kOut) {
			for (int i = 0; i < segments; i++) {
				double a0 = Math.PI * 2.0 * i / segments;
				double a1 = Math.PI * 2.0 * (i + 1) / segments;
				Vec3 d0u = u.scale(Math.cos(a0));
				Vec3 d0w = w.scale(Math.sin(a0));
				Vec3 d1u = u.scale(Math.cos(a1));
				Vec3 d1w = w.scale(Math.sin(a1));
				Vec3 in0 = center.add(d0u.scale(rInU)).add(d0w.scale(rInW));
				Vec3 out0 = center.add(d0u.scale(rOutU)).add(d0w.scale(rOutW));
				Vec3 in1 = center.add(d1u.scale(rInU)).add(d1w.scale(rInW));
				Vec3 out1 = center.add(d1u.scale(rOutU)).add(d1w.scale(rOutW));
				quad(in0, out0, out1, in1, kIn, kOut, kOut, kIn);
			}
		}

		/** A ring that is transparent at both edges, so it has a visible width which is what makes it read as a band. */
		void softRing(Vec3 center, Vec3 normal, double radius, double width, Rgba k, int segments) {
			Rgba clear = k.alpha(0f);
			// The inner edge is clamped at zero, so a band wider than its radius fills to the
			// center.
			ring(center, normal, Math.max(0.0, radius - width), radius, segments, clear, k);
			ring(center, normal, radius, radius + width, segments, k, clear);
		}

		/** A soft ring facing the camera. */
		void billboardRing(Vec3 center, double radius, double width, Rgba k, int segments) {
			Rgba clear = k.alpha(0f);
			// Both axes come from the camera's left and up, so the ring always faces the view.
			ringIn(center, left, up, Math.max(0.0, radius - width), radius,
					Math.max(0.0, radius - width), radius, segments, clear, k);
			ringIn(center, left, up, radius, radius + width, radius, radius + width, segments, k, clear);
		}

		/** A view-facing disc. Cheap, and reads as a flash for a few ticks. */
		void flare(Vec3 center, double radius, Rgba k) {
			int segments = 16;
			Rgba clear = k.alpha(0f);
			for (int i = 0; i < segments; i++) {
				double a0 = Math.PI * 2.0 * i / segments;
				double a1 = Math.PI * 2.0 * (i + 1) / segments;
				Vec3 p0 = center.add(left.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
				Vec3 p1 = center.add(left.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
				// The center vertex is opaque and the rim clear, so the disc fades radially.
				tri(center, p0, p1, k, clear, clear);
			}
		}

		/** A view-facing tapered streak between two points. */
		void streak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
			Vec3 direction = to.subtract(from);
			if (direction.lengthSqr() < 1.0E-8) {
				return;
			}
			// The side is perpendicular to both the streak and the line to the camera, so the
			// strip faces the view. If those are parallel it falls back to UP, and a vertical
			// streak seen end-on is skipped.
			Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
			if (side.lengthSqr() < 1.0E-8) {
				side = direction.cross(UP);
			}
			if (side.lengthSqr() < 1.0E-8) {
				return;
			}
			side = side.normalize();
			strip(from, to, side, side, widthFrom, widthTo, kFrom, kTo);
		}

		/** A horizontal streak for things meant to read as lying on the ground (cracks especially). */
		void flatStreak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
			// A vertical segment has no horizontal side and is skipped.
			Vec3 side = to.subtract(from).cross(UP);
			if (side.lengthSqr() < 1.0E-8) {
				return;
			}
			side = side.normalize();
			strip(from, to, side, side, widthFrom, widthTo, kFrom, kTo);
		}

		private void strip(Vec3 from, Vec3 to, Vec3 sideFrom, Vec3 sideTo, double widthFrom, double widthTo,
				Rgba kFrom, Rgba kTo) {
			Rgba clearFrom = kFrom.alpha(0f);
			Rgba clearTo = kTo.alpha(0f);
			Vec3 fa = from.add(sideFrom.scale(widthFrom));
			Vec3 fb = from.subtract(sideFrom.scale(widthFrom));
			Vec3 ta = to.add(sideTo.scale(widthTo));
			Vec3 tb = to.subtract(sideTo.scale(widthTo));
			// Two quads meet on the center line, opaque there and clear at the outer edges; the
			// full strip is twice the width.
			quad(fa, from, to, ta, clearFrom, kFrom, kTo, clearTo);
			quad(from, fb, tb, to, kFrom, clearFrom, clearTo, kTo);
		}

		/** A camera-facing ribbon through a list of points — what makes the bolt read as a bolt. */
		void ribbon(List<Vec3> points, double width, Rgba color) {
			int n = points.size();
			if (n < 2) {
				return;
			}
			/* A side vector per point keeps the ribbon facing the camera along its whole length. */
			Vec3[] sides = new Vec3[n];
			for (int i = 0; i < n; i++) {
				// A central difference gives the tangent, one-sided at the two ends.
				Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
				Vec3 side = tangent.cross(toCamera(points.get(i)));
				// A point where the tangent lines up with the view falls back to UP.
				sides[i] = side.lengthSqr() < 1.0E-8 ? UP : side.normalize();
			}
			for (int i = 0; i < n - 1; i++) {
				strip(points.get(i), points.get(i + 1), sides[i], sides[i + 1], width, width, color, color);
			}
		}
	}

	/** A jittered lightning path. Deterministic from the inputs so it breathes instead of strobing. */
	private static List<Vec3> bolt(Vec3 from, Vec3 to, int segments, double jitter, long seed) {
		// A fresh RandomSource from the seed gives the same path for the same inputs.
		RandomSource random = RandomSource.create(seed);
		List<Vec3> points = new ArrayList<>(segments + 1);
		for (int i = 0; i <= segments; i++) {
			double f = (double) i / segments;
			Vec3 p = from.lerp(to, f);
			/* No displacement at the ends (they are anchored) and most in the middle (that is where a bolt wanders). */
			if (i > 0 && i < segments) {
				// The offset per axis is up to ±jitter·sin(πf), so the full jitter applies at the
				// middle.
				double k = jitter * Math.sin(f * Math.PI);
				p = p.add(
						(random.nextDouble() - 0.5) * 2.0 * k,
						(random.nextDouble() - 0.5) * 2.0 * k,
						(random.nextDouble() - 0.5) * 2.0 * k);
			}
			points.add(p);
		}
		return points;
	}

	private static void drawBolt(Geo g, Vec3 from, Vec3 to, double jitter, long seed, float alpha, Rgba color) {
		/* Two passes over the same path: wide and tinted, thin and white. */
		int segments = Math.max(4, Math.min(16, (int) (from.distanceTo(to) / 1.5)));
		List<Vec3> points = bolt(from, to, segments, jitter, seed);
		g.ribbon(points, 0.35, color.alpha(0.55F * alpha));
		g.ribbon(points, 0.1, WHITE.alpha(0.9F * alpha));
	}
}
