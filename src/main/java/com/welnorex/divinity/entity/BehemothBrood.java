/*
 * Spawns extra hostile mobs around players inside the domain of a recorded Behemoth, driven by a
 * server tick listener that runs once every 20 ticks. Each run caches the record's x, z and mist
 * factor per dimension in WHERE, which shrouded reads. Then, for each eligible player, breed rolls
 * each attempt between a colossus, a giant and an ordinary mob. born and colossus pick a point on
 * a ring around the player, find footing, and finalize through NeoForge spawn hooks before tagging
 * and adding the entity. register must be called to hook the listener, and repeated calls are
 * ignored.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothDomain;
import com.welnorex.divinity.entity.behemoth.BehemothFogPlan;
import com.welnorex.divinity.entity.behemoth.BehemothWeakPoints;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Behemoth's blood calls its children.  They wake near players inside the Behemoth's domain.
 */
public final class BehemothBrood {

    /**
     * Checks fire when the server tick count modulo this equals 7, e.g. ticks 7, 27, 47.
     */
    private static final int EVERY = 20;
    /** Spawn attempts per check. */
    private static final int BIRTHS = 2;
    /**
     * Half-width of the box in which existing monsters count against the crowd cap; GIANT_RANGE
     * does the same for giants.
     */
    private static final double CROWD_RANGE = 64.0D;
    private static final double GIANT_RANGE = 160.0D;
    /**
     * Largest vertical gap allowed between the chosen floor and the player for an ordinary or
     * giant birth.
     */
    private static final int HEIGHT_RANGE = 40;
    /**
     * Ring distances from the player: ordinary mobs land 24 to 64 blocks away, giants 64 to 128.
     */
    private static final int NEAREST = 24;
    private static final int FARTHEST = 64;
    private static final int GIANT_NEAREST = 64;
    private static final int GIANT_FARTHEST = 128;

    /** 0|1|2|3|4 - flesh, bone, breath, limb, void. */
    private static final int FLESH = 0, BONES = 1, BREATH = 2, LEGS = 3, VOID = 4;
    /**
     * Indexed by the lineage constants above. They sum to 100, so flesh is picked 30% of the time
     * and void 10%.
     */
    private static final int[] WEIGHTS = {30, 25, 18, 17, 10};
    /**
     * Entity tag added to every mob born or raised here.
     */
    public static final String TAG = "divinity.behemoth_brood";

    /**
     * Static state shared by onServerTick, which writes it, and shrouded, which reads it. It holds
     * x, z and mist factor per dimension and is refreshed each check.
     */
    private static final Map<ResourceKey<Level>, double[]> WHERE = new HashMap<>();
    private static boolean registered;
    /**
     * Placement attempts per colossus before giving up.
     */
    private static final int COLOSSUS_TRIES = 8;
    /**
     * Largest height difference allowed between the centre and any sampled corner of a colossus
     * footprint.
     */
    private static final int FLAT = 8;

    private BehemothBrood() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(BehemothBrood::onServerTick);
    }

    /**
     * The horizontal distance to the cached record is passed through BehemothDomain.through with
     * the cached mist factor and compared against 10000. Returns false for any dimension with no
     * cached entry, including before the first check has run.
     */
    public static boolean shrouded(ServerLevel level, double x, double z) {
        double[] at = WHERE.get(level.dimension());
        if (at == null) {
            return false;
        }
        double dx = x - at[0];
        double dz = z - at[1];
        return BehemothDomain.through(Math.sqrt(dx * dx + dz * dz), (float) at[2]) < 10000.0D;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % EVERY != 7) {
            return;
        }
        BehemothState state = BehemothState.get(server);
        for (ServerLevel level : server.getAllLevels()) {
            BehemothState.Record record = state.record(level);
            if (record == null) {
                // Clearing the entry stops shrouded from reporting a domain for a level whose
                // record is gone.
                WHERE.remove(level.dimension());
                continue;
            }
            // The mist factor is 1 while diedAt is Long.MIN_VALUE; otherwise it comes from
            // mistAfterDeath of the ticks elapsed since diedAt.
            WHERE.put(level.dimension(), new double[] {
                    record.x,
                    record.z,
                    record.diedAt == Long.MIN_VALUE ? 1.0D
                            : BehemothDomain.mistAfterDeath(level.getGameTime() - record.diedAt)
            });
            // The cache is refreshed before this check, so shrouded keeps working on peaceful or
            // with mob spawning off; only breeding is skipped.
            if (level.getDifficulty() == Difficulty.PEACEFUL
                    || !server.isSpawningMonsters()
                    || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
                continue;
            }
            for (ServerPlayer player : level.players()) {
                // Spectators and players on a different layer from the record are skipped.
                if (player.isSpectator()
                        || !AbyssDimensions.sameLayer(level, player.getY(), record.y)) {
                    continue;
                }
                double dx = player.getX() - record.x;
                double dz = player.getZ() - record.z;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // The raw distance is replaced by the value from through, using the same mist
                // factor as the cache. Its depth must be positive for any breeding, and breed
                // receives this transformed value.
                horizontal = BehemothDomain.through(
                        horizontal, record.diedAt == Long.MIN_VALUE
                                ? 1.0F
                                : BehemothDomain.mistAfterDeath(
                                        level.getGameTime() - record.diedAt));
                if (BehemothDomain.depth(horizontal) <= 0.0F) {
                    continue;
                }
                breed(level, player, horizontal);
            }
        }
    }

    private static void breed(ServerLevel level, ServerPlayer player, double d) {
        RandomSource random = level.random;
        // Counts are taken once before the attempts and incremented on success, so both attempts
        // in one check respect the caps.
        int crowd = level.getEntitiesOfClass(Monster.class,
                column(level, player, CROWD_RANGE)).size();
        int giants = level.getEntitiesOfClass(Mob.class,
                column(level, player, GIANT_RANGE), BehemothBrood::giant).size();
        // The colossus chance derives from the domain depth at the transformed distance.
        double colossus = BehemothFogPlan.colossusChance(BehemothDomain.depth(d), 10.0D);

        for (int birth = 0; birth < BIRTHS; birth++) {
            // A colossus roll uses up the attempt whether or not one is raised. A colossus is
            // tried only while fewer than MOST wild colossi stand in the AROUND column.
            if (random.nextDouble() < colossus) {
                if (level.getEntitiesOfClass(ColossusEntity.class,
                        column(level, player, BehemothFogPlan.AROUND), ColossusEntity::wild).size()
                        < BehemothFogPlan.MOST) {
                    colossus(level, player);
                }
                continue;
            }

            // The lineage is drawn before choosing between giant and ordinary, so the same draw
            // decides either type.
            int lineage = lineage(random);
            // A giant needs room under the giant cap and a further chance roll. A failed giant
            // birth still consumes the attempt instead of falling through to an ordinary mob.
            if (giants < BehemothDomain.giants(d)
                    && random.nextFloat() < BehemothDomain.giantChance(d)) {
                if (born(level, player, giantOf(lineage), GIANT_NEAREST, GIANT_FARTHEST, lineage)) {
                    giants++;
                }
                continue;
            }
            // Short-circuit means born is not called at all once the crowd cap is reached.
            if (crowd < BehemothDomain.crowd(d)
                    && born(level, player, null, NEAREST, FARTHEST, lineage)) {
                crowd++;
            }
        }
    }

    private static net.minecraft.world.phys.AABB column(ServerLevel level,
                                                        ServerPlayer player,
                                                        double range) {
        // The box spans the whole build height, except in the Abyss, where it is limited to the
        // player's layer so mobs on other layers are not counted.
        double bottom = level.getMinBuildHeight();
        double top = level.getMaxBuildHeight();
        if (level.dimension().equals(AbyssDimensions.THE_ABYSS)) {
            bottom = AbyssDimensions.layerBottom(player.getY());
            top = AbyssDimensions.layerTop(player.getY());
        }
        return new net.minecraft.world.phys.AABB(
                player.getX() - range, bottom, player.getZ() - range,
                player.getX() + range, top, player.getZ() + range);
    }

    private static int lineage(RandomSource random) {
        int total = 0;
        for (int w : WEIGHTS) {
            total += w;
        }
        // pick runs 0 to 99 and weights are subtracted in order until it goes negative. For
        // example, pick 60 leaves 30, then 5, then -13 at index 2, which is BREATH.
        int pick = random.nextInt(total);
        for (int i = 0; i < WEIGHTS.length; i++) {
            pick -= WEIGHTS[i];
            if (pick < 0) {
                return i;
            }
        }
        // Only a fallback: because pick is below the total and every weight is positive, the loop
        // always returns first.
        return FLESH;
    }

    private static EntityType<? extends Mob> giantOf(int lineage) {
        // FLESH and any unmatched value map to the giant zombie.
        return switch (lineage) {
            case BONES -> ModEntities.ANCIENT_GIANT_SKELETON.get();
            case BREATH -> ModEntities.ANCIENT_GIANT_CREEPER.get();
            case LEGS -> ModEntities.ANCIENT_GIANT_SPIDER.get();
            case VOID -> ModEntities.ANCIENT_GIANT_ENDERMAN.get();
            default -> ModEntities.ANCIENT_GIANT_ZOMBIE.get();
        };
    }

    /**
     * Filter for the giant count, matching the five types giantOf can produce.
     */
    static boolean giant(Entity entity) {
        EntityType<?> type = entity.getType();
        return type == ModEntities.ANCIENT_GIANT_ZOMBIE.get()
                || type == ModEntities.ANCIENT_GIANT_SKELETON.get()
                || type == ModEntities.ANCIENT_GIANT_CREEPER.get()
                || type == ModEntities.ANCIENT_GIANT_SPIDER.get()
                || type == ModEntities.ANCIENT_GIANT_ENDERMAN.get();
    }

    /** One birth; a null type picks an ordinary mob of the lineage. */
    private static boolean born(ServerLevel level, ServerPlayer player,
                                EntityType<? extends Mob> forced, int nearest, int farthest,
                                int lineage) {
        RandomSource random = level.random;
        // A uniform angle and a distance uniform between nearest and farthest place the point on a
        // ring around the player.
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double range = nearest + random.nextDouble() * (farthest - nearest);
        // Math.floor before the cast makes negative coordinates round down, e.g. -3.2 gives -4
        // rather than -3.
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * range);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * range);

        // getChunkNow returns null for unloaded chunks, so births never load chunks. The chunk
        // must also allow natural spawning, and the column must be entity-ticking at the player's
        // height.
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null
                || !level.isNaturalSpawningAllowed(new ChunkPos(x >> 4, z >> 4))
                || !level.isPositionEntityTicking(new BlockPos(x, Mth.floor(player.getY()), z))) {
            return false;
        }

        // Sky access at the player, not at the target, decides between a surface search and a cave
        // search near the player's height.
        boolean open = level.canSeeSky(player.blockPosition());
        Integer floor = open
                ? surface(level, x, z)
                : cave(level, x, (int) Math.floor(player.getY()), z);
        if (floor == null || Math.abs(floor - player.getY()) > HEIGHT_RANGE) {
            return false;
        }

        BlockPos pos = new BlockPos(x, floor, z);
        boolean wet = level.getFluidState(pos).is(FluidTags.WATER);
        EntityType<? extends Mob> type = forced != null ? forced
                : ordinary(level, pos, lineage, wet, !open && !level.canSeeSky(pos), random);
        if (forced != null && wet) {
            return false; // giants never spawn in water
        }
        // A null type comes, for example, from a non-flesh lineage in water. The birth is also
        // rejected when a player is within nearest blocks of the spot.
        if (type == null
                || level.getNearestPlayer(x + 0.5D, floor, z + 0.5D, nearest, false) != null) {
            return false;
        }

        Mob mob = type.create(level);
        if (mob == null) {
            return false;
        }
        mob.moveTo(x + 0.5D, floor, z + 0.5D, random.nextFloat() * 360.0F, 0.0F);
        // These checks run after moveTo because they use the mob's bounding box at the spot.
        // Liquid is tolerated only when the floor was water, the drowned case.
        if (!level.noCollision(mob)
                || !level.isUnobstructed(mob)
                || (!wet && level.containsAnyLiquid(mob.getBoundingBox()))) {
            mob.discard();
            return false;
        }
        // Spawn event listeners may cancel here, which is why isSpawnCancelled is checked before
        // the mob is tagged and added.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.NATURAL, null);
        if (mob.isSpawnCancelled()) {
            return false;
        }
        mob.addTag(TAG);
        level.addFreshEntityWithPassengers(mob);
        return true;
    }

    /**
     * Tries to raise a wild Colossus of a random lineage some distance from the player,
     * facing them.
     */
    static boolean colossus(ServerLevel level, ServerPlayer player) {
        // One colossus is created up front and reused across all placement tries; a null from
        // creation ends the attempt.
        RandomSource random = level.random;
        ColossusEntity colossus = createColossus(level, BehemothFogPlan.lineage(
                random.nextInt(BehemothFogPlan.totalWeight())));
        if (colossus == null) {
            return false;
        }
        // May be null, in which case the body-distance check below is skipped.
        BehemothEntity behemoth = BehemothEntity.active(level);
        // Half the body width sets the offset of the footprint corners sampled by footing.
        double half = colossus.getBbWidth() * 0.5D;
        for (int t = 0; t < COLOSSUS_TRIES; t++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double range = BehemothFogPlan.NEAREST + random.nextDouble() * (BehemothFogPlan.FARTHEST - BehemothFogPlan.NEAREST);
            double x = Math.floor(player.getX() + Math.cos(angle) * range) + 0.5D;
            double z = Math.floor(player.getZ() + Math.sin(angle) * range) + 0.5D;
            Integer top = footing(level, x, z, half);
            // A spot is rejected if its footing differs too much in height from the player or lies
            // beyond FARTHEST in straight-line distance.
            if (top == null
                    || Math.abs(top - player.getY()) > BehemothFogPlan.HEIGHT_RANGE
                    || player.distanceToSqr(x, top, z) > BehemothFogPlan.FARTHEST * BehemothFogPlan.FARTHEST) {
                continue;
            }
            double ground = top;
            BlockPos pos = BlockPos.containing(x, ground, z);
            // The spot must allow spawning, be ticking, and have no player within NEAREST. When a
            // Behemoth is active, points 4 and 40 blocks above the ground must be over 24 blocks
            // from its body.
            if (!level.isNaturalSpawningAllowed(new ChunkPos(pos))
                    || !level.isPositionEntityTicking(pos)
                    || level.getNearestPlayer(x, ground, z, BehemothFogPlan.NEAREST, false) != null
                    || (behemoth != null
                    && (behemoth.nearBody(x, ground + 4.0D, z, 24.0D)
                    || behemoth.nearBody(x, ground + 40.0D, z, 24.0D)))) {
                continue;
            }
            // atan2 of the offsets toward the player gives an angle in degrees, and subtracting 90
            // turns it into Minecraft yaw. A player due +z gives 90 - 90 = 0, which faces +z.
            float yaw = (float) (Mth.atan2(player.getZ() - z,
                    player.getX() - x) * (180.0D / Math.PI)) - 90.0F;
            colossus.moveTo(x, ground, z, yaw, 0.0F);
            // Body and head rotations are set as well, so the whole model faces the player from
            // its first tick.
            colossus.yBodyRot = yaw;
            colossus.yHeadRot = yaw;
            colossus.bornOfTheMist();
            EventHooks.finalizeMobSpawn(colossus, level,
                    level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
            // A cancelled spawn ends the attempt without trying the remaining spots.
            if (colossus.isSpawnCancelled()) {
                return false;
            }
            colossus.addTag(TAG);
            return level.addFreshEntity(colossus);
        }
        // Every try failed to find usable footing.
        return false;
    }

    /**
     * Samples the centre and four corners of the body's footprint.  Each must stand on dry,
     * solid, non-tree ground open to the sky, within FLAT blocks of the centre's height.
     */
    @Nullable
    private static Integer footing(ServerLevel level, double x, double z, double half) {
        Integer middle = null;
        for (int k = 0; k < 5; k++) {
            // k = 0 is the centre. For k = 1 to 4, bit 0 picks +half or -half on x and bit 1 does
            // the same on z, so k = 1 is (+,-), 2 is (-,+), 3 is (+,+) and 4 is (-,-).
            int px = Mth.floor(x + (k == 0 ? 0.0D : (k & 1) == 1 ? half : -half));
            int pz = Mth.floor(z + (k == 0 ? 0.0D : (k & 2) == 2 ? half : -half));
            // An unloaded chunk rejects the spot rather than loading it.
            if (level.getChunkSource().getChunkNow(px >> 4, pz >> 4) == null) {
                return null;
            }
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
            if (top <= level.getMinBuildHeight()) {
                return null;
            }
            BlockPos at = new BlockPos(px, top, pz);
            BlockState below = level.getBlockState(at.below());
            // Any fluid, non-solid floor, log, leaf or roofed sample rejects the whole footprint.
            if (!level.getFluidState(at).isEmpty()
                    || !below.getFluidState().isEmpty()
                    || !below.isSolid()
                    || below.is(BlockTags.LOGS)
                    || below.is(BlockTags.LEAVES)
                    || !level.canSeeSky(at)) {
                return null;
            }
            // The centre, sampled first, sets the reference height that all corners are compared
            // against; that height is returned.
            if (middle == null) {
                middle = top;
            } else if (Math.abs(top - middle) > FLAT) {
                return null;
            }
        }
        return middle;
    }

    @Nullable
    private static ColossusEntity createColossus(ServerLevel level, int lineage) {
        // The value is clamped to 0 to 4 before indexing, so out-of-range lineages fall to the
        // first or fifth constant.
        BehemothWeakPoints.Lineage species = BehemothWeakPoints.Lineage.values()[
                Mth.clamp(lineage, 0, 4)];
        return switch (species) {
            case FLESH -> ModEntities.ROTTEN_COLOSSUS.get().create(level);
            case BONES -> ModEntities.SKELETON_COLOSSUS.get().create(level);
            case BREATH -> ModEntities.CREEPER_COLOSSUS.get().create(level);
            case LEGS -> ModEntities.SPIDER_COLOSSUS.get().create(level);
            case VOID -> ModEntities.ENDER_COLOSSUS.get().create(level);
        };
    }

    private static EntityType<? extends Mob> ordinary(ServerLevel level, BlockPos pos,
                                                      int lineage, boolean wet,
                                                      boolean underground, RandomSource random) {
        Holder<Biome> biome = level.getBiome(pos);
        if (wet) {
            // In water only the flesh lineage yields a type; others return null, and born then
            // fails.
            return lineage == FLESH ? EntityType.DROWNED : null;
        }
        return switch (lineage) {
            case FLESH -> biome.is(Tags.Biomes.IS_DESERT) ? EntityType.HUSK : EntityType.ZOMBIE;
            // The swamp test comes before the snow test, so a cold swamp still gives bogged.
            case BONES -> biome.is(Tags.Biomes.IS_SWAMP)
                    ? EntityType.BOGGED
                    : biome.value().coldEnoughToSnow(pos)
                    ? EntityType.STRAY
                    : EntityType.SKELETON;
            // A witch comes 1 time in 7.
            case BREATH -> random.nextInt(7) == 0 ? EntityType.WITCH : EntityType.CREEPER;
            case LEGS -> underground ? EntityType.CAVE_SPIDER : EntityType.SPIDER;
            // Void and any other value land here; an endermite comes 1 time in 5.
            default -> random.nextInt(5) == 0 ? EntityType.ENDERMITE : EntityType.ENDERMAN;
        };
    }

    @Nullable
    private static Integer surface(ServerLevel level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (top <= level.getMinBuildHeight()) {
            return null;
        }
        BlockPos pos = new BlockPos(x, top, z);
        BlockState below = level.getBlockState(pos.below());
        // A fluid top is accepted only when it is water and the ocean floor lies at most 24 blocks
        // below. The ocean floor is then returned, which lets drowned spawn; lava gives null.
        if (!below.getFluidState().isEmpty()) {
            int bottom = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
            return below.getFluidState().is(FluidTags.WATER) && top - bottom <= 24
                    ? bottom : null;
        }
        return below.isSolid() ? top : null;
    }

    @Nullable
    private static Integer cave(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan runs top-down from 6 above to 10 below the player and takes the first spot with
        // a solid block beneath and two air blocks, e.g. y = 30 scans 36 down to 20.
        for (int dy = 6; dy >= -10; dy--) {
            int fy = y + dy;
            // Heights too close to either build limit are skipped, so the floor and headroom reads
            // stay inside the world.
            if (fy <= level.getMinBuildHeight() + 1 || fy >= level.getMaxBuildHeight() - 3) {
                continue;
            }
            if (level.getBlockState(pos.set(x, fy - 1, z)).isSolid()
                    && level.getBlockState(pos.set(x, fy, z)).isAir()
                    && level.getBlockState(pos.set(x, fy + 1, z)).isAir()) {
                return fy;
            }
        }
        return null;
    }
}
