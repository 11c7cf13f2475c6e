package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.VoidGuardianEntity;
import com.welnorex.divinity.entity.client.VoidGuardianAnim;
import com.welnorex.divinity.entity.client.VoidGuardianModel;
import com.welnorex.divinity.entity.client.VoidGuardianWings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {
	private static final Rgba EDGE = new Rgba(0.95F, 0.9F, 1.0F, 1.0F);
	private static final Rgba PALE = new Rgba(0.8F, 0.7F, 1.0F, 1.0F);
	private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);
	private static final RandomSource RANDOM = RandomSource.create();

	/** One in-flight effect. */
	private interface Effect {
		/** @return true once finished. */
		boolean tick(ClientLevel level);

		default void renderVoid(Geo g, float partialTick) {
		}

		default void renderGlow(Geo g, float partialTick) {
		}

		default void onRemoved() {
		}
	}

	/** A quick expanding glow-flare. */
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
			// The effect finishes on the tick age reaches life, so life 8 means 8 ticks.
			return ++this.age >= this.life;
		}

		@Override
		public void renderGlow(Geo g, float partialTick) {
			// Including partialTick keeps the fade smooth between ticks.
			float f = Mth.clamp((this.age + partialTick) / this.life, 0.0F, 1.0F);
			// The fade is quadratic, so halfway through the life alpha is already 0.25.
			float a = (1.0F - f) * (1.0F - f);
			// The outer glow grows from 0.7 to 1.2 times the radius while the core stays at 0.3.
			g.flare(this.at, this.radius * (0.7 + 0.5 * f), this.color.alpha(0.8F * a));
			g.flare(this.at, this.radius * 0.3, WHITE.alpha(a));
		}
	}

	/** A thin expanding shell. */
	private static final class ShockShell implements Effect {
		private final Vec3 at;
		private final double radius;
		private final double width;
		private final int life;
		private final Rgba color;
		private int age;

		private ShockShell(Vec3 at, double radius, double width, int life, Rgba color) {
			this.at = at;
			this.radius = radius;
			this.width = width;
			this.life = life;
			this.color = color;
		}

		@Override
		public boolean tick(ClientLevel level) {
			return ++this.age >= this.life;
		}

		@Override
		public void renderGlow(Geo g, float partialTick) {
			float f = Mth.clamp((this.age + partialTick) / this.life, 0.0F, 1.0F);
			g.billboardRing(this.at, this.radius * easeOut(f), this.width * (1.0F - 0.5F * f),
					this.color.alpha((1.0F - f) * 0.9F), 40);
		}
	}

	/**
	 * Position of one of the three aegis worlds: small void-spheres on tilted,
	 * non-coplanar orbits around the aegis centre.
	 */
	private static Vec3 world(VoidGuardianEntity guardian, int i, float partialTick, double back) {
		// Sample `back` ticks behind now, so the trail lags the orb properly
		float t = guardian.tickCount + partialTick - (float) back;
		float k = guardian.getClientAegis(partialTick);
		boolean resting = guardian.isDormant();
		// Circling out wider and spinning up as the shell comes apart; tightening back in on rest.
		double orbit = (resting ? 2.4 : 3.1) + (1.0 - k) * (resting ? 0.0 : 3.5);
		// Active speeds differ per world (0.045, 0.055, 0.065 rad per tick), while resting worlds
		// share one speed.
		double speed = resting ? 0.012 : 0.045 + 0.01 * i;
		// The 120° phase offsets space the three worlds evenly.
		double a = t * speed + i * Math.PI * 2.0 / 3.0;
		// Each world on its own tilted orbit.
		double tilt = 0.5 + i * 0.45;
		double tiltYaw = i * 2.1;
		Vec3 flat = new Vec3(Math.cos(a) * orbit, 0.0, Math.sin(a) * orbit);
		// This tilts the circle about the X axis by 0.5, 0.95 or 1.4 rad.
		Vec3 tilted = new Vec3(flat.x, flat.z * Math.sin(tilt), flat.z * Math.cos(tilt));
		// A different yaw per world (0, 2.1, 4.2 rad) keeps the three orbit planes apart.
		Vec3 turned = new Vec3(
				tilted.x * Math.cos(tiltYaw) - tilted.z * Math.sin(tiltYaw),
				tilted.y,
				tilted.x * Math.sin(tiltYaw) + tilted.z * Math.cos(tiltYaw));
		return aegisCenter(guardian, partialTick).add(turned);
	}

	/** The void orbs of the three worlds, scaled by the guardian's presence. */
	private static void renderWorldsVoid(Geo g, VoidGuardianEntity guardian, float partialTick) {
		if (guardian.isInvisible()) return;
		double size = 0.42 * presence(guardian, partialTick);
		for (int i = 0; i < 3; i++) g.voidOrb(world(guardian, i, partialTick, 0.0), size);
	}

	private static void renderWorldsLight(Geo g, VoidGuardianEntity guardian, float partialTick) {
		if (guardian.isInvisible()) return;
		// The presence fade has to come through here too, or the worlds keep glowing and
		// drawing a trail long after the body has faded out.
		float k = (0.4F + 0.6F * guardian.getClientAegis(partialTick)) * presence(guardian, partialTick);
		for (int i = 0; i < 3; i++) {
			Vec3 p = world(guardian, i, partialTick, 0.0);
			g.billboardRing(p, 0.46, 0.1, EDGE.alpha(0.9F * k), 20);
			g.flare(p, 1.0, VIOLET.alpha(0.3F * k));
			List<Vec3> trail = new ArrayList<>();
			// Nine samples run from 7.2 ticks back (j = 0) to now (j = 8), oldest first.
			for (int j = 0; j <= 8; j++) trail.add(world(guardian, i, partialTick, (8 - j) * 0.9));
			g.ribbon(trail, 0.16, VIOLET.alpha(0.45F * k), true);
		}
	}

	/** Star-coloured dust hung in the air around the viewer. */
	private static final DustParticleOptions STAR_WHITE = new DustParticleOptions(new Vector3f(0.92F, 0.88F, 1.0F), 0.55F);
	private static final DustParticleOptions STAR_VIOLET = new DustParticleOptions(new Vector3f(0.62F, 0.45F, 1.0F), 0.5F);

	private static void starDust(ClientLevel level, Vec3 eyes) {
		// A handful of motes scattered around the eyes, only where the block is air.
		for (int i = 0; i < 5; i++) {
			Vec3 d = randomDirection();
			// Motes land between 2.5 and 15.5 blocks from the eyes.
			double r = 2.5 + RANDOM.nextDouble() * 13.0;
			Vec3 p = eyes.add(d.scale(r));
			BlockPos pos = BlockPos.containing(p);
			// A sample inside a solid block is dropped, not retried, so fewer than five motes may
			// appear.
			if (!level.getBlockState(pos).isAir()) continue;
			// Indices 0 and 3 are violet, so two of five.
			bulk(level, i % 3 == 0 ? STAR_VIOLET : STAR_WHITE, p.x, p.y, p.z, 0.0, 0.0, 0.0);
		}
		// And the occasional slowly drifting end rod.
		if (RANDOM.nextInt(6) == 0) {
			Vec3 p = eyes.add(randomDirection().scale(4.0 + RANDOM.nextDouble() * 10.0));
			if (level.getBlockState(BlockPos.containing(p)).isAir())
				bulk(level, ParticleTypes.END_ROD,
						p.x, p.y, p.z, spread(0.01), -0.005, spread(0.01));
		}
	}

	private static void aegisDrop(ClientLevel level, Vec3 chest) {
		add(new Shatter(chest, Geo.UP, 26));
		add(new ShockShell(chest, 7.0, 0.6, 10, EDGE));
		add(new Flare(chest, 4.0, 8, VIOLET));
		for (int i = 0; i < 40; i++) {
			Vec3 d = randomDirection();
			// Sparks start on a 4.5-block shell and fly outward.
			Vec3 p = chest.add(d.scale(4.5));
			particle(level, ParticleTypes.ENCHANTED_HIT,
					p.x, p.y, p.z, d.x * 0.35, d.y * 0.35, d.z * 0.35);
		}
	}

	private static void riposte(ClientLevel level, int guardianId, Vec3 chest, int ticks) {
		VoidGuardianEntity guardian = guardian(level, guardianId);
		// The guardian may not be loaded on the client; the burst is still shown.
		if (guardian != null) guardian.startClientRiposte(ticks);
		add(new RiposteBurst(guardianId, chest, ticks));
	}

	/** Flare, shell and sparks where a constellation strike lands; a closed one near the camera also flashes and shakes. */
	private static void constellationHit(ClientLevel level, Vec3 at, boolean closed) {
		add(new Flare(at, closed ? 3.5 : 1.8, closed ? 14 : 8, closed ? EDGE : VIOLET));
		add(new ShockShell(at, closed ? 3.0 : 1.6, 0.3, 10, PALE));
		for (int i = 0; i < (closed ? 40 : 14); i++) {
			Vec3 d = randomDirection();
			particle(level, i % 2 == 0
							? ParticleTypes.END_ROD
							: ParticleTypes.ENCHANTED_HIT,
					at.x, at.y, at.z, d.x * 0.4, d.y * 0.4, d.z * 0.4);
		}
		// The flash and shake only happen when the camera is within 3 blocks of a closed hit.
		if (closed && camera().distanceTo(at) < 3.0) {
			addFlash(0.45F, 0xE8DCFF);
			addShake(0.5F);
		}
	}

	/** Light gathered around a sheltered spot. */
	private static void shelter(ClientLevel level, Vec3 at) {
		add(new Flare(at.add(0.0, 1.0, 0.0), 3.0, 14, EDGE));
		add(new ShockShell(at.add(0.0, 1.0, 0.0), 3.2, 0.4, 12, PALE));
		for (int i = 0; i < 24; i++) {
			Vec3 d = randomDirection();
			// Drawn IN, so it reads as gathering rather than another burst.
			particle(level, ParticleTypes.END_ROD,
					at.x + d.x * 2.6, at.y + 1.0 + d.y * 2.6, at.z + d.z * 2.6,
					-d.x * 0.1, 0.05, -d.z * 0.1);
		}
	}

	private static VoidGuardianModel ghostModel;

	private static VoidGuardianModel ghostModel() {
		// The model is baked once and shared by every ghost. ghostPose overwrites model.pose, so
		// each ghost must be drawn straight after it is posed.
		if (ghostModel == null) {
			ghostModel = new VoidGuardianModel(Minecraft.getInstance().getEntityModels()
					.bakeLayer(VoidGuardianModel.LAYER));
		}
		return ghostModel;
	}

	/**
	 * Pose the ghost into a camera-relative pose stack: at {@code feet}, lifted by the
	 * model's hover.
	 */
	private static PoseStack ghostPose(Vec3 camera, Vec3 feet, float yaw, float age, int windup, float time) {
		VoidGuardianModel model = ghostModel();
		// The pose is sampled from the ghost's own age and windup.
		VoidGuardianAnim.sample(time, 0.0F, 0.0F, 0.0F, 2,
				0.0F, 8, age, windup, 1.0F, 0.0F, model.pose);
		model.applyPose(time);
		PoseStack pose = new PoseStack();
		// The pose stack is camera-relative, so world positions are offset by the camera.
		pose.translate(feet.x - camera.x, feet.y - camera.y + model.pose.hover, feet.z - camera.z);
		pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
		// Lean pivots at the torso height.
		if (model.pose.lean != 0.0F) {
			pose.translate(0.0F, 3.6F, 0.0F);
			pose.mulPose(Axis.XP.rotationDegrees(-model.pose.lean));
			pose.translate(0.0F, -3.6F, 0.0F);
		}
		// The flip and the -1.501 offset follow the usual living-entity model setup, applied at
		// 3.6 times scale.
		pose.scale(-1.0F, -1.0F, 1.0F);
		float s = 3.6F;
		pose.scale(s, s, s);
		pose.translate(0.0F, -1.501F, 0.0F);
		return pose;
	}

	private static final float[] GHOST_WINGS = {1.0F, 1.0F, 0.0F};

	/**
	 * A reflected shot travelling home: a ghost of the guardian that waits during the
	 * windup, then dashes from {@code from} to {@code to}. It shatters early if the
	 * guardian leaves the action during the windup.
	 */
	private static final class Reflection implements Effect {
		private final int guardianId;
		private final int index;
		private final Vec3 from;
		private final Vec3 dir;
		private final double length;
		private final float yaw;
		private final int windup;
		private int age;
		private boolean cancelled;

		private static final int AFTER = 10;

		private Reflection(int guardianId, int index, Vec3 from, Vec3 to, int windup) {
			this.guardianId = guardianId;
			this.index = index;
			this.from = from;
			Vec3 d = to.subtract(from);
			this.length = d.length();
			// A start and end closer than 0.001 would divide by almost zero, so the dash falls
			// back to pointing along +Z.
			this.dir = this.length < 1.0e-3 ? new Vec3(0.0, 0.0, 1.0) : d.scale(1.0 / this.length);
			// The constant converts radians to degrees, and subtracting 90 turns the atan2 heading
			// into the entity yaw that ghostPose expects.
			this.yaw = (float) (Mth.atan2(this.dir.z, this.dir.x) * 57.2957763671875) - 90.0F;
			this.windup = windup;
		}

		/** How many ticks the crossing takes. */
		private int dashTicks() {
			// This matches the 2.6 blocks per tick used in feet(). For example, a 10-block dash
			// takes ceil(3.85) = 4 ticks.
			return Mth.ceil(this.length / 2.6);
		}

		/** Where the ghost stands: at the start during the windup, then along the dash. */
		private Vec3 feet(float partialTick) {
			float t = this.age + partialTick - this.windup;
			if (t <= 0.0F) return this.from;
			// The dash stops at the full length, so the ghost holds at the target until it stops
			// being drawn.
			return this.from.add(this.dir.scale(Math.min(this.length, t * 2.6)));
		}

		@Override
		public boolean tick(ClientLevel level) {
			this.age++;
			// The arrival flare fires once, on the first tick. Index 0 never gets the flare,
			// trail, arrival or ghost body.
			if (this.age == 1 && this.index != 0) {
				Vec3 c = this.from.add(0.0, 3.6, 0.0);
				add(new Flare(c, 3.0, 10, VIOLET));
				for (int i = 0; i < 30; i++) {
					Vec3 d = randomDirection();
					particle(level, ParticleTypes.REVERSE_PORTAL,
							c.x + d.x * 2.0, c.y + d.y * 3.0, c.z + d.z * 2.0,
							-d.x * 0.1, -d.y * 0.1, -d.z * 0.1);
				}
			}
			// Cancelled when the guardian is gone or leaves the action during the windup.
			VoidGuardianEntity guardian = guardian(level, this.guardianId);
			// The first two ticks are a grace period, presumably so a slow action update cannot
			// cancel at once. Only the windup can be cancelled.
			if (!this.cancelled && this.age > 2 && this.age < this.windup
					&& (guardian == null || guardian.getClientAction() != 8)) {
				this.cancelled = true;
				// Jumping to the end of the dash leaves AFTER more ticks before removal. The
				// cancelled flag hides the ghost and suppresses the arrival shatter.
				this.age = this.windup + dashTicks();
				if (this.index != 0) add(new Shatter(this.from.add(0.0, 3.6, 0.0), Geo.UP, 14));
			}
			// A trail behind the dashing ghost.
			if (this.index != 0 && this.age > this.windup && this.age <= this.windup + dashTicks()) {
				// The trail uses the whole-tick position, since ticking has no partial tick.
				Vec3 p = feet(0.0F).add(0.0, 3.6, 0.0);
				bulk(level, ParticleTypes.REVERSE_PORTAL,
						p.x, p.y, p.z, 0.0, 0.0, 0.0);
			}
			// Arrival: shatter and flare at the end of the dash.
			if (this.index != 0 && this.age == this.windup + dashTicks() + 1 && !this.cancelled) {
				Vec3 p = feet(0.0F).add(0.0, 3.6, 0.0);
				add(new Shatter(p, this.dir, 12));
				add(new Flare(p, 2.5, 8, VIOLET));
			}
			return this.age >= this.windup + dashTicks() + AFTER;
		}

		/** Whether the ghost body is drawn: not for index 0, once cancelled, or after the dash. */
		private boolean ghostVisible() {
			return this.index != 0 && !this.cancelled && this.age <= this.windup + dashTicks();
		}

		@Override
		public void renderVoid(Geo g, float partialTick) {
			if (!ghostVisible()) return;
			float t = this.age + partialTick;
			PoseStack pose = ghostPose(g.camera, feet(partialTick), this.yaw, t, this.windup, t);
			VoidGuardianModel model = ghostModel();
			// 0xF000F0 is full-bright packed light, and the tint is opaque white.
			model.renderToBuffer(pose, g.consumer(), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
			// And its wings, attached to the body.
			pose.pushPose();
			model.body.translateAndRotate(pose);
			VoidGuardianWings.drawWingVoid(pose.last().pose(), g.consumer(), model.pose, t, GHOST_WINGS);
			pose.popPose();
		}

		@Override
		public void renderGlow(Geo g, float partialTick) {
			float t = this.age + partialTick;
			// The threat drawn while it charges: a pulsing dart along the dash lane.
			if (t < this.windup + 2) {
				float f = Mth.clamp(t / this.windup, 0.0F, 1.0F);
				Vec3 a = this.from.add(0.0, 3.6, 0.0);
				Vec3 b = a.add(this.dir.scale(this.length));
				float pulse = 0.6F + 0.4F * Mth.sin(t * (0.5F + f));
				// A solid core plus a violet sheath.
				g.streak(a, b, 0.05 + 0.10 * f, 0.05 + 0.10 * f,
						EDGE.alpha(0.8F * pulse * f + 0.15F), EDGE.alpha(0.8F * pulse * f + 0.15F));
				g.streak(a, b, 0.60 * f, 0.60 * f, VIOLET.alpha(0.35F * f), VIOLET.alpha(0.35F * f));
				// Arrowheads flowing along the lane.
				for (double d = 2.0; d < this.length - 1.0; d += 2.5) {
					Vec3 c = a.add(this.dir.scale(d + (t * 0.15) % 2.5));
					Vec3 side = this.dir.cross(Geo.UP);
					// The cross product with UP vanishes for a vertical dash, so a fixed X side is
					// used instead.
					side = side.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
					// The two streaks meet at c from behind on either side, forming a chevron that
					// points along the dash.
					g.streak(c.subtract(side.scale(0.5)).subtract(this.dir.scale(0.5)), c, 0.06, 0.06,
							PALE.alpha(0.6F * f), PALE.alpha(0.6F * f));
					g.streak(c.add(side.scale(0.5)).subtract(this.dir.scale(0.5)), c, 0.06, 0.06,
							PALE.alpha(0.6F * f), PALE.alpha(0.6F * f));
				}
			}
			if (!ghostVisible()) return;
			PoseStack pose = ghostPose(g.camera, feet(partialTick), this.yaw, t, this.windup, t);
			VoidGuardianModel model = ghostModel();
			// The ghost's glowing wings and eyes.
			pose.pushPose();
			model.body.translateAndRotate(pose);
			VoidGuardianWings.drawWingLight(pose.last().pose(), g.consumer(), model.pose, t, GHOST_WINGS, 0.8F);
			// The head transform is composed onto the body's, so the eyes follow both.
			model.head.translateAndRotate(pose);
			VoidGuardianWings.drawEyes(pose.last().pose(), g.consumer(), model.pose);
			pose.popPose();
			Vec3 c = feet(partialTick).add(0.0, 3.6, 0.0);
			// A ring around the ghost.
			g.billboardRing(c, 3.6, 0.25, VIOLET.alpha(0.5F), 40);
		}
	}
}
