package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.BehemothPresence.Now;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.build.StructureMob;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * How the world reacts to a present Behemoth: iron golems and animals watch it, hostile mobs stop and listen
 * while it cries and are drawn toward it, animals flee, villagers hide and bells near players ring.
 * Every range is only applied on the same abyss layer as the Behemoth ({@link AbyssDimensions#sameLayer}).
 */
public final class BehemothCalling {

	/**
	 * Compared against Now.flat values, in the same unit. HEARD / 2 is the closer range for
	 * monsters listening, villagers hiding, mobs being drawn and horses throwing riders.
	 */
	private static final double HEARD = 20000.0;
	/**
	 * Mobs closer than this, in Now.flat units, are no longer drawn toward the Behemoth.
	 */
	private static final double NEAR = 260.0;
	/** ticks after a cry during which animals bolt at full speed. */
	private static final int BOLT = 200;
	/**
	 * Ticks of speed and strength given to a monster that listened to a whole cry.
	 */
	private static final int ROUSED = 600;
	/**
	 * Bell radius in blocks around a player. It is compared squared against distToCenterSqr.
	 */
	private static final int BELLS = 64;

	private static boolean registered;

	private BehemothCalling() {
	}

	public static void register() {
		// Keeps a second call from adding every listener twice, which would double each reaction.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(BehemothCalling::onJoin);
		NeoForge.EVENT_BUS.addListener(BehemothCalling::onServerTick);
		NeoForge.EVENT_BUS.addListener(BehemothCalling::onLevelUnload);
		NeoForge.EVENT_BUS.addListener(BehemothCalling::onServerStopping);
	}

	private static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
		// This runs on every join, including reloads and dimension changes, so add() skips goal
		// classes the mob already has. Listen at priority 0 takes MOVE and LOOK ahead of the mob's
		// other goals.
		if (mob instanceof IronGolem) {
			// Golems listen across the full HEARD range and are never roused.
			add(mob, 0, new Listen(mob, false));
			add(mob, 7, new Watch(mob));
		} else if (mob instanceof Enemy && answers(mob)) {
			add(mob, 0, new Listen(mob, true));
			if (mob instanceof PathfinderMob walker)
				add(mob, 5, new Toward(walker));
		} else if (mob instanceof Animal animal) {
			add(mob, 1, new Flee(animal));
			add(mob, 7, new Watch(mob));
		}
	}

	/**
	 * Whether a hostile mob answers the call: the Behemoth, wardens, bosses and structure mobs never do;
	 * of this mod's own mobs only the Ancient Giants do.
	 */
	private static boolean answers(Mob mob) {
		EntityType<?> type = mob.getType();
		if (mob instanceof BehemothEntity || mob instanceof Warden) return false;
		if (type == EntityType.ENDER_DRAGON || type == EntityType.WITHER || type == EntityType.ELDER_GUARDIAN) return false;
		if (mob instanceof StructureMob) return false;
		ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
		// A mob from any other namespace answers. A divinity mob answers only if it is a giant.
		return !"divinity".equals(key.getNamespace()) || giant(mob);
	}

	private static boolean giant(Entity entity) {
		EntityType<?> type = entity.getType();
		return type == ModEntities.ANCIENT_GIANT_ZOMBIE.get()
				|| type == ModEntities.ANCIENT_GIANT_SKELETON.get()
				|| type == ModEntities.ANCIENT_GIANT_CREEPER.get()
				|| type == ModEntities.ANCIENT_GIANT_SPIDER.get()
				|| type == ModEntities.ANCIENT_GIANT_ENDERMAN.get();
	}

	/** Adds the goal unless the mob already has one of the same class. */
	private static void add(Mob mob, int priority, Goal goal) {
		for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals())
			if (wrapped.getGoal().getClass() == goal.getClass()) return;
		mob.goalSelector.addGoal(priority, goal);
	}

	private static Now near(Mob mob, double range) {
		Now now = BehemothPresence.of(mob.level());
		// Null when there is no presence, the mob is farther than range, or it is on another
		// layer.
		if (now == null || now.flat(mob.getX(), mob.getZ()) > range) return null;
		return AbyssDimensions.sameLayer(mob.level(), mob.getY(), now.y()) ? now : null;
	}

	/**
	 * Reaction to a cry: wolves howl, cats hiss, horses rear and may throw their riders, villagers hide,
	 * and bells near players who heard it ring.
	 */
	static void cried(ServerLevel level, Now now) {
		RandomSource random = level.random;
		long time = level.getGameTime();

		// Built before any reaction runs, so riders are ejected and villager memories change
		// outside the iteration over the level's entities.
		List<Entity> heard = new ArrayList<>();
		for (Entity entity : level.getAllEntities())
			if (entity != null && !entity.isRemoved() && now.flat(entity.getX(), entity.getZ()) <= HEARD && AbyssDimensions.sameLayer(level, entity.getY(), now.y()))
				heard.add(entity);

		for (Entity entity : heard) {
			double d = now.flat(entity.getX(), entity.getZ());
			if (entity instanceof Wolf wolf)
				level.playSound(null, wolf, SoundEvents.WOLF_HOWL, SoundSource.NEUTRAL, 1.6F, 0.85F + random.nextFloat() * 0.2F);
			else if (entity instanceof Cat cat)
				level.playSound(null, cat, SoundEvents.CAT_HISS, SoundSource.NEUTRAL, 1.0F, 0.9F + random.nextFloat() * 0.2F);
			else if (entity instanceof AbstractHorse horse) {
				// Below, the throw chance falls from 0.75 at d = 0 to 0.25 at d = HEARD / 2, for
				// example 0.5 at HEARD / 4. Beyond HEARD / 2 riders stay on.
				horse.makeMad();
				// the closer the horse, the likelier it throws its rider
				if (d < HEARD / 2 && horse.isVehicle() && random.nextDouble() < 0.25 + 0.5 * (1 - d / (HEARD / 2)))
					horse.ejectPassengers();
			} else if (entity instanceof Villager villager)
				hide(villager, time);
		}

		// ring the meeting-point bells within BELLS blocks of every player who heard the cry, each bell once
		Set<BlockPos> rung = new HashSet<>();
		PoiManager pois = level.getPoiManager();
		for (ServerPlayer player : level.players()) {
			if (now.flat(player.getX(), player.getZ()) > HEARD || !AbyssDimensions.sameLayer(level, player.getY(), now.y())) continue;
			// Four chunks each way reach at least 64 blocks past the player's own chunk, which
			// covers BELLS. A larger BELLS needs more chunks.
			int chunks = 4;
			ChunkPos at = player.chunkPosition();
			for (int cx = at.x - chunks; cx <= at.x + chunks; cx++) {
				for (int cz = at.z - chunks; cz <= at.z + chunks; cz++) {
					// Unloaded chunks are skipped rather than loaded.
					if (!level.hasChunk(cx, cz)) continue;
					pois.getInChunk(poi -> poi.is(PoiTypes.MEETING), new ChunkPos(cx, cz), PoiManager.Occupancy.ANY)
							.forEach(record -> {
								BlockPos pos = record.getPos();
								if (pos.distToCenterSqr(player.position()) > BELLS * BELLS)
									return;
								// rung is shared across players, so a bell near two listeners
								// rings only once. An immutable copy is kept as the set key.
								if (!AbyssDimensions.sameLayer(level, pos.getY(), now.y()) || !rung.add(pos.immutable()))
									return;
								if (level.getBlockState(pos).getBlock() instanceof BellBlock bell)
									bell.attemptToRing(level, pos, null);
							});
				}
			}
		}
	}

	/** Makes the villager act as if it just heard a bell, so it goes into hiding. */
	private static void hide(Villager villager, long time) {
		// Villager brains treat a recent HEARD_BELL_TIME as a rung bell and go into hiding.
		villager.getBrain().setMemory(MemoryModuleType.HEARD_BELL_TIME, time);
	}

	/** Every 200 ticks, keeps villagers near a present Behemoth hiding. */
	private static void onServerTick(ServerTickEvent.Post event) {
		// Runs on ticks 11, 211, 411 and so on. It uses HEARD / 2, a narrower range than the cry
		// itself.
		if (event.getServer().getTickCount() % 200 != 11) return;
		for (ServerLevel level : event.getServer().getAllLevels()) {
			Now now = BehemothPresence.of(level);
			if (now == null) continue;
			long time = level.getGameTime();
			List<Villager> hiding = new ArrayList<>();
			for (Entity entity : level.getAllEntities())
				if (entity instanceof Villager villager && now.flat(villager.getX(), villager.getZ()) < HEARD / 2 && AbyssDimensions.sameLayer(level, villager.getY(), now.y()))
					hiding.add(villager);
			for (Villager villager : hiding)
				hide(villager, time);
		}
	}

	private static void onLevelUnload(LevelEvent.Unload event) {
		// Drops the presence for that dimension so it is not reused after the level unloads.
		if (event.getLevel() instanceof ServerLevel level)
			BehemothPresence.forget(level.dimension());
	}

	private static void onServerStopping(ServerStoppingEvent event) {
		BehemothPresence.forgetAll();
	}

	/** Draws hostile mobs without a target toward the Behemoth until they are close to it. */
	static final class Toward extends Goal {

		private final PathfinderMob mob;
		private int wait;
		private Vec3 toward;

		Toward(PathfinderMob mob) {
			this.mob = mob;
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			// The first call gets through. After that, a mob that passes the checks below is
			// rechecked only every 40 to 79 calls.
			if (--wait > 0) return false;
			if (mob.getTarget() != null || mob.isLeashed() || mob.isPassenger() || mob.isNoAi()) return false;
			wait = 40 + mob.getRandom().nextInt(40);
			Now now = near(mob, HEARD / 2);
			// The walk target keeps the mob's own Y, so only the horizontal direction to the
			// Behemoth matters.
			if (now == null || now.flat(mob.getX(), mob.getZ()) < NEAR) return false;
			// only walk to positions in loaded chunks
			toward = DefaultRandomPos.getPosTowards(mob, 16, 7, new Vec3(now.x(), mob.getY(), now.z()), Math.PI / 3);
			return toward != null && mob.level().hasChunkAt(BlockPos.containing(toward));
		}

		@Override
		public void start() {
			mob.getNavigation().moveTo(toward.x, toward.y, toward.z, 0.9);
		}

		@Override
		public boolean canContinueToUse() {
			// Gaining a target ends the walk.
			return !mob.getNavigation().isDone() && mob.getTarget() == null;
		}

		@Override
		public void stop() {
			mob.getNavigation().stop();
		}
	}

	/** Holds the mob still, looking at the Behemoth's head, while it cries; monsters are roused afterwards. */
	static final class Listen extends Goal {

		private final Mob mob;
		private final boolean monster;
		private long listening = Long.MIN_VALUE, woken = Long.MIN_VALUE;
		private int hurt;
		private int answerAt = -1;
		private boolean broken;

		Listen(Mob mob, boolean monster) {
			this.mob = mob;
			this.monster = monster;
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			Now now = BehemothPresence.of(mob.level());
			// woken holds the voiceAt of a cry the mob broke off, so the mob listens again only
			// when a new cry starts.
			if (now == null || !now.crying(mob.level().getGameTime()) || now.voiceAt() == woken) return false;
			if (mob.isPassenger() || mob.isNoAi()) return false;
			// Monsters listen only within HEARD / 2, golems across the whole HEARD range.
			return near(mob, monster ? HEARD / 2 : HEARD) != null;
		}

		@Override
		public void start() {
			Now now = BehemothPresence.of(mob.level());
			// Remembers which cry this is, so a new cry ends this listening.
			listening = now == null ? Long.MIN_VALUE : now.voiceAt();
			// Baseline for spotting fresh damage in canContinueToUse.
			hurt = mob.getLastHurtByMobTimestamp();
			broken = false;
			mob.getNavigation().stop();
			// giants answer the cry with their own sound after a short delay
			answerAt = giant(mob) ? mob.tickCount + 20 + mob.getRandom().nextInt(60) : -1;
		}

		@Override
		public boolean canContinueToUse() {
			if (mob.getLastHurtByMob() != null && mob.getLastHurtByMobTimestamp() != hurt) {
				// being hurt breaks off listening for the rest of this cry
				woken = listening;
				broken = true;
				return false;
			}
			Now now = BehemothPresence.of(mob.level());
			// Ends when the cry stops or a new one replaces it. stop() then rouses monsters that
			// were not broken off.
			return now != null && now.voiceAt() == listening && now.crying(mob.level().getGameTime());
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			Now now = BehemothPresence.of(mob.level());
			if (now != null)
				mob.getLookControl().setLookAt(now.headX(), now.headY(), now.headZ(), 10, 90);
			mob.getNavigation().stop();
			// Brain memories are cleared as well, for mobs whose walking and attacks come from
			// their brain rather than from goals.
			mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
			mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
			if (answerAt >= 0 && mob.tickCount >= answerAt) {
				// -1 means no answer is pending, so the sound plays at most once per listening.
				answerAt = -1;
				mob.playAmbientSound();
			}
		}

		@Override
		public void stop() {
			// monsters that listened to the end are roused
			if (monster && !broken && mob.isAlive()) {
				// Amplifier 1 gives Speed II and amplifier 0 gives Strength I. Both are ambient,
				// with no particles or icon.
				mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ROUSED, 1, true, false, false));
				mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, ROUSED, 0, true, false, false));
			}
			listening = Long.MIN_VALUE;
		}
	}

	/** Untamed animals flee from the Behemoth; right after a cry they bolt. */
	static final class Flee extends Goal {

		private final Animal animal;
		private int wait;
		private double speed;
		private Vec3 away;

		Flee(Animal animal) {
			this.animal = animal;
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			if (--wait > 0 || animal.isLeashed() || animal.isPassenger() || animal.isVehicle() || animal.isNoAi()) return false;
			// Pets with an owner stay put.
			if (animal instanceof OwnableEntity pet && pet.getOwnerUUID() != null) return false;
			wait = 10 + animal.getRandom().nextInt(20);
			Now now = near(animal, HEARD);
			if (now == null) return false;
			double d = now.flat(animal.getX(), animal.getZ());
			long time = animal.level().getGameTime();
			// Long.MIN_VALUE marks that no cry has happened. A bolt lasts BOLT ticks from the
			// start of the cry.
			boolean bolting = now.voiceAt() != Long.MIN_VALUE && time >= now.voiceAt() && time < now.voiceAt() + BOLT;
			// Outside a bolt, animals flee only within HEARD / 2 and on about one check in four.
			// During a bolt, animals across the whole HEARD range run.
			if (!bolting && !(d < HEARD / 2 && animal.getRandom().nextInt(4) == 0)) return false;
			away = DefaultRandomPos.getPosAway(animal, 16, 7, new Vec3(now.x(), animal.getY(), now.z()));
			speed = bolting ? 1.5 : 1.2;
			return away != null;
		}

		@Override
		public void start() {
			animal.getNavigation().moveTo(away.x, away.y, away.z, speed);
		}

		@Override
		public boolean canContinueToUse() {
			return !animal.getNavigation().isDone();
		}

		@Override
		public void stop() {
			animal.getNavigation().stop();
		}
	}

	/** Now and then the mob looks up at the Behemoth's head for a few seconds. */
	static final class Watch extends Goal {

		private final Mob mob;
		private int left;

		Watch(Mob mob) {
			this.mob = mob;
			setFlags(EnumSet.of(Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			// A watch starts on about one call in 400, and never while the mob has a target.
			if (mob.getTarget() != null || mob.getRandom().nextInt(400) != 0 || mob.isNoAi()) return false;
			return near(mob, HEARD) != null;
		}

		@Override
		public void start() {
			// A watch lasts 60 to 119 ticks.
			left = 60 + mob.getRandom().nextInt(60);
			if (mob instanceof Animal)
				mob.playAmbientSound();
		}

		@Override
		public boolean canContinueToUse() {
			return left > 0 && mob.getTarget() == null;
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			left--;
			Now now = BehemothPresence.of(mob.level());
			// look height is clamped relative to the mob's own eyes
			if (now != null)
				mob.getLookControl().setLookAt(now.headX(), Mth.clamp(now.headY(), mob.getEyeY() - 40, mob.getEyeY() + 400), now.headZ(), 10, 40);
		}
	}
}
