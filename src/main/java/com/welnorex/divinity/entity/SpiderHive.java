package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.SpiderColossusMoves;
import com.welnorex.divinity.registry.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The spiders a colossus hatches, and how they stay with it.
 * <p>
 * Ownership is stored as a tag plus persistent data rather than a field, so that
 * the relationship survives saving and chunk unloads. A worker follows its colossus
 * back when it strays past {@link #FOLLOW}, and drops targets that wander further
 * than {@link #LEASH} from it.
 */
public final class SpiderHive {
	/** Marks a spider as a colossus's own. */
	public static final String WORKER_TAG = "divinity_spider_worker";
	private static final String DATA = "DivinitySpiderHive";

	/** Further than this from the colossus, an idle worker walks back to it. */
	public static final double FOLLOW = 40D;
	/** A target further than this from the colossus is dropped. */
	public static final double LEASH = 120D;
	/** Ticks the colossus can be missing (while its last known chunk is loaded) before the workers let go. */
	private static final int ORPHAN = 20 * 60;
	/** The minimum follow range kept on a worker, and left on it when released. */
	private static final double SIGHT = 96D;

	private static final double FOLLOW_SPEED = 1.1D;

	private SpiderHive() {}

	public static boolean worker(Entity entity) {
		// A spider counts as a worker only with both the class and the tag. The tag alone on
		// another mob does not count.
		return entity instanceof AncientGiantSpiderEntity && entity.getTags().contains(WORKER_TAG);
	}

	private static CompoundTag data(Entity minion) {
		CompoundTag tag = minion.getPersistentData();
		// Even a read creates an empty hive compound on a spider that had none.
		if (!tag.contains(DATA)) tag.put(DATA, new CompoundTag());
		return tag.getCompound(DATA);
	}

	public static boolean ownedBy(Entity minion, SpiderColossusEntity owner) {
		if (!worker(minion)) return false;
		CompoundTag hive = data(minion);
		return hive.hasUUID("Owner") && hive.getUUID("Owner").equals(owner.getUUID());
	}

	/** Hands a hatching to a colossus. */
	public static void make(AncientGiantSpiderEntity spider, SpiderColossusEntity owner) {
		spider.addTag(WORKER_TAG);
		spider.markWorker();
		CompoundTag hive = data(spider);
		hive.putUUID("Owner", owner.getUUID());
		// The owner's block position is recorded so gone() can later check whether that chunk is
		// loaded.
		hive.putInt("OwnerX", owner.getBlockX());
		hive.putInt("OwnerZ", owner.getBlockZ());
	}

	/** Cuts the lead. The spider stops being a minion in every sense, forever. */
	private static void release(AncientGiantSpiderEntity spider) {
		spider.removeTag(WORKER_TAG);
		// Removing the whole compound also clears the Orphan count and the LastX/LastZ record.
		spider.getPersistentData().remove(DATA);
		sight(spider);
	}

	/** Raises the spider's follow range to at least {@link #SIGHT}. */
	private static void sight(AncientGiantSpiderEntity spider) {
		net.minecraft.world.entity.ai.attributes.AttributeInstance range = spider.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
		if (range != null && range.getBaseValue() < SIGHT) range.setBaseValue(SIGHT);
	}

	/** The colossus's living workers within range of it. */
	public static List<AncientGiantSpiderEntity> minions(ServerLevel level, SpiderColossusEntity owner) {
		// Only workers inside this box are counted, so those that have strayed further do not
		// count against the cap.
		return level.getEntitiesOfClass(AncientGiantSpiderEntity.class, owner.getBoundingBox().inflate(160D, 96D, 160D),
				minion -> minion.isAlive() && ownedBy(minion, owner));
	}

	/** Its unhatched egg sacs within range of it. */
	public static List<SpiderEggSacEntity> sacs(ServerLevel level, SpiderColossusEntity owner) {
		return level.getEntitiesOfClass(SpiderEggSacEntity.class, owner.getBoundingBox().inflate(80D, 48D, 80D),
				sac -> sac.isAlive() && owner.getUUID().equals(sac.owner()));
	}

	/**
	 * How many spiders the colossus may still call out, counting the ones that are
	 * living and the eggs that are unbroken; each sac counts as two.
	 */
	public static int free(ServerLevel level, SpiderColossusEntity owner) {
		// The cap is 6 spiders, with each sac counting as 2. For example, 3 workers and 1 sac
		// leave 1. The result can go negative.
		return SpiderColossusMoves.MINIONS - minions(level, owner).size() - SpiderColossusMoves.SAC_MOST * sacs(level, owner).size();
	}

	/** Opens a sac: out come up to two spiders, within the cap, taking up the colossus's target. */
	public static int hatch(ServerLevel level, SpiderEggSacEntity sac) {
		java.util.UUID id = sac.owner();
		SpiderColossusEntity owner = id != null && level.getEntity(id) instanceof SpiderColossusEntity s && s.isAlive() ? s : null;
		if (owner == null) return 0;

		int want = SpiderColossusMoves.SAC_LEAST + sac.getRandom().nextInt(SpiderColossusMoves.SAC_MOST - SpiderColossusMoves.SAC_LEAST + 1);
		// The cap here counts only living workers, not sacs. With 5 workers and a roll of 2, one
		// spider comes out. A cap already full gives zero or negative room, so the loop does not
		// run.
		int room = Math.min(want, SpiderColossusMoves.MINIONS - minions(level, owner).size());

		int out = 0;
		for (int i = 0; i < room; i++) {
			AncientGiantSpiderEntity spider = ModEntities.ANCIENT_GIANT_SPIDER.get().create(level);
			if (spider == null) continue;
			// Spiders sit in evenly spaced slots around the sac, each jittered by up to half a
			// slot. A lone spider stands on the sac itself.
			double a = (i + sac.getRandom().nextDouble() * 0.5D) * Math.PI * 2D / Math.max(1, room);
			double r = room > 1 ? 2.5D : 0D;
			// This yaw faces each spider outward, away from the sac's centre.
			spider.moveTo(sac.getX() + Math.cos(a) * r, sac.getY(), sac.getZ() + Math.sin(a) * r, (float) Math.toDegrees(a) - 90F, 0F);
			net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(spider, level, level.getCurrentDifficultyAt(sac.blockPosition()), net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, null);
			// Ownership is set after finalizeMobSpawn and before the spider enters the world, so
			// it is already a worker on its first tick.
			make(spider, owner);
			// share the colossus's target, if it is a valid one
			if (owner.getTarget() != null && foe(owner.getTarget())) spider.setTarget(owner.getTarget());
			level.addFreshEntity(spider);
			out++;
		}
		return out;
	}

	/**
	 * Whether a worker may fight this: any living player not in creative or
	 * spectator, and any other living thing that is neither a colossus nor a worker.
	 */
	private static boolean foe(LivingEntity e) {
		if (!e.isAlive() || e.isRemoved()) return false;
		if (e instanceof Player player) return !player.isCreative() && !player.isSpectator();
		// Any colossus is excluded, not only the owner, along with every worker.
		return !(e instanceof ColossusEntity) && !worker(e);
	}

	/**
	 * Keeps a worker with its colossus. Returns true when it is being steered back
	 * toward the colossus this tick.
	 */
	public static boolean tick(ServerLevel level, AncientGiantSpiderEntity worker, @Nullable LivingEntity target) {
		CompoundTag hive = data(worker);
		SpiderColossusEntity owner = owner(level, hive);

		if (owner == null) {
			// only count while the owner's last known chunk is loaded, so its absence is real
			if (gone(level, hive)) {
				// The count only grows on ticks when gone() is true. While the chunk is unloaded
				// it pauses without resetting. 1200 such ticks (60 s) pass before the spider is
				// released on the next one.
				int orphan = hive.getInt("Orphan") + 1;
				hive.putInt("Orphan", orphan);
				if (orphan > ORPHAN) release(worker);
			}
			return false;
		}
		// Seeing the owner clears the orphan count and refreshes its last known chunk.
		hive.putInt("Orphan", 0);
		hive.putInt("OwnerX", owner.getBlockX());
		hive.putInt("OwnerZ", owner.getBlockZ());

		// keep the follow range up now and then
		if (worker.tickCount % 200 == 0) sight(worker);

		// take up the colossus's target, unless that would swap a player for a non-player
		LivingEntity hers = owner.getTarget();
		// The switch is skipped only when the worker holds a player foe and the colossus's target
		// is not a player.
		if (hers != null && hers != target && foe(hers) && !(target != null && foe(target) && !(hers instanceof Player) && (target instanceof Player))) {
			worker.setTarget(hers);
			target = hers;
		}

		// drop a target that is no longer a foe or has strayed past the leash from the colossus
		if (target != null && (!foe(target) || target.distanceTo(owner) > LEASH)) {
			worker.forgetTarget();
			target = null;
		}

		// A worker with a target is never steered back, even past FOLLOW.
		if (target != null) return false;

		double d = worker.distanceTo(owner);
		if (d > FOLLOW) {
			Vec3 to = owner.position();
			// Pathfinding is stopped so it cannot override the direct move toward the colossus.
			worker.getNavigation().stop();
			worker.getMoveControl().setWantedPosition(to.x, to.y, to.z, FOLLOW_SPEED);
			worker.getLookControl().setLookAt(to.x, worker.getEyeY(), to.z);
			unstick(worker, hive);
			return true;
		}
		return false;
	}

	/** True when the owner's position is unknown or its last known chunk has its entities loaded. */
	private static boolean gone(ServerLevel level, CompoundTag hive) {
		// With no recorded position, absence counts at once. A tagged spider with no hive data is
		// therefore released after the orphan delay.
		if (!hive.contains("OwnerX")) return true;
		// The shift turns block coordinates into chunk coordinates, flooring for negatives. Block
		// 100 is chunk 6, and block -1 is chunk -1.
		return level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(hive.getInt("OwnerX") >> 4, hive.getInt("OwnerZ") >> 4));
	}

	@Nullable
	private static SpiderColossusEntity owner(ServerLevel level, CompoundTag hive) {
		if (!hive.hasUUID("Owner")) return null;
		return level.getEntity(hive.getUUID("Owner")) instanceof SpiderColossusEntity s && s.isAlive() ? s : null;
	}

	// every 30 ticks, hop if it has barely moved since the last check
	private static void unstick(AncientGiantSpiderEntity worker, CompoundTag hive) {
		// This check runs every 30 ticks. If the spider moved under one block horizontally since
		// the last check while on the ground, it gets a 0.75 upward kick.
		if (worker.tickCount % 30 != 0) return;
		double lx = hive.getDouble("LastX");
		double lz = hive.getDouble("LastZ");
		double moved = Math.sqrt((worker.getX() - lx) * (worker.getX() - lx) + (worker.getZ() - lz) * (worker.getZ() - lz));
		hive.putDouble("LastX", worker.getX());
		hive.putDouble("LastZ", worker.getZ());
		if (moved < 1.0D && worker.onGround()) {
			worker.setDeltaMovement(worker.getDeltaMovement().add(0D, 0.75D, 0D));
			// Setting hasImpulse makes the added upward velocity take effect.
			worker.hasImpulse = true;
		}
	}
}
