package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModParticles;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * How the ancient blood universe's hostile mobs come out of the ground.
 *
 * Each mob is placed below the ground around a center, held without AI, gravity or
 * physics, eased steadily up out of the earth, and only then given its AI back.
 */
public final class AncientBloodEmergence {

    /** How long a mob takes to grow fully out of the ground, in ticks (~2s). */
    public static final int DURATION = 40;

    /** Horizontal radius around the center where mobs may spawn. */
    public static final int RADIUS = 4;
    /** How many mobs emerge in one event. */
    public static final int MIN = 2;
    /**
     * MAX is inclusive: a pack is 2 to 4 mobs.
     */
    public static final int MAX = 4;
    /** Attempts per mob to find a clean, in-line-of-sight spot before giving up on it. */
    private static final int TRIES = 12;
    /** How many blocks up and down to search for a surface around the chosen column. */
    private static final int HEIGHT = 3;
    /** Minimum distance between two emerging mobs, so they don't merge into one spot. */
    private static final double APART = 1.5;

    /** Persisted on the mob so a chunk save/load mid-rise can't leave it stuck. */
    public static final String TAG = "divinity_emerging";

    /**
     * Mobs that must never emerge, even where they would otherwise qualify.
     */
    private static final Set<EntityType<?>> NEVER = Set.of(
            EntityType.GHAST,            // flies
            EntityType.PHANTOM,          // flies
            EntityType.WARDEN,           // boss-class
            EntityType.GIANT,
            EntityType.WITHER,
            EntityType.ENDER_DRAGON,
            EntityType.ELDER_GUARDIAN,
            EntityType.SHULKER           // attaches to walls/ceilings, not wilderness
    );

    /**
     * Mobs currently rising. A mob is entered when it is placed underground and
     * dropped once it stands or is removed.
     */
    private static final Map<Mob, Rising> RISING = new WeakHashMap<>();

    /**
     * fromY and toY are fixed at placement. tick counts up to DURATION.
     */
    private static final class Rising {
        final double fromY;
        final double toY;
        final BlockState ground;
        int tick;
        Rising(double fromY, double toY, BlockState ground) {
            this.fromY = fromY;
            this.toY = toY;
            this.ground = ground;
        }
    }

    private AncientBloodEmergence() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientBloodEmergence::onLevelTick);
        NeoForge.EVENT_BUS.addListener(AncientBloodEmergence::onJoin);
    }

    /**
     * Raise a pack of ordinary wilderness mobs around {@code center}. Returns how
     * many actually emerged (0 on peaceful, or if no clean spot was found).
     */
    public static int raise(ServerLevel level, BlockPos center, @Nullable Entity by) {
        // Returns before any random draw, so peaceful leaves the level's random untouched.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return 0;
        WeightedRandomList<MobSpawnSettings.SpawnerData> kinds = kinds(level, center);
        RandomSource rand = level.random;
        int want = MIN + rand.nextInt(MAX - MIN + 1);
        List<Vec3> taken = new ArrayList<>();
        int raised = 0;
        for (int i = 0; i < want; i++) {
            // When no monster qualifies here, the list is empty and a zombie is used.
            EntityType<?> type = kinds.getRandom(rand).<EntityType<?>>map(spawner -> spawner.type).orElse(EntityType.ZOMBIE);
            BlockPos at = spot(level, center, type, rand, taken);
            // A mob with no spot isn't retried, so raised can be below want.
            if (at == null) continue;                 // no clean spot for this one, try the next
            if (rise(level, type, at)) {
                // The bottom-centre is stored so later picks stay APART from this mob.
                taken.add(Vec3.atBottomCenterOf(at));
                raised++;
            }
        }
        // One game event is emitted for the whole pack, and only if at least one mob rose.
        if (raised > 0) level.gameEvent(by, GameEvent.ENTITY_PLACE, center);
        return raised;
    }

    /**
     * The monsters that can naturally spawn at this spot, narrowed to the ones that
     * pass {@link #grows}.
     *
     * Drawn from the generator, so structure spawn lists at this position count too.
     */
    static WeightedRandomList<MobSpawnSettings.SpawnerData> kinds(ServerLevel level, BlockPos center) {
        List<MobSpawnSettings.SpawnerData> ordinary = new ArrayList<>();
        level.getChunkSource().getGenerator()
                .getMobsAt(level.getBiome(center), level.structureManager(), MobCategory.MONSTER, center)
                .unwrap().forEach(spawner -> {
                    if (grows(spawner.type)) ordinary.add(spawner);
                });
        return WeightedRandomList.create(ordinary);
    }

    /** Whether a type may rise: a vanilla monster, not in {@link #NEVER}, that spawns on the ground. */
    static boolean grows(EntityType<?> type) {
        // Only types in the "minecraft" namespace pass; every other namespace is left out.
        return "minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())
                && type.getCategory() == MobCategory.MONSTER
                && !NEVER.contains(type)
                && SpawnPlacements.getPlacementType(type) == SpawnPlacementTypes.ON_GROUND;
    }

    /** A free, in-line-of-sight spot within the radius, well clear of other mobs about to rise. */
    @Nullable
    private static BlockPos spot(ServerLevel level, BlockPos center, EntityType<?> type,
                                 RandomSource rand, List<Vec3> taken) {
        for (int i = 0; i < TRIES; i++) {
            // The offset runs from -RADIUS to +RADIUS. nextInt(9) - 4 gives -4..4.
            int x = center.getX() + rand.nextInt(RADIUS * 2 + 1) - RADIUS;
            int z = center.getZ() + rand.nextInt(RADIUS * 2 + 1) - RADIUS;
            // Search near the center's height, alternating up and down.
            for (int dy = 0; dy <= HEIGHT * 2; dy++) {
                // dy 0..6 maps to offsets 0, -1, +1, -2, +2, -3, +3, so lower heights are tried
                // first at each step.
                int y = center.getY() + (((dy + 1) / 2) * (dy % 2 == 0 ? 1 : -1));
                BlockPos p = new BlockPos(x, y, z);
                if (!fits(level, type, p)) continue;
                if (!seen(level, center, p)) continue;
                boolean crowded = taken.stream().anyMatch(t -> t.distanceTo(Vec3.atBottomCenterOf(p)) < APART);
                if (crowded) continue;
                return p;
            }
        }
        // Gives up after TRIES columns times 7 heights, which is at most 84 positions.
        return null;
    }

    /**
     * Whether the spot has a clear line of sight from the center. A center inside a
     * solid block counts as seen.
     */
    private static boolean seen(ServerLevel level, BlockPos center, BlockPos p) {
        // Rule: if the centre block has any collision shape, the ray check is skipped and every
        // spot passes.
        if (!level.getBlockState(center).getCollisionShape(level, center).isEmpty()) return true;
        Vec3 eye = Vec3.atCenterOf(center);
        // Aim half a block above the foot of the spot.
        Vec3 foot = Vec3.atBottomCenterOf(p).add(0, 0.5, 0);
        // This holds when p is the centre itself. The ray would have zero length, so the spot
        // counts as seen.
        if (eye.distanceToSqr(foot) < 1.0e-6) return true;
        return SableCompat.clip(level, new ClipContext(eye, foot,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()))
                .getType() == HitResult.Type.MISS;
    }

    /** Loaded, in bounds, sturdy ground below, and a spawn box free of blocks, liquid and living things. */
    private static boolean fits(ServerLevel level, EntityType<?> type, BlockPos p) {
        if (!level.isLoaded(p)) return false;
        if (!level.getWorldBorder().isWithinBounds(p) || level.isOutsideBuildHeight(p)) return false;
        BlockPos below = p.below();
        // The mob needs a sturdy top face on the block it will stand on.
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return false;
        AABB box = type.getSpawnAABB(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        // Checks the type's own spawn box at the block centre, so large mobs need more room.
        return level.noCollision(box)
                && !level.containsAnyLiquid(box)
                && level.getEntitiesOfClass(LivingEntity.class, box).isEmpty();
    }

    /**
     * Put a created mob below the ground, pinned there with AI held, and start it
     * rising. Returns false if the entity couldn't be made or added.
     */
    private static boolean rise(ServerLevel level, EntityType<?> type, BlockPos at) {
        Entity made = type.create(level);
        if (!(made instanceof Mob mob)) {
            // A type that isn't a Mob is discarded so no half-made entity is left around.
            if (made != null) made.discard();
            return false;
        }
        RandomSource rand = level.random;
        float yaw = rand.nextFloat() * 360f;
        double toY = at.getY();
        // Settle the yaw; zombies get the usual baby odds.
        mob.moveTo(at.getX() + 0.5, toY, at.getZ() + 0.5, yaw, 0f);
        mob.yHeadRot = yaw;
        mob.yBodyRot = yaw;
        // Only zombies get group data, which carries the baby roll. Other mobs get null.
        SpawnGroupData group = mob instanceof Zombie ? new Zombie.ZombieGroupData(Zombie.getSpawnAsBabyOdds(rand), false) : null;
        // Finalizing may cancel the spawn, which is checked right after.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.MOB_SUMMONED, group);
        if (mob.isSpawnCancelled()) {
            mob.discard();
            return false;
        }
        // Jockeys: passengers and mounts are removed so only the mob itself rises.
        for (Entity rider : List.copyOf(mob.getPassengers())) {
            rider.stopRiding();
            rider.discard();
        }
        if (mob.getVehicle() != null) {
            Entity mount = mob.getVehicle();
            mob.stopRiding();
            mount.discard();
        }

        // Start the rise just below its standing place.
        double fromY = toY - mob.getBbHeight() - 0.1;
        mob.setPos(mob.getX(), fromY, mob.getZ());
        mob.setNoAi(true);
        mob.setNoGravity(true);
        mob.noPhysics = true;
        // Records toY so onJoin can stand the mob up if it is loaded again while still tagged.
        mob.getPersistentData().putDouble(TAG, toY);

        // The block the mob stands on, used for the dirt particles.
        BlockState ground = level.getBlockState(at.below());
        // Must be tracked before addFreshEntity: that fires the join event, and onJoin would
        // otherwise stand the tagged mob up at once.
        RISING.put(mob, new Rising(fromY, toY, ground));

        // If the world wouldn't take it, don't track a rise that can never finish
        // and skip the effects.
        if (!level.addFreshEntity(mob)) {
            RISING.remove(mob);
            return false;
        }

        double r = mob.getBbWidth() * 0.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                mob.getX(), toY + 0.05, mob.getZ(), 24, r, 0.05, r, 0.15);
        // Blood bubbles at the surface.
        level.sendParticles(ModParticles.ANCIENT_BLOOD_BUBBLE.get(),
                mob.getX(), toY + 0.05, mob.getZ(), 8, r, 0.0, r, 0.0);
        level.playSound(null, mob.getX(), toY, mob.getZ(), ModSounds.ANCIENT_BLOOD_EMERGE.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.9f + rand.nextFloat() * 0.2f);
        return true;
    }

    /** Eases every rising mob upward, keeping it motionless, until it stands. */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || RISING.isEmpty()) return;
        Iterator<Map.Entry<Mob, Rising>> it = RISING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Mob, Rising> e = it.next();
            Mob mob = e.getKey();
            Rising rising = e.getValue();
            // RISING is shared across levels, so each level's tick handles only its own mobs.
            if (mob.level() != level) continue;             // handled by its own level's tick
            if (mob.isRemoved()) { it.remove(); continue; } // died mid-rise (killed, unloaded)
            // The mob is set exactly to toY after DURATION ticks rather than trusting the eased
            // value.
            if (++rising.tick >= DURATION) {
                stand(mob, rising.toY);
                it.remove();
                continue;
            }
            float t = rising.tick / (float) DURATION;
            double y = rising.fromY + (rising.toY - rising.fromY) * easeOutQuad(t); // emerges fast, settles soft
            mob.noPhysics = true;
            // Velocity is set to match this tick's step, with no sideways part.
            mob.setDeltaMovement(0, y - mob.getY(), 0);
            mob.setPos(mob.getX(), y, mob.getZ());
            // A trickle of the same rising effect so it reads as growing out of the ground.
            double r = mob.getBbWidth() * 0.5;
            // Block particles appear every 2nd tick and bubbles every 6th.
            if (rising.tick % 2 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, rising.ground),
                        mob.getX(), rising.toY + 0.05, mob.getZ(), 6, r, 0.05, r, 0.15);
            }
            if (rising.tick % 6 == 0) {
                level.sendParticles(ModParticles.ANCIENT_BLOOD_BUBBLE.get(),
                        mob.getX(), rising.toY + 0.05, mob.getZ(), 3, r, 0.0, r, 0.0);
            }
        }
    }

    private static double easeOutQuad(float t) {
        // Example: t = 0.5 gives 0.75, so the first half of the time covers three quarters of the
        // rise.
        return 1.0 - (1.0 - t) * (1.0 - t);
    }

    /** Hands the mob its normal physics and AI again. */
    static void stand(Mob mob, double toY) {
        mob.noPhysics = false;
        mob.setNoGravity(false);
        mob.setNoAi(false);
        mob.setPos(mob.getX(), toY, mob.getZ());
        mob.setDeltaMovement(Vec3.ZERO); // no residual upward motion: it doesn't launch skyward on release
        // Clearing the tag means a later reload leaves the mob alone.
        mob.getPersistentData().remove(TAG);
    }

    /**
     * A mob saved mid-rise still carries {@link #TAG}. If it joins the world without
     * being tracked as rising, it is stood up at once so it isn't left stuck in the
     * ground without AI.
     */
    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // A mob already in RISING is left to the tick loop. Only untracked tagged mobs, such as
        // ones reloaded from disk, are stood up here.
        if (!mob.getPersistentData().contains(TAG) || RISING.containsKey(mob)) return;
        stand(mob, mob.getPersistentData().getDouble(TAG));
    }
}
