/*
 * Draws the client-side effects of fast divine flight. Each frame it draws speed streaks, wingtip
 * trails, heat plumes and shock rings around every flying player. It also draws short-lived
 * "moments" sent by the server: kind 0 becomes an expanding ring burst, and any other kind becomes
 * a ground impact with rings, a dust dome, glowing cracks and debris. On top of that it plays a
 * looping wind sound, widens the FOV, and paints screen-space speed lines, edge glow and a white
 * flash. handle queues moments and raises the shared flash and shake levels; onClientTick decays
 * them, prunes old moments and manages the wind sound; the render callbacks only read this shared
 * static state.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.motion.DivineFlightMath;
import com.welnorex.divinity.network.DivineFlightFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientDivineFlightFx {

	/**
	 * Shared base colours; each use fades them with alpha(...) or blends them with mix(...).
	 */
	private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
	private static final DivineFxGeo.Rgba HEAT = DivineFxGeo.Rgba.rgb(0xFF8A2A, 1f);
	private static final DivineFxGeo.Rgba PLASMA = DivineFxGeo.Rgba.rgb(0xFF4A1A, 1f);
	private static final DivineFxGeo.Rgba HOT_CORE = DivineFxGeo.Rgba.rgb(0xFFF0C8, 1f);
	private static final DivineFxGeo.Rgba DUST = DivineFxGeo.Rgba.rgb(0xC9B48A, 1f);

	/**
	 * One queued server event. Position, direction and strength come from the payload, and start
	 * is the level game time when it arrived. Stage and scale come from the source entity when it
	 * is a player.
	 */
	private static final class Moment {
		final int kind;
		final Vec3 at;
		final Vec3 dir;
		final float strength;
		final long start;
		final AscensionStage stage;
		final double scale;
		/**
		 * Built lazily by onRenderLevel once the moment is at least 3 ticks old, then reused every
		 * frame.
		 */
		GroundCracks.Cracks cracks;
		/**
		 * Contact point (lifted 0.02 along the normal) and normal, computed on first render. If
		 * the ground lookup misses it stays null, so the lookup is retried every frame.
		 */
		Vec3[] ground;

		Moment(final int kind, final Vec3 at, final Vec3 dir, final float strength, final long start, final AscensionStage stage, final double scale) {
			this.kind = kind;
			this.at = at;
			this.dir = dir;
			this.strength = strength;
			this.start = start;
			this.stage = stage;
			this.scale = scale;
		}

		long start() {
			return this.start;
		}
	}

	/**
	 * Capped at 32 entries by handle and pruned by age in onClientTick.
	 */
	private static final List<Moment> MOMENTS = new ArrayList<>();
	/**
	 * Alpha of the full-screen white overlay. A value of 0.45 drops by 0.06 per tick and reaches
	 * zero after 8 ticks.
	 */
	private static float flash;
	/**
	 * Each source only raises this to the max of the current and new value; it is forwarded and
	 * decayed by 0.08 per tick.
	 */
	private static float shake;
	/**
	 * Current looping wind sound, or null; it is replaced when it stops playing or belongs to
	 * another player.
	 */
	private static WindSound wind;

	private ClientDivineFlightFx() {
	}

	/**
	 * Payloads carrying any non-finite coordinate, direction or strength are ignored, so they
	 * never reach distance or geometry math.
	 */
	public static void handle(final DivineFlightFxPayload payload) {
		final Minecraft minecraft = Minecraft.getInstance();
		final ClientLevel level = minecraft.level;
		if (level == null
				|| !Double.isFinite(payload.x()) || !Double.isFinite(payload.y()) || !Double.isFinite(payload.z())
				|| !Float.isFinite(payload.dx()) || !Float.isFinite(payload.dy()) || !Float.isFinite(payload.dz())
				|| !Float.isFinite(payload.strength())) {
			return;
		}
		final Entity entity = level.getEntity(payload.entity());
		// An entity that is not loaded or is not a player falls back to DEITY styling and scale 1.
		final AscensionStage stage = entity instanceof Player player
				? AscensionState.getStage(player) : AscensionStage.DEITY;
		MOMENTS.add(new Moment(payload.kind(), new Vec3(payload.x(), payload.y(), payload.z()),
				new Vec3(payload.dx(), payload.dy(), payload.dz()), payload.strength(),
				level.getGameTime(), stage, entity instanceof Player player ? Math.max(1.0D, player.getScale()) : 1.0D));
		// Drops the oldest entries first so the list never exceeds 32.
		while (MOMENTS.size() > 32) {
			MOMENTS.remove(0);
		}
		final LocalPlayer player = minecraft.player;
		if (player != null) {
			final double distance = player.position().distanceTo(new Vec3(payload.x(), payload.y(), payload.z()));
			// A kind 0 event shakes within 48 blocks: at 12 blocks the shake is (1 - 12/48) * 0.6
			// = 0.45. Only the local player's own event flashes.
			if (payload.kind() == 0) {
				if (entity == player) {
					flash = Math.max(flash, 0.45F);
				}
				shake = Math.max(shake, (float) Mth.clamp(1.0D - distance / 48.0D, 0.0D, 1.0D) * 0.6F);
			} else {
				final float force = payload.strength();
				// Stronger impacts reach farther and shake harder. At strength 1 the reach is 48
				// blocks and the peak is 1.4, so at 12 blocks the shake is 0.75 * 1.4 = 1.05.
				shake = Math.max(shake, (float) Mth.clamp(1.0D - distance / (24.0D + 24.0D * force), 0.0D, 1.0D) * (0.6F + 0.8F * force));
			}
		}
	}

	/**
	 * Raises shake with no distance falloff; strength 1 gives 1.6.
	 */
	static void localImpact(final float strength) {
		shake = Math.max(shake, 0.8F + 0.8F * strength);
	}

	@SubscribeEvent
	public static void onClientTick(final ClientTickEvent.Post event) {
		final Minecraft minecraft = Minecraft.getInstance();
		final ClientLevel level = minecraft.level;
		ClientDivineFlight.tick(level);
		flash = Math.max(0.0F, flash - 0.06F);
		if (shake > 0.0F && level != null && minecraft.player != null) {
			DivineAltarClientEffects.noteShake(99540753L, minecraft.player.blockPosition(), 64.0F, shake, level.getGameTime());
			shake = Math.max(0.0F, shake - 0.08F);
		}
		if (level == null) {
			// Leaving the world clears queued moments and forgets the wind reference.
			MOMENTS.clear();
			wind = null;
			return;
		}
		final long now = level.getGameTime();
		// Besides aging out after 220 ticks, this removes moments stamped in the future, for
		// example when the game time of a new level is lower.
		MOMENTS.removeIf(m -> now - m.start() > 220L || now < m.start());
		final LocalPlayer player = minecraft.player;
		// Only starts or restarts the sound. WindSound fades and stops itself once flight ends.
		if (player != null && ClientDivineFlight.active(player) && ClientDivineFlight.localSpeed() > 0.5) {
			if (wind == null || wind.player != player || !minecraft.getSoundManager().isActive(wind)) {
				if (wind != null) {
					minecraft.getSoundManager().stop(wind);
				}
				wind = new WindSound(player);
				minecraft.getSoundManager().play(wind);
			}
		}
	}

	/**
	 * Looping elytra sound played relative to the listener; every tick its volume and pitch follow
	 * the local flight speed.
	 */
	private static final class WindSound extends AbstractTickableSoundInstance {
		private final LocalPlayer player;

		WindSound(final LocalPlayer player) {
			super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
			this.player = player;
			this.looping = true;
			this.delay = 0;
			this.volume = 0.10F;
			this.relative = true;
		}

		@Override
		public void tick() {
			if (this.player.isRemoved() || !ClientDivineFlight.active(this.player)) {
				// Fades by 30% per tick. From the 1.2 cap it falls below 0.02 and stops after 12
				// ticks.
				this.volume *= 0.7F;
				if (this.volume < 0.02F) {
					this.stop();
				}
				return;
			}
			final double speed = ClientDivineFlight.localSpeed();
			// Volume is speed/2 up to 1.2, and pitch runs from 0.6 to 1.3. At speed 1.4, f = 0.5,
			// so volume is 0.7 and pitch is 0.95.
			final float f = (float) Mth.clamp(speed / 2.8, 0.0, 1.0);
			this.volume = Mth.clamp(f * 1.4F, 0.0F, 1.2F);
			this.pitch = 0.6F + 0.7F * f;
			// Volume under 0.05 means speed under 0.1, so in practice this stops the sound only
			// once speed falls below 0.1.
			if (speed < 0.3 && this.volume < 0.05F) {
				this.stop();
			}
		}
	}

	@SubscribeEvent
	public static void onFov(final ComputeFovModifierEvent event) {
		if (!(event.getPlayer() instanceof LocalPlayer player) || !ClientDivineFlight.active(player)) {
			return;
		}
		final float f = DivineFlightMath.fraction(ClientDivineFlight.localSpeed());
		final float fovEffect = Minecraft.getInstance().options.fovEffectScale().get().floatValue();
		final float hyper = hyper(ClientDivineFlight.localSpeed());
		event.setNewFovModifier(event.getNewFovModifier() * (1.0F + (0.32F * f + 0.16F * hyper) * fovEffect));
	}

	@SubscribeEvent
	public static void onRenderLevel(final RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		final Minecraft minecraft = Minecraft.getInstance();
		final ClientLevel level = minecraft.level;
		if (level == null || (ClientDivineFlight.visuals().isEmpty() && MOMENTS.isEmpty())) {
			return;
		}
		final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		final Camera camera = minecraft.gameRenderer.getMainCamera();
		final Vector3f leftF = camera.getLeftVector();
		final Vector3f upF = camera.getUpVector();
		final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		final DivineFxGeo g = new DivineFxGeo(
				buffers.getBuffer(DivinityRenderTypes.rays()),
				camera.getPosition(),
				new Vec3(leftF.x(), leftF.y(), leftF.z()),
				new Vec3(upF.x(), upF.y(), upF.z()));
		final double now = level.getGameTime() + partial;
		// Wrapping at 72000 ticks keeps the float animation phase precise over long sessions.
		final float time = (float) (now % 72000.0);
		final boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
		for (final Player player : level.players()) {
			final ClientDivineFlight.Visual v = ClientDivineFlight.visual(player);
			// Skips players slower than 0.6, invisible players, and players beyond FX_DISTANCE
			// from the camera.
			if (v == null || v.speed < 0.6F || player.isInvisible()
					|| player.position().distanceTo(camera.getPosition()) > FX_DISTANCE) {
				continue;
			}
			// When the local player is seen in first person, flight leaves out the streaks, nose
			// flares and cones that would sit over the view.
			final boolean self = player == minecraft.player && firstPerson;
			final double scale = Math.max(1.0D, player.getScale());
			final Vec3 center = player.getPosition(partial).add(0.0, 0.9 * scale, 0.0);
			flight(g, center, v.dir, v.speed, AscensionState.getStage(player), time,
					player.getId(), self, scale, DivineAbilities.cloaked(player));
		}
		for (final Moment m : MOMENTS) {
			final double since = now - m.start;
			if (m.kind == 0) {
				boom(g, m.at, m.dir, since, time);
				continue;
			}
			final GroundCracks.Surface surface = GroundCracks.levelSurface(level);
			if (m.ground == null) {
				// The ground hit is computed once per moment, but the surface object is fetched
				// again for each impact moment every frame.
				m.ground = ground(m.at, m.dir, m.scale, surface);
			}
			if (m.cracks == null && since >= 3) {
				m.cracks = cracks(m.at, m.dir, m.strength, m.scale, m.start, surface);
			}
			if (m.cracks != null) {
				m.cracks.settle(level);
			}
			impact(g, m.at, m.strength, m.stage, m.start, since, time, m.cracks, m.ground);
		}
		buffers.endBatch(DivinityRenderTypes.rays());
	}

	static void flight(final DivineFxGeo g, final Vec3 center, final Vec3 dir, final double speed,
					   final AscensionStage stage, final float time, final int seed,
					   final boolean self, final double s, final boolean cloaked) {
		final float f = DivineFlightMath.fraction(speed);
		// basis[0] and basis[1] serve as the two sideways axes perpendicular to dir, and all
		// offsets are scaled by s, the player scale clamped to at least 1.
		final Vec3[] basis = DivineFxGeo.basis(dir);
		final Vec3 back = dir.scale(-1.0);
		if (!self) {
			for (int i = 0; i < 8; i++) {
				final double a = i * Math.PI / 4.0 + time * 0.05;
				final double r = (0.55 + 0.25 * Math.sin(i * 1.7 + time * 0.2)) * s;
				final Vec3 start = center.add(basis[0].scale(Math.cos(a) * r))
						.add(basis[1].scale(Math.sin(a) * r))
						.add(dir.scale(0.4 * s));
				final double length = speed * (2.0 + 1.5 * Math.sin(i * 2.3));
				g.streak(start, start.add(back.scale(length)),
						0.025 * s, 0.0, WHITE.alpha(0.22f * f + 0.08f), WHITE.alpha(0f));
			}
		}
		// Wingspan depends on stage: 2.6 for TRUE_DEITY, 2.1 for CREATIVITY, and 1.7 for any other
		// stage.
		final double span = (stage == AscensionStage.TRUE_DEITY ? 2.6 : stage == AscensionStage.CREATIVITY ? 2.1 : 1.7) * s;
		// Wingtip trails on both sides; cloaked players skip them entirely.
		for (int side = cloaked ? 2 : -1; side <= 1; side += 2) {
			// Tips pull inward as speed rises, down to half the span at f = 1.
			final Vec3 tip = center.add(basis[0].scale(side * span * (1.0 - 0.5 * f))).add(back.scale(0.6 * s));
			g.streak(tip, tip.add(back.scale(speed * 6.0)),
					0.05 * s, 0.15 * s, WHITE.alpha(0.35f * f), WHITE.alpha(0f));
		}
		// Heat ramps from 0 at fraction 0.55 to 1 at 0.9; for example f = 0.725 gives 0.5.
		final float heat = Mth.clamp((f - 0.55f) / 0.35f, 0f, 1f);

		final Vec3 toCamera = g.camera.subtract(center);
		// rear is 1 when the camera is straight behind the flyer and 0 when it is beside or ahead,
		// or sits at the centre. front then dims the nose glow by up to 75% when seen from behind.
		final float rear = toCamera.lengthSqr() < 1.0E-6 ? 0f : (float) Mth.clamp(toCamera.normalize().dot(back), 0.0, 1.0);
		final float front = 1f - 0.75f * rear * rear;
		if (heat > 0f) {
			final Vec3 nose = center.add(dir.scale(0.9 * s));
			if (!self) {
				g.flare(nose, (0.6 + 0.4 * heat) * front * s, HOT_CORE.alpha(0.55f * heat * front));
				g.flare(nose, (1.2 + 0.6 * heat) * front * s, HEAT.alpha(0.30f * heat * front));
				g.coneShell(nose, back, 1.8 * s, 0.05 * s, (1.0 + 0.4 * heat) * s, 18, 4,
						HEAT.alpha(0.50f * heat), PLASMA.alpha(0f), time * 0.3);
			}

			// The plasma ribbon has 15 points running back up to 7 × speed. It widens and cools
			// toward the tail while fading out.
			final int n = 14;
			final Vec3[] pts = new Vec3[n + 1];
			final double[] widths = new double[n + 1];
			final DivineFxGeo.Rgba[] colours = new DivineFxGeo.Rgba[n + 1];
			// The seed changes only every 2 time units, so the wobble stays steady between frames
			// instead of jittering every frame.
			final RandomSource random = RandomSource.create(seed * 31L + (long) (time / 2.0f));
			for (int i = 0; i <= n; i++) {
				final double u = (double) i / n;
				final double wobble = 0.12 * s * u * (random.nextDouble() - 0.5);
				pts[i] = center.add(back.scale(0.6 * s + u * speed * 7.0))
						.add(basis[0].scale(wobble)).add(basis[1].scale(wobble));
				widths[i] = (0.45 + 0.4 * u) * heat * s;
				colours[i] = HOT_CORE.mix(PLASMA, (float) u)
						.alpha((float) (0.55 * (1.0 - u)) * heat * (1f - 0.6f * rear * (float) (1.0 - u)));
			}
			g.ribbon(pts, widths, colours, n + 1);

			for (int i = 0; i < 6; i++) {
				// Each spark advances 0.1 of the trail per tick, so it sweeps the trail once every
				// 10 ticks. The six sparks are spaced a sixth of the trail apart.
				final double u = (time * 0.1 + i / 6.0) % 1.0;
				final Vec3 spark = center.add(back.scale(0.5 * s + u * speed * 5.0))
						.add(basis[0].scale((random.nextDouble() - 0.5) * 0.8 * s))
						.add(basis[1].scale((random.nextDouble() - 0.5) * 0.8 * s));
				g.flare(spark, 0.08 * s, HEAT.alpha(0.7f * heat * (float) (1.0 - u)));
			}
		}
		// The shock cone and ring appear only at speed 2.0 and above, and they dim when viewed
		// from behind.
		if (speed >= 2.0 && !self) {
			final float flicker = (0.75f + 0.25f * Mth.sin(time * 1.7f + seed)) * (1f - 0.55f * rear * rear);
			g.coneShell(center.add(dir.scale(0.3 * s)), back, 1.5 * s,
					0.30 * s, 1.7 * s, 28, 3, WHITE.alpha(0f), WHITE.alpha(0.20f * flicker), time * 0.1);
			g.softRing(center.add(back.scale(1.3 * s)), dir, 1.6 * s, 0.2 * s,
					WHITE.alpha(0.18f * flicker), 40);
		}

		final float hyper = hyper(speed);
		// Rings tinted by stage stream backward over 11 × s blocks, growing and fading as they go.
		// They are drawn even for self, because they lie behind the camera.
		if (hyper > 0f) {
			final DivineFxGeo.Rgba tint = rankLight(stage);
			final float shade = 1f - 0.5f * rear * rear;
			for (int i = 0; i < 6; i++) {
				final double u = (time * 0.11 + i / 6.0) % 1.0;
				final Vec3 at = center.add(back.scale((1.0 + u * 11.0) * s));
				g.softRing(at, dir, (1.3 + 2.4 * u) * s, (0.18 + 0.35 * u) * s,
						tint.alpha(0.45f * hyper * (float) (1.0 - u) * shade), 48);
			}
			if (!self) {
				final Vec3 front2 = center.add(dir.scale(1.1 * s));
				g.flare(front2, (0.9 + 0.7 * hyper) * front * s, tint.alpha(0.40f * hyper * front));
				g.coneShell(front2, back, 2.6 * s, 0.15 * s, (1.2 + 0.8 * hyper) * s, 24, 3,
						tint.alpha(0.35f * hyper), tint.alpha(0f), time * 0.2);
			}
		}
	}

	/**
	 * Returns 0 up to speed 2.8 and 1 from 11.2 upward, linear in between; speed 7.0 gives 0.5.
	 */
	static float hyper(final double speed) {
		return (float) Mth.clamp((speed - 2.8) / (11.2 - 2.8), 0.0, 1.0);
	}

	/**
	 * Tint for the hyper-speed rings and flares. Any stage other than CREATIVITY and TRUE_DEITY
	 * gets the same fallback colour.
	 */
	private static DivineFxGeo.Rgba rankLight(final AscensionStage stage) {
		return switch (stage) {
			case CREATIVITY -> DivineFxGeo.Rgba.rgb(0xE6F4FF, 1f);
			case TRUE_DEITY -> DivineFxGeo.Rgba.rgb(0x7F9BFF, 1f);
			default -> DivineFxGeo.Rgba.rgb(0xFFD36B, 1f);
		};
	}

	static void boom(final DivineFxGeo g, final Vec3 at, final Vec3 heading,
					 final double since, final float time) {
		// The burst lasts 30 ticks with cubic ease-out. At since 15, u is 0.5, ease is 0.875, the
		// outer ring radius is 13.25 and fade is 0.5. A zero heading falls back to +Z.
		final double u = since / 30.0;
		if (u < 0 || u >= 1) {
			return;
		}
		final float fade = (float) (1.0 - u);
		final double ease = 1.0 - Math.pow(1.0 - u, 3);
		final Vec3 dir = heading.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : heading.normalize();
		g.softRing(at, dir, 1.0 + 14.0 * ease, 1.2 * fade + 0.1, WHITE.alpha(0.70f * fade), 64);
		g.softRing(at.add(dir.scale(-1.0)), dir, 0.6 + 9.0 * ease, 0.6 * fade + 0.1, WHITE.alpha(0.5f * fade), 48);
		g.coneShell(at, dir.scale(-1.0), 3.0 + 4.0 * ease, 0.4, 3.0 + 6.0 * ease, 32, 4,
				WHITE.alpha(0.5f * fade), WHITE.alpha(0f), time * 0.05);
		g.flare(at, 1.0 + 3.0 * fade, WHITE.alpha(0.8f * fade * fade));
	}

	/**
	 * Layers on separate clocks: a flash for 14 ticks, three ground waves, a dust dome for 30
	 * ticks, debris for up to 44 ticks, and cracks that cool over 220 ticks, the same age at which
	 * the moment is pruned. With no surface it uses the block floor below at, plus 0.05, facing
	 * straight up.
	 */
	static void impact(final DivineFxGeo g, final Vec3 at, final float f, final AscensionStage stage,
					   final long seed, final double since, final float time,
					   final GroundCracks.Cracks cracks, final Vec3[] surface) {
		final Vec3 ground = surface != null ? surface[0] : new Vec3(at.x, Math.floor(at.y) + 0.05, at.z);
		final Vec3 up = surface != null ? surface[1] : new Vec3(0, 1, 0);
		final DivineFxGeo.Rgba glow = AscensionSpectacle.theme(stage).mix(HEAT, 0.5f);
		if (since < 14) {
			final float k = (float) (1.0 - since / 14.0);
			g.flare(at, 1.5 + 4.0 * f * k, WHITE.alpha(0.8f * k * k));
		}
		for (int w = 0; w < 3; w++) {
			// Waves start 4 ticks apart and each lasts 26 ticks; wave 1 at since 17 has local =
			// 13/26 = 0.5.
			final double local = (since - w * 4) / 26.0;
			if (local <= 0 || local >= 1) {
				continue;
			}
			final double ease = 1.0 - Math.pow(1.0 - local, 2.5);
			final float k = (float) Math.pow(1.0 - local, 1.3);
			g.softRing(ground.add(up.scale(0.04 + 0.02 * w)), up,
					0.8 + (6.0 + 10.0 * f) * ease * (1.0 - 0.2 * w),
					0.7 * (1.0 - local) + 0.1, (w == 0 ? WHITE : DUST).alpha(0.75f * k), 72);
		}
		final double dome = since / 30.0;
		if (dome < 1) {
			final double ease = 1.0 - Math.pow(1.0 - dome, 3);
			g.fieldSphere(at, 0.8 + (3.0 + 5.0 * f) * ease, DUST.alpha(0f),
					DUST.alpha(0.45f * (float) (1.0 - dome)), 10, 20, time * 0.02);
		}
		final double cool = since / 220.0;
		if (cool < 1 && cracks != null) {
			final float k = (float) Math.pow(1.0 - cool, 1.4);
			final DivineFxGeo.Rgba hot = HOT_CORE.mix(HEAT, (float) Math.min(1.0, cool * 3));
			final DivineFxGeo.Rgba ember = HEAT.mix(glow, 0.35f).mix(PLASMA, (float) cool);
			if (cracks.center != null) {
				g.disc(cracks.center.add(cracks.normal.scale(0.03)), cracks.normal,
						cracks.radius * 0.45, ember.alpha(0.30f * k), ember.alpha(0f), 32);
			}
			// The crack front spreads from since 2 to since 7, out to twice the crack radius.
			final double front = cracks.radius * 2.0 * Math.min(1.0, (since - 2) / 5.0);
			GroundCracks.draw(g, cracks, front, cracks.radius * 0.3,
					ember.alpha(0.45f * k), hot.alpha(0.85f * k), 2.4, 0.7);
		}


		// A fixed seed of start time and x makes every piece's life, angle and velocity identical
		// each frame. All four values are drawn before the life check so the random sequence stays
		// aligned even when pieces are skipped.
		final RandomSource random = RandomSource.create(seed * 7919L + (long) (at.x * 13.0));
		// Debris count runs from 14 at strength 0 to 40 at strength 1.
		final int pieces = 14 + (int) (26 * f);
		for (int i = 0; i < pieces; i++) {
			final double life = 24.0 + random.nextDouble() * 20.0;
			final double u = since / life;
			final double a = random.nextDouble() * Math.PI * 2.0;
			final double out = (0.15 + 0.35 * random.nextDouble()) * (1.0 + f);
			final double vy = (0.35 + 0.4 * random.nextDouble()) * (1.0 + f);
			if (u <= 0 || u >= 1) {
				continue;
			}
			final double t = since;
			// A ballistic path with gravity 0.04 per tick squared. prev is the position 1.5 ticks
			// earlier, so each streak trails behind its piece.
			final Vec3 p = at.add(Math.cos(a) * out * t, vy * t - 0.04 * t * t, Math.sin(a) * out * t);
			final Vec3 prev = at.add(Math.cos(a) * out * (t - 1.5), vy * (t - 1.5) - 0.04 * (t - 1.5) * (t - 1.5), Math.sin(a) * out * (t - 1.5));
			final float k = (float) (1.0 - u);
			g.streak(p, prev, 0.06, 0.0, (i % 3 == 0 ? HEAT : DUST).alpha(0.7f * k), DUST.alpha(0f));
		}
	}

	/**
	 * First clips along the heading from 1.5·scale behind to 4·scale ahead, then falls back to a
	 * vertical probe from 1 above to 6·scale below. The result's second element is used as the
	 * surface normal; the method returns null if both probes miss.
	 */
	static Vec3[] ground(final Vec3 at, final Vec3 dir, final double scale, final GroundCracks.Surface surface) {
		final Vec3 heading = dir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : dir.normalize();
		Vec3[] hit = surface.clip(at.subtract(heading.scale(1.5 * scale)), at.add(heading.scale(4.0 * scale)));
		if (hit == null) {
			hit = surface.clip(at.add(0.0, 1.0, 0.0), at.add(0.0, -6.0 * scale, 0.0));
		}
		return hit == null ? null : new Vec3[]{hit[0].add(hit[1].scale(0.02)), hit[1]};
	}

	static GroundCracks.Cracks cracks(final Vec3 at, final Vec3 dir, final float f, final double scale, final long seed,
									  final GroundCracks.Surface surface) {
		// Radius grows with the square root of scale: strength 1 at scale 4 gives 5.0 × 2 = 10.
		// The count is 7–10 plus 4·f, seeded by start time.
		final double radius = (1.6 + 3.4 * f) * Math.sqrt(scale);
		final RandomSource random = RandomSource.create(seed);
		final int count = 7 + random.nextInt(4) + (int) (4 * f);
		return GroundCracks.around(at, dir, radius, 0.16 * Math.sqrt(scale) * (0.8 + 0.6 * f), count, seed, surface, scale);
	}

	@SubscribeEvent
	public static void onRenderGui(final RenderGuiEvent.Post event) {
		final Minecraft minecraft = Minecraft.getInstance();
		final LocalPlayer player = minecraft.player;
		if (player == null || !minecraft.options.getCameraType().isFirstPerson()) {
			return;
		}
		final GuiGraphics graphics = event.getGuiGraphics();
		final int w = graphics.guiWidth();
		final int h = graphics.guiHeight();
		final boolean flying = ClientDivineFlight.active(player);
		final double speed = flying ? ClientDivineFlight.localSpeed() : 0.0;
		final float f = DivineFlightMath.fraction(speed);
		if (flying && speed > 0.9) {
			final float time = player.tickCount + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			graphics.pose().pushPose();
			graphics.pose().translate(0f, 0f, 150f);
			final AwakeningGlyphs lines = new AwakeningGlyphs(
					graphics.bufferSource().getBuffer(RenderType.gui()),
					graphics.pose().last().pose());
			final float cx = w * 0.5f;
			final float cy = h * 0.5f;
			final float reach = (float) Math.sqrt(cx * cx + cy * cy);
			// 8 to 42 radial lines. Each line's seed changes every 3 ticks, offset by i·0.37, so
			// the lines re-randomise at staggered moments rather than all at once.
			final int count = 8 + (int) (34 * f);
			for (int i = 0; i < count; i++) {
				final RandomSource random = RandomSource.create(i * 7919L + (long) Math.floor((time + i * 0.37f) / 3.0f));
				final double a = random.nextDouble() * Math.PI * 2.0;
				final float r0 = reach * (0.5f + 0.35f * random.nextFloat());
				final float r1 = r0 + reach * (0.10f + 0.20f * f);
				// Opacity is at most 0.4 × 255, then scaled per line by a random factor.
				final int alpha = (int) (Mth.clamp(0.10f + 0.30f * f, 0f, 0.4f) * 255 * random.nextFloat());
				final int colour = (alpha << 24) | 0xFFFFFF;
				lines.line(cx + (float) Math.cos(a) * r0, cy + (float) Math.sin(a) * r0,
						cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
						(0.8f + 1.2f * f), colour);
			}
			graphics.flush();
			graphics.pose().popPose();

			// Uses the same heat ramp as the world plume. The top and bottom bands are a tenth of
			// the screen high, reach alpha 45 at the edge, and fade to fully transparent toward
			// the middle.
			final float heat = Mth.clamp((f - 0.55f) / 0.35f, 0f, 1f);
			if (heat > 0f) {
				final int edge = ((int) (heat * 45f) << 24) | 0xFF5A1E;
				final int clear = 0xFF5A1E;
				final int band = h / 10;
				graphics.fillGradient(0, 0, w, band, edge, clear);
				graphics.fillGradient(0, h - band, w, h, clear, edge);
			}
		}
		// Honours the hide-lightning-flash option; a flash of 0.45 gives alpha 114.
		if (flash > 0.01F && !minecraft.options.hideLightningFlash().get()) {
			graphics.fill(0, 0, w, h, (int) (flash * 255F) << 24 | 0xFFFFFF);
		}
	}

	/**
	 * Players farther than this from the camera get no flight effects drawn.
	 */
	private static final double FX_DISTANCE = 160.0;
}
