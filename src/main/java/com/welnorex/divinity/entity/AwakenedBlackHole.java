package com.welnorex.divinity.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.colossus.EnderColossusMoves;
import com.welnorex.divinity.hole.TinyHoles;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.registry.ModTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A black hole awakened at a block, either a small singularity or a great hole, ticked on the
 * server until it collapses. Awakening goes through {@link EventHooks#onExplosionStart} first,
 * so explosion protection can refuse it.
 */
public final class AwakenedBlackHole {
	public enum Kind {
		SINGULARITY,
		GREAT
	}

	/** Ticks the hole gathers before it opens. */
	public static final int GROW_SINGULARITY = 300;
	public static final int GROW_GREAT = 800;

	// ---- small hole -------------------------------------------------------------------------
	/** How far above the seat the small hole's core floats. */
	private static final double S_HEIGHT = 8.0;
	/** Ticks the small hole pulls before it collapses. */
	private static final int S_PULL = 130;
	/** Tick from which the pull strengthens and no more debris is torn up. */
	private static final int S_COLLAPSE = 120;
	/** Tick at which the small hole is finished. */
	private static final int S_END = 150;
	private static final double S_RADIUS = 48.0;
	/** Distance from the core inside which entities are slowed and take core damage. */
	private static final double S_CORE = 4.5;
	private static final float S_CORE_DAMAGE = 24.0F;
	/** Reach and damage range of the collapse blast. */
	private static final double S_BLAST_RADIUS = 32.0;
	private static final float S_BLAST_NEAR = 480.0F;
	private static final float S_BLAST_FAR = 90.0F;
	private static final float S_EXPLOSION = 8.0F;
	/** Entities taller than this are not pulled. */
	private static final double S_MAX_PULLED_HEIGHT = 8.0;
	private static final int S_MAX_DEBRIS = 48;

	// ---- great hole -------------------------------------------------------------------------
	/** Ticks the great hole pulls before it implodes. */
	private static final int G_PULL = 360;

	/**
	 * Running holes per dimension. An entry is dropped once its list empties or its level is gone.
	 */
	private static final Map<ResourceKey<Level>, List<AwakenedBlackHole>> RUNNING = new HashMap<>();

	private final ServerLevel level;
	private final Kind kind;

	/** Centre of the block the hole was awakened at. */
	private final Vec3 seat;
	/** Where the hole itself sits, above the seat. */
	private final Vec3 core;
	private final int grow;
	/** Null when nobody awakened it. */
	@Nullable
	private final UUID owner;
	private final RandomSource random;
	/** Explosion used only to ask protection handlers whether a block may be torn out. */
	private final Explosion standIn;
	/** Small hole: falling blocks circling the core, removed at the collapse. */
	private final List<FallingBlockEntity> debris = new ArrayList<>();
	private int age;
	private boolean done;

	private AwakenedBlackHole(ServerLevel level, BlockPos above, Kind kind, @Nullable ServerPlayer owner) {
		this.level = level;
		this.kind = kind;
		this.seat = SableCompat.toWorld(level, Vec3.atCenterOf(above));
		this.core = seat.add(0, kind == Kind.SINGULARITY ? S_HEIGHT : 40.0, 0);
		this.owner = owner == null ? null : owner.getUUID();
		this.random = level.random;
		this.grow = kind == Kind.SINGULARITY ? GROW_SINGULARITY : GROW_GREAT;
		float streamSize = kind == Kind.SINGULARITY ? (float) S_HEIGHT : 40f;
		// Power matches the core's height above the seat, 8 or 40.
		this.standIn = new Explosion(level, owner, core.x, core.y, core.z, streamSize, false,
				Explosion.BlockInteraction.DESTROY);
	}

	/** Subscribe the awakened holes to {@link ServerTickEvent.Post} and {@link ServerStoppedEvent}. */
	public static void register() {
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tickAll(event.getServer()));
		// RUNNING is static, so clearing it keeps holes from carrying over into a later server in
		// the same process.
		NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> RUNNING.clear());
	}

	/** {@code false} when the level refuses this explosion, so the ritual is refused too. */
	public static boolean canAwaken(ServerLevel level, BlockPos above, Kind kind, @Nullable Entity cause) {
		Vec3 seat = SableCompat.toWorld(level, Vec3.atCenterOf(above));
		float streamSize = kind == Kind.SINGULARITY ? (float) S_HEIGHT : 40f;
		Explosion probe = new Explosion(level, cause,
				seat.x, seat.y, seat.z, streamSize, false, Explosion.BlockInteraction.DESTROY);
		return !EventHooks.onExplosionStart(level, probe);
	}

	public static void awaken(ServerLevel level, BlockPos above, Kind kind, @Nullable ServerPlayer owner) {
		AwakenedBlackHole hole = new AwakenedBlackHole(level, above, kind, owner);
		hole.begin();
		// Only a great hole with an owner earns the advancement.
		if (owner != null && kind == Kind.GREAT) DivinityAdvancements.award(owner, "singularity");
		RUNNING.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(hole);
	}

	private static void tickAll(MinecraftServer server) {
		if (RUNNING.isEmpty()) return;
		Iterator<Map.Entry<ResourceKey<Level>, List<AwakenedBlackHole>>> levels =
				RUNNING.entrySet().iterator();
		while (levels.hasNext()) {
			Map.Entry<ResourceKey<Level>, List<AwakenedBlackHole>> column = levels.next();
			ServerLevel level = server.getLevel(column.getKey());
			// A dimension that is no longer available drops all its holes.
			if (level == null) {
				levels.remove();
				continue;
			}
			// Ticks a copy, so the list may change while holes tick. Finished holes are removed
			// only after every hole has ticked.
			for (AwakenedBlackHole hole : new ArrayList<>(column.getValue())) hole.tick();
			column.getValue().removeIf(hole -> hole.done);
			if (column.getValue().isEmpty()) levels.remove();
		}
	}

	// ======================================================================================

	private void begin() {
		if (kind == Kind.SINGULARITY) {
			// Forms over the last 14 gathering ticks, the same tick the dragon-shoot sound plays.
			AncientEnderFx.singularityForm(level, seat, core, grow - 14, 14);
			// 480 ticks of darkness, against the 450 until the hole is done.
			AncientEnderFx.darken(level, core, grow + S_END + 30, 0.75f);
			sound(SoundEvents.WARDEN_SONIC_CHARGE, seat, 8f, 0.5f);
			sound(SoundEvents.BEACON_POWER_SELECT, seat, 8f, 0.5f);
		} else {
			AncientEnderFx.greatHoleGather(level, -1, seat, grow);
			// 1220 ticks of darkness, against the 1162 until the hole is done.
			AncientEnderFx.darken(level, seat, grow + G_PULL + 60, 0.85f);
			sound(ModSounds.ENDER_COLOSSUS_HOLE_GATHER.get(), seat, 24f, 1.0f);
		}
	}

	private void tick() {
		age++;
		// age is 1 on the first tick, so t is 0 on the tick age reaches grow. A small hole is done
		// at t 150 and a great one at t 362.
		if (age < grow) {
			// gathering: portal sparks at the seat
			if (age % 4 == 0) {
				level.sendParticles(ParticleTypes.REVERSE_PORTAL, seat.x, seat.y, seat.z, 6, 0.4, 0.4, 0.4, 0.05);
			}
			if (kind == Kind.SINGULARITY && age == grow - 14) {
				sound(SoundEvents.ENDER_DRAGON_SHOOT, seat, 8f, 0.5f);
			}
			return;
		}
		int t = age - grow;
		if (kind == Kind.SINGULARITY) tickSingularity(t);
		else tickGreat(t);
	}

	/** Small hole: pull and tear up debris, strengthen near the end, then collapse in a blast. */
	private void tickSingularity(int t) {
		if (t == 0) {
			AncientEnderFx.singularity(level, core, S_PULL, (float) S_RADIUS);
			sound(SoundEvents.ENDER_DRAGON_GROWL, core, 10f, 0.5f);
		}
		if (t < S_PULL) {
			boolean collapsing = t >= S_COLLAPSE;
			// Core damage lands every 10 ticks. From t 120 to 129 the pull is 2.6 times stronger
			// and vertical at any distance.
			pullSingularity(collapsing ? 2.6 : 1.0, t % 10 == 0);
			if (!collapsing) tearDebris();
			tickDebris();
			if (t % 30 == 0) sound(SoundEvents.PORTAL_AMBIENT, core, 8f, 0.5f);
		}
		if (t == S_COLLAPSE) {
			sound(SoundEvents.BEACON_DEACTIVATE, core, 10f, 0.5f);
		}
		// The pull ends at t 129, so the collapse comes one tick later. Nothing happens in the 20
		// ticks up to S_END.
		if (t == S_PULL) collapseSingularity();
		if (t >= S_END) done = true;
	}

	/** Great hole: pull everything within reach, then implode. */
	private void tickGreat(int t) {
		if (t == 0) {
			AncientEnderFx.greatHole(level, core, G_PULL, 170f);
			sound(ModSounds.ENDER_COLOSSUS_HOLE.get(), core, 32f, 1.0f);
		}
		// pitch rises over the pull
		if (t > 0 && t < G_PULL) {
			pullGreat(t);
			// Example pitch: 0.933 at t 60, 1.067 at t 300.
			if (t % 60 == 0) sound(ModSounds.ENDER_COLOSSUS_HOLE.get(), core, 32f,
					0.9f + 0.2f * t / G_PULL);
		}
		// Implodes one tick after the last pull. The hole is done two ticks later.
		if (t == G_PULL) implode();
		if (t >= G_PULL + 2) done = true;
	}

	// ---- shared targeting -------------------------------------------------------------------

	@Nullable
	private ServerPlayer owner() {
		// Also null while the owner is offline, so damage then has no attacker.
		return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
	}

	/** Living, non-spectating, non-creative entities that {@link TinyHoles#spared} does not spare. */
	private boolean victim(Entity entity, @Nullable ServerPlayer owner) {
		if (entity == null || !entity.isAlive() || entity.isSpectator()) return false;
		if (entity instanceof Player player && player.isCreative()) return false;
		return !TinyHoles.spared(level, entity, this.owner);
	}

	/** Damage through invulnerability frames; players take the anonymous source. */
	private static void strike(LivingEntity victim, DamageSource natural,
							   DamageSource anonymous, float amount) {
		// Cleared so that the core hits every 10 ticks and the blasts land despite invulnerability
		// frames left by earlier damage.
		victim.invulnerableTime = 0;
		victim.hurt(victim instanceof Player ? anonymous : natural, amount);
	}

	/** The small hole's pull at {@code multiplier}x strength on entities and ships; entities
	 *  inside the core are slowed and, when {@code inside} is set, damaged. */
	private void pullSingularity(double multiplier, boolean inside) {
		ServerPlayer owner = owner();
		// With an owner online, the magic is indirect and credited to them. Otherwise it is plain
		// magic.
		DamageSource spent = level.damageSources()
				.source(owner != null ? DamageTypes.INDIRECT_MAGIC : DamageTypes.MAGIC, null, owner);
		DamageSource stray = level.damageSources().source(DamageTypes.MAGIC);
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(core, core).inflate(S_RADIUS), e -> victim(e, owner))) {
			if (entity.getBbHeight() > S_MAX_PULLED_HEIGHT) continue;
			Vec3 mid = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
			Vec3 toCore = core.subtract(mid);
			double d = toCore.length();
			// Under 0.001 the direction cannot be normalised, so an entity sitting on the core is
			// left alone.
			if (d > S_RADIUS || d < 0.001) continue;
			Vec3 pull = toCore.scale(1 / d);
			// stronger the closer to the core
			double ramp = 1 - d / S_RADIUS;
			// Example at multiplier 1: 0.022 at the 48-block edge, 0.0495 at 24 blocks, 0.132 at
			// the core. Collapsing multiplies all of these by 2.6.
			double pullCap = (0.022 + 0.11 * ramp * ramp) * multiplier;
			// vertical pull only near the core or while collapsing
			Vec3 motion = entity.getDeltaMovement();
			double y = motion.y + (d < 14.0 || multiplier > 1.5 ? pull.y * pullCap * 1.2 : 0);
			Vec3 next = new Vec3(motion.x + pull.x * pullCap, y, motion.z + pull.z * pullCap);
			if (d < S_CORE) {
				// Halved every tick, which damps motion so entities hover in the core instead of
				// shooting through it.
				next = next.scale(0.5);
				entity.fallDistance = 0;
				if (inside) strike(entity, spent, stray, S_CORE_DAMAGE);
			}
			double speed = next.length();
			// Caps the speed at 1.1 blocks per tick while keeping the direction.
			if (speed > 1.1) next = next.scale(1.1 / speed);
			entity.stopRiding();
			entity.setDeltaMovement(next);
			entity.hasImpulse = true;
			entity.hurtMarked = true;
			if (next.y > 0) entity.fallDistance = 0f;
		}
		SableCompat.fieldShips(level, core, S_RADIUS,
				0.022 * multiplier, 0.11 * multiplier, 1.1, true);
	}

	/** Lifts up to two surface blocks near the core as floating falling blocks, up to
	 *  {@link #S_MAX_DEBRIS} in total. */
	private void tearDebris() {
		// The cap is checked once per call, so one call starting at 47 can reach 49. Pieces
		// removed later free room again.
		if (debris.size() >= S_MAX_DEBRIS) return;
		for (int batch = 0; batch < 2; batch++) {
			double angle = random.nextDouble() * Math.PI * 2;
			double radius = 5.0 + random.nextDouble() * 17.0;
			int bx = Mth.floor(core.x + Math.cos(angle) * radius);
			int bz = Mth.floor(core.z + Math.sin(angle) * radius);
			// core.y - S_HEIGHT is the seat's height, so the surface is sought around the awakened
			// block's level, 5 to 22 blocks from the core horizontally.
			BlockPos top = surfaceBlock(bx, bz, Mth.floor(core.y - S_HEIGHT));
			if (top == null || !level.getBlockState(top.above()).isAir()) continue;
			BlockState state = level.getBlockState(top);
			if (!tearable(top, state)) continue;
			FallingBlockEntity piece = FallingBlockEntity.fall(level, top, state);
			// The piece never becomes an item. With gravity off, only tickDebris moves it from
			// here on.
			piece.dropItem = false;
			piece.setNoGravity(true);
			piece.setDeltaMovement(0, 0.45, 0);
			piece.hasImpulse = true;
			piece.hurtMarked = true;
			debris.add(piece);
		}
	}

	/** Spirals the debris in towards the core and swallows pieces that reach it. */
	private void tickDebris() {
		Iterator<FallingBlockEntity> pieces = debris.iterator();
		while (pieces.hasNext()) {
			FallingBlockEntity piece = pieces.next();
			if (piece.isRemoved()) {
				pieces.remove();
				continue;
			}
			Vec3 toward = core.subtract(piece.position());
			double d = toward.length();
			if (d < 2.2) {
				level.sendParticles(ParticleTypes.REVERSE_PORTAL,
						piece.getX(), piece.getY() + 0.5, piece.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
				piece.discard();
				pieces.remove();
				continue;
			}
			Vec3 inward = toward.scale(1 / d);
			// tangential dominates far out (the spiral), radial dominates near in (the fall)
			Vec3 spin = new Vec3(-inward.z, 0, inward.x);
			// Radial speed runs from 0.25 at 30 blocks or more to 1.15 at the core, so the 1.4 cap
			// is never reached. Tangential speed is 0.35 from 8 blocks out and shrinks to 0 at the
			// core.
			double radialSpeed = Math.min(1.4, 0.25 + (1.0 - Math.min(1.0, d / 30.0)) * 0.9);
			double tangential = 0.35 * Math.min(1.0, d / 8.0);
			Vec3 next = inward.scale(radialSpeed).add(spin.scale(tangential));
			// keep the falling block from expiring
			piece.time = 1;
			piece.setDeltaMovement(next);
			piece.hasImpulse = true;
			piece.hurtMarked = true;
		}
	}

	/** The small hole's end: debris vanishes, nearby entities are damaged and flung, ships are
	 *  pushed out and a TNT-style explosion goes off at the core. */
	private void collapseSingularity() {
		for (FallingBlockEntity piece : debris) {
			if (piece.isRemoved()) continue;
			level.sendParticles(ParticleTypes.REVERSE_PORTAL,
					piece.getX(), piece.getY() + 0.5, piece.getZ(), 6, 0.3, 0.3, 0.3, 0.1);
			piece.discard();
		}
		debris.clear();
		AncientEnderFx.collapse(level, core, 2f);
		SableCompat.burstShips(level, core, S_BLAST_RADIUS, 2.6, 0.6);
		ServerPlayer owner = owner();
		DamageSource burst = level.damageSources().source(owner != null
				? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, null, owner);
		DamageSource unowned = level.damageSources().source(DamageTypes.EXPLOSION);
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(core, core).inflate(S_BLAST_RADIUS), e -> victim(e, owner))) {
			// Example damage: 480 at the core, 285 at 16 blocks, 90 at the 32-block edge. The
			// search box is a cube, so its corners beyond 32 blocks are skipped below.
			double d = entity.position().add(0, entity.getBbHeight() * 0.5, 0).distanceTo(core);
			if (d > S_BLAST_RADIUS) continue;
			// damage falls off linearly from the core to the edge of the blast
			strike(entity, burst, unowned,
					Mth.lerp((float) (d / S_BLAST_RADIUS), S_BLAST_NEAR, S_BLAST_FAR));
			AncientGiantMotion.launch(entity, core, 2.6, 1.2);
		}
		// The explosion runs only when every chunk within 16 blocks of the core is loaded.
		// Otherwise no blocks break, but the damage and launch above still happen.
		int radius = Mth.ceil(16.0f);
		if (level.hasChunksAt(Mth.floor(core.x) - radius, Mth.floor(core.z) - radius,
				Mth.floor(core.x) + radius, Mth.floor(core.z) + radius)) {
			// the explosion only breaks blocks; damage was dealt above, and knockback is limited
			// to items, experience and victims
			level.explode(null, burst,
					new ExplosionDamageCalculator() {
						@Override
						public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
							return false;
						}

						@Override
						public float getKnockbackMultiplier(Entity entity) {
							// Creative players, spectators and spared entities get no knockback.
							return entity instanceof ItemEntity || entity instanceof ExperienceOrb
									|| victim(entity, owner) ? 1f : 0f;
						}
					}, core.x, core.y, core.z, S_EXPLOSION, false, Level.ExplosionInteraction.TNT);
		}
		sound(SoundEvents.GENERIC_EXPLODE.value(), core, 12f, 0.4f);
	}

	// ---- great hole -------------------------------------------------------------------------

	/** Falling blocks and living victims, except the Colossus, its parts, the Behemoth and its
	 *  weak points, and the Ender Dragon. */
	private boolean drawnByGreat(Entity entity, @Nullable ServerPlayer owner) {
		if (entity instanceof FallingBlockEntity) return true;
		if (entity instanceof LivingEntity && victim(entity, owner)) {
			return !(entity instanceof ColossusEntity) && !(entity instanceof ColossusPart)
					&& !(entity instanceof BehemothEntity)
					&& !(entity instanceof BehemothWeakPointEntity)
					&& !(entity instanceof EnderDragon);
		}
		return false;
	}

	/** The great hole's pull on ships and entities, killing living things near the core, while
	 *  throwing ground blocks up towards it. */
	private void pullGreat(int t) {
		ServerPlayer owner = owner();

		// strength grows over the first 80 ticks and doubles for the last 40
		float gather = Mth.clamp(t / 80.0f, 0.2f, 1.0f);
		boolean retract = t >= G_PULL - 40;
		double k = gather * (retract ? 2.0 : 1.0);
		SableCompat.fieldShips(level, core, 170, 0.02 * k, 0.12 * k, 1.6f, true);
		DamageSource special = ColossusSpecialDamage.awakenedBlackHole(level, owner);
		DamageSource ordinary = ColossusSpecialDamage.awakenedBlackHole(level, null);
		for (Entity entity : level.getEntities((Entity) null, new AABB(core, core).inflate(170),
				e -> drawnByGreat(e, owner))) {
			Vec3 mid = entity.getBoundingBox().getCenter();
			Vec3 toCore = core.subtract(mid);
			double d = toCore.length();
			if (d > 170 || d < 0.001) continue;
			Vec3 pull = toCore.scale(1 / d);
			double surge = EnderColossusMoves.holePull(d, gather, retract);

			// grounded living entities far from the core are only pulled sideways
			Vec3 motion = entity.getDeltaMovement();
			// Grounded living entities beyond 36 blocks stay on the ground, a reach that grows to
			// 64 blocks during the retract. Falling blocks and airborne entities are always
			// lifted.
			boolean lifted = d < 36.0
					|| retract && d < 16.0 * 4
					|| !(entity instanceof LivingEntity) || !entity.onGround();
			double y = motion.y + (lifted ? pull.y * surge * 1.2 : 0);
			Vec3 next = new Vec3(motion.x + pull.x * surge, y, motion.z + pull.z * surge);
			if (d < 14.0) next = next.scale(0.6);
			double speed = next.length();

			if (speed > 1.6f) next = next.scale(1.6f / speed);
			entity.setDeltaMovement(next);
			entity.hasImpulse = true;
			// Only players get hurtMarked here, which makes the server send them their new
			// velocity.
			if (entity instanceof Player) entity.hurtMarked = true;
			if (lifted) entity.fallDistance = 0;

			// falling blocks that reach the core are swallowed
			if (entity instanceof FallingBlockEntity rock && d < 8.4) {
				rock.discard();
				continue;
			}
			if (entity instanceof LivingEntity living
					&& d <= 14.0 && t % 10 == 0) {
				// Every 10 ticks within 14 blocks, 2500 damage through invulnerability frames,
				// anonymous for players.
				strike(living, special, ordinary, 2500.0F);
			}
		}
		// every third tick, try to throw up to three ground blocks towards the core
		if (t % 3 == 0) {
			for (int i = 0; i < 3; i++) {
				double angle = random.nextDouble() * Math.PI * 2;
				// Rays land 8 to 84.5 blocks out horizontally. Columns that are not loaded or have
				// no ground are skipped.
				double rayDistance = 8.0 + random.nextDouble() * 170.0 * 0.45;
				double x = core.x + Math.cos(angle) * rayDistance;
				double z = core.z + Math.sin(angle) * rayDistance;
				if (!level.isLoaded(BlockPos.containing(x, core.y, z))) continue;
				double feetY = ColossusEntity.groundBelow(level, x, core.y, z, 120);
				if (Double.isNaN(feetY)) continue;
				BlockPos launch = BlockPos.containing(x, feetY - 0.5, z);
				if (throwUp(launch)) {
					// Aims every falling block within the launch block's box grown by 0.6, the one
					// just raised included, at the core at 0.6 with 0.6 added upward.
					for (FallingBlockEntity raised : level.getEntitiesOfClass(FallingBlockEntity.class,
							new AABB(launch).inflate(0.6))) {
						raised.setDeltaMovement(core.subtract(raised.position()).normalize().scale(0.6).add(0.0, 0.60, 0.0));
					}
				}
			}
		}
	}

	private boolean throwUp(BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Only full-collision blocks with air above are thrown, so covered blocks stay put.
		if (state.isCollisionShapeFullBlock(level, pos) && level.getBlockState(pos.above()).isAir()
				&& tearable(pos, state)) {
			FallingBlockEntity wall = FallingBlockEntity.fall(level, pos, state);
			wall.dropItem = false;
			wall.setDeltaMovement(0, 0.55 + random.nextDouble() * 0.3, 0);
			wall.hurtMarked = true;
			return true;
		}
		return false;
	}

	/** The great hole's end: pushes ships out and starts the cataclysm blasts at the core and on
	 *  the ground below it. Does nothing unless the chunks of the core and seat are loaded. */
	private void implode() {
		// If either chunk is unloaded, the great hole ends without any implosion.
		if (!level.hasChunkAt(BlockPos.containing(core)) || !level.hasChunkAt(BlockPos.containing(seat)))
			return;
		ServerPlayer owner = owner();
		// Searches up to 200 blocks below the core and gives NaN when it finds no ground.
		double groundY = ColossusEntity.groundBelow(level, core.x, core.y, core.z, 200.0);
		// without ground below the core, fall back to just under the seat
		Vec3 feet = new Vec3(core.x, Double.isNaN(groundY) ? seat.y - 0.5 : groundY, core.z);
		AncientEnderFx.greatHoleImplode(level, core, 45.0f, 110.0f);
		SableCompat.burstShips(level, core, 110.0, 2.6, 0.4);
		sound(ModSounds.ENDER_COLOSSUS_HOLE_IMPLODE.get(), core, 40f, 1.0f);
		// players are hit by the anonymous blast, everything else by the owned one
		DamageSource special = ColossusSpecialDamage.awakenedBlackHole(level, owner);
		DamageSource ordinary = ColossusSpecialDamage.awakenedBlackHole(level, null);
		GreatCataclysm.Settings blow = new GreatCataclysm.Settings(
				0.0, 0.0, 0.0, 5.0,
				18000.0F, 45.0, 110.0, 154.0,
				3.0, 1.2);
		// Each filter names the entities that blast leaves out. The owned blast skips players and
		// the anonymous one skips everyone but players, so no victim is hit by both. Spared
		// entities, items and experience orbs are hit by neither.
		GreatCataclysm.startAsTnt(level, owner, core.subtract(0, 4, 0), blow, special,
				entity -> entity instanceof Player || entity instanceof ItemEntity
						|| entity instanceof ExperienceOrb || !victim(entity, owner), true);
		GreatCataclysm.startAsTnt(level, null, core.subtract(0, 4, 0), blow,
				ordinary, entity -> !(entity instanceof Player) || !victim(entity, owner), true);
		// The ground blast carries no damage and its filter matches every entity, so it only
		// breaks blocks.
		GreatCataclysm.startAsTnt(level, owner, feet,
				new GreatCataclysm.Settings(40.0, 18.0,
						30.0, 5.0, 0f, 0.0, 0.0, 0.0, 0.0, 0.0),
				special, entity -> true, true);
	}

	// ---- shared ----------------------------------------------------------------------------

	private boolean tearable(BlockPos pos, BlockState state) {
		// solid, fluid-free, no block entity, not tagged unbreakable, hardness below 50
		if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()
				|| state.is(ModTags.Blocks.ANCIENT_GIANT_UNBREAKABLE)
				|| state.getCollisionShape(level, pos).isEmpty()) return false;
		float hardness = state.getDestroySpeed(level, pos);
		// Negative hardness marks unbreakable blocks. 50 and above is refused as well.
		if (hardness < 0.0f || hardness >= 50.0f) return false;
		// ask explosion handlers whether this position may be blown; protection removes it
		List<BlockPos> blown = standIn.getToBlow();
		blown.clear();
		blown.add(pos);
		NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, standIn, new ArrayList<>()));
		boolean clear = blown.contains(pos);
		blown.clear();
		return clear;
	}

	/** The topmost non-air block with air above it, searched from 3 above to 5 below
	 *  {@code seatFeetY}; null if none or a position is not loaded. */
	@Nullable
	private BlockPos surfaceBlock(int x, int z, int seatFeetY) {
		for (int y = seatFeetY + 3; y >= seatFeetY - 5; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			if (!level.isLoaded(pos)) return null;
			if (!level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir())
				return pos;
		}
		return null;
	}

	private void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
		level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
	}
}
