/*
 * Holds the geometry and block tests for terrain torn apart by charged flight. It decides which
 * blocks can be carved and which must stop the flier. It sizes the tear from the ascension stage
 * and scale, and lists the positions inside a capsule or a ball in the order they should be
 * handled. Callers combine radius, center and budget with sweepPacked or ball, and read blocks
 * through a View that caches the last chunk. The game rule exists only after init; until then
 * enabled reports true.
 */
package com.welnorex.divinity.motion;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.ascension.AscensionStage;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 充能飞行撕裂地形的几何与方块判定。
 */
public final class DivineFlightCarve {
    private DivineFlightCarve() {}

    public static final double DESTROY_SPEED = 1.0;
    /** 撕裂中心离脚的高度（乘以缩放）。 */
    public static final double TEAR_LENGTH = 0.9;
    /** 每刻撕裂方块数上限。 */
    public static final int MAX_PER_TICK = 700;
    /** 巨型（passesThrough）时的每刻上限。 */
    public static final int GIANT_PER_TICK = 1600;

    /**
     * Blocks with this tag are treated like bedrock both by unbreakable and by mayStop.
     */
    public static final TagKey<Block> PROOF = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_flight_proof"));

    /**
     * Null until init runs; enabled treats null as switched on.
     */
    public static GameRules.Key<GameRules.BooleanValue> RULE;

    /**
     * 不可破坏：硬度为负、带 PROOF 标签，或方块 id 含 "bedrock"。空气永远可过。
     */
    public static boolean unbreakable(BlockGetter level, BlockPos pos, BlockState s) {
        // Air is checked first, so it never counts as unbreakable whatever its hardness or id.
        if (s.isAir()) return false;
        // A negative destroy speed marks a block that cannot be mined. The id check matches any
        // block whose path contains bedrock, in any namespace.
        return s.getDestroySpeed(level, pos) < 0 || s.is(PROOF)
                || BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath().contains("bedrock");
    }

    public static boolean carvable(BlockGetter level, BlockPos pos, BlockState s) {
        // Liquids are excluded along with air, so only solid blocks that can be broken are carved.
        return !s.isAir() && !(s.getBlock() instanceof LiquidBlock) && !unbreakable(level, pos, s);
    }

    /**
     * The synchronized null check registers the rule at most once, even if init is called more
     * than once.
     */
    public static synchronized void init() {
        if (RULE == null) {
            RULE = GameRules.register("divinityFlightDestroys", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
        }
    }

    public static boolean enabled(Level level) {
        return RULE == null || level.getGameRules().getBoolean(RULE);
    }

    /** 撕裂半径：每阶基准，乘以缩放的平方根，硬顶 10。 */
    public static double radius(AscensionStage stage, double scale) {
        // Scales below 1 count as 1. TRUE_DEITY at scale 4 gives 2.5 × 2 = 5. CREATIVITY at scale
        // 36 gives 2 × 6 = 12, which is capped to 10.
        return Math.min(10.0, switch (stage) {
            case CREATIVITY -> 2.0;
            case TRUE_DEITY -> 2.5;
            default -> 1.5;
        } * Math.sqrt(Math.max(1, scale)));
    }

    public static boolean awakened(Player p) {
        return AmplificationVisualState.phase(AmplificationVisualState.get(p)) == 1;
    }

    /** 每刻撕裂预算：巨型时放宽。 */
    public static int budget(double scale) {
        return passesThrough(scale) ? GIANT_PER_TICK : MAX_PER_TICK;
    }

    /** 撕裂中心：脚下向上 TEAR_LENGTH × 缩放。 */
    public static Vec3 center(Vec3 feet, double scale) {
        // Scale 2 puts the center 1.8 above the feet. Any scale below 1 still gives 0.9.
        return feet.add(0, TEAR_LENGTH * Math.max(1, scale), 0);
    }

    /**
     * 胶囊 [feet, circle] + radius 内的方块（BlockPos.asLong），先按到轴的距离环、
     * 再按沿轴位置升序。
     */
    public static long[] sweepPacked(Vec3 feet, Vec3 circle, double radius) {
        // The search box is the segment's bounding box grown by the radius on every side; only
        // cells inside it are tested.
        AABB bounds = new AABB(feet, circle).inflate(radius);
        double ax = circle.x - feet.x, ay = circle.y - feet.y, az = circle.z - feet.z;
        double len2 = ax * ax + ay * ay + az * az;
        double r2 = radius * radius;
        int x0 = (int) Math.floor(bounds.minX), x1 = (int) Math.floor(bounds.maxX);
        int z0 = (int) Math.floor(bounds.minZ), z1 = (int) Math.floor(bounds.maxZ);
        // Y is clamped to -2048..2047, the range that BlockPos.asLong can pack into its 12 Y bits.
        int y0 = Math.max(-0x800, (int) Math.floor(bounds.minY));
        int y1 = Math.min(0x7ff, (int) Math.floor(bounds.maxY));
        if (x1 < x0 || y1 < y0 || z1 < z0) return new long[0];
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // At most 4,194,304 cells are stored, which also fits the 30-bit index field of the sort
        // key. Once the cap is reached the loops stop early, so a larger box is cut off in x
        // order.
        int cap = (int) Math.min(cells, 4_194_304L);
        long[] keys = new long[cap];
        long[] packs = new long[cap];
        int n = 0;
        for (int x = x0; x <= x1 && n < cap; x++) {
            double ex = x + .5 - feet.x;
            for (int y = y0; y <= y1 && n < cap; y++) {
                double ey = y + .5 - feet.y;
                for (int z = z0; z <= z1 && n < cap; z++) {
                    double ez = z + .5 - feet.z;
                    // t is the block center's position projected onto the axis, clamped to 0..1. A
                    // near-zero axis gives t = 0, so the capsule becomes a ball around the feet.
                    double t = len2 < 1.0e-9 ? 0 : Math.max(0, Math.min(1, (ex * ax + ey * ay + ez * az) / len2));
                    double dx = ex - ax * t, dy = ey - ay * t, dz = ez - az * t;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 <= r2) {
                        // Quarter-block distance bands, capped at 63 so they fit six bits. A block
                        // 1.3 from the axis falls in ring 5.
                        long ring = Math.min(63, (long) (Math.sqrt(d2) * 4));
                        // Position along the axis in 23 bits. Halfway, t = 0.5, gives 4194303.
                        long along = (long) (t * 8_388_607);
                        // 排序键：距离环 | 沿轴位置 | 下标
                        keys[n] = (ring << 54) | (along << 30) | n;
                        packs[n] = BlockPos.asLong(x, y, z);
                        n++;
                    }
                }
            }
        }
        // Sorting the packed keys orders cells by ring, then by position along the axis, then by
        // discovery order.
        Arrays.sort(keys, 0, n);
        long[] out = new long[n];
        // The low 30 bits recover the index into packs.
        for (int i = 0; i < n; i++) out[i] = packs[(int) (keys[i] & 0x3fffffffL)];
        return out;
    }

    /** 方块中心到线段 [feet, circle] 的最近距离。 */
    public static double axisDistance(BlockPos pos, Vec3 feet, Vec3 circle) {
        return axisDistance(pos.getX(), pos.getY(), pos.getZ(), feet, circle);
    }

    /**
     * Uses the same projection as sweepPacked, so a block's distance here matches the test that
     * admitted it there.
     */
    public static double axisDistance(int bx, int by, int bz, Vec3 feet, Vec3 circle) {
        double ax = circle.x - feet.x, ay = circle.y - feet.y, az = circle.z - feet.z;
        double ex = bx + .5 - feet.x, ey = by + .5 - feet.y, ez = bz + .5 - feet.z;
        double len2 = ax * ax + ay * ay + az * az;
        double t = len2 < 1.0e-9 ? 0 : Math.max(0, Math.min(1, (ex * ax + ey * ay + ez * az) / len2));
        double dx = ex - ax * t, dy = ey - ay * t, dz = ez - az * t;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * 以 center 为心、半径 len 的球内方块，按到 center 的距离升序，至多 cap 个。
     */
    public static List<BlockPos> ball(Vec3 center, double len, int cap) {
        // Every block center within len of center is collected first.
        List<long[]> cand = new ArrayList<>();
        double r2 = len * len;
        int y0 = Math.max(-0x800, (int) Math.floor(center.y - len));
        int y1 = Math.min(0x7ff, (int) Math.floor(center.y + len));
        for (int x = (int) Math.floor(center.x - len); x <= (int) Math.floor(center.x + len); x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = (int) Math.floor(center.z - len); z <= (int) Math.floor(center.z + len); z++) {
                    double dx = x + .5 - center.x, dy = y + .5 - center.y, dz = z + .5 - center.z;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 <= r2) cand.add(new long[]{BlockPos.asLong(x, y, z), (long) (d2 * 10_000)});
                }
            }
        }
        // Keys are squared distance × 10,000, truncated. List.sort is stable, so near ties keep
        // their scan order.
        cand.sort(java.util.Comparator.comparingLong(c -> c[1]));
        // cap must be zero or more, since it becomes the list's initial capacity when it is the
        // smaller value.
        List<BlockPos> out = new ArrayList<>(Math.min(cand.size(), cap));
        for (int i = 0; i < cand.size() && i < cap; i++) out.add(BlockPos.of(cand.get(i)[0]));
        return out;
    }

    /**
     * box 是否与不可破坏方块的碰撞箱相交；只扫 maybeHas 可能命中的区段。
     */
    public static boolean meetsUnbreakable(Level level, AABB box) {
        // Upper edges are pulled in by 1e-7, so a box ending exactly on a block boundary does not
        // reach into the next block.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0e-7);
        // Y is clamped to the build height; a box wholly outside it hits nothing.
        int y0 = Math.max(level.getMinBuildHeight(), (int) Math.floor(box.minY));
        int y1 = Math.min(level.getMaxBuildHeight() - 1, (int) Math.floor(box.maxY - 1.0e-7));
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0e-7);
        if (y1 < y0) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) return true; // 未加载的区块按挡住处理
                for (int cy = y0 >> 4; cy <= y1 >> 4; cy++) {
                    int si = ((ChunkAccess) chunk).getSectionIndexFromSectionY(cy);
                    if (si < 0 || si >= ((ChunkAccess) chunk).getSectionsCount()) continue;
                    LevelChunkSection section = ((ChunkAccess) chunk).getSection(si);
                    // Sections holding only air, or no state that mayStop accepts, are skipped
                    // without reading any block.
                    if (section.hasOnlyAir() || !section.maybeHas(DivineFlightCarve::mayStop)) continue;
                    for (int px = Math.max(x0, cx << 4); px <= Math.min(x1, (cx << 4) + 15); px++) {
                        for (int py = Math.max(y0, cy << 4); py <= Math.min(y1, (cy << 4) + 15); py++) {
                            for (int pz = Math.max(z0, cz << 4); pz <= Math.min(z1, (cz << 4) + 15); pz++) {
                                pos.set(px, py, pz);
                                BlockState state = section.getBlockState(px & 15, py & 15, pz & 15);
                                // The exact test, which can use the position, runs for each block
                                // in a section that was not skipped.
                                if (!unbreakable(level, pos, state)) continue;
                                for (AABB shape : state.getCollisionShape(level, pos).toAabbs()) {
                                    // Only real collision boxes count, so an unbreakable block
                                    // with no collision shape does not stop the box.
                                    if (shape.move(pos).intersects(box)) return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Coarse test for section palettes. It uses the block's default destroy time because no
     * position is available here.
     */
    private static boolean mayStop(BlockState state) {
        return !state.isAir() && (state.getBlock().defaultDestroyTime() < 0
                || state.is(PROOF) || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("bedrock"));
    }

    /**
     * 缓存最近一次访问区块的方块读取。null = 未加载或超出建筑高度。
     */
    public static final class View {
        private final Level level;
        /**
         * A starting key that no reachable chunk produces, so the first lookup always fetches.
         */
        private long key = Long.MIN_VALUE;
        private LevelChunk last;

        public View(Level level) {
            this.level = level;
        }

        /**
         * A null from getChunkNow (chunk not loaded) is cached as well. A chunk that loads later
         * is seen only after a lookup in some other chunk.
         */
        public LevelChunk chunk(int x, int z) {
            long k = ChunkPos.asLong(x >> 4, z >> 4);
            if (k != this.key) {
                this.key = k;
                this.last = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            }
            return this.last;
        }

        public BlockState state(BlockPos pos) {
            // The height check comes before the chunk lookup, so out-of-range positions give null
            // without fetching.
            if (level.isOutsideBuildHeight(pos)) return null;
            var chunk = chunk(pos.getX(), pos.getZ());
            return chunk == null ? null : chunk.getBlockState(pos);
        }
    }

    /**
     * 六邻要么已在 torn 中，要么已加载且为空气。
     */
    public static boolean interior(View view, BlockPos pos, LongSet torn) {
        // A neighbour already in torn counts as open. An unloaded neighbour, one outside the build
        // height, or any non-air block makes the position not interior.
        BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            to.setWithOffset(pos, d);
            if (torn.contains(to.asLong())) continue;
            var s = view.state(to);
            if (s == null || !s.isAir()) return false;
        }
        return true;
    }

    /** 缩放超过 1.6 时视为巨型。 */
    public static boolean passesThrough(double scale) {
        // Scale 1.6 is not giant; 1.7 is, which raises budget to 1600.
        return scale > 1.6;
    }

    /**
     * 按飞行速度相对 0.05 的倍数给出加速倍率，上限 9。
     */
    public static double speedBoost(float flyingSpeed) {
        // Speeds at or below 1e-4 give 0. Otherwise the result is (speed / 0.05)^0.8 with the
        // ratio floored at 1. So 0.05 gives 1, 0.5 gives about 6.31, and from about 0.78 upward
        // the result is capped at 9.
        return flyingSpeed <= 1.0e-4f ? 0.0 : Math.min(9.0, Math.pow(Math.max(1.0, flyingSpeed / 0.05), 0.8));
    }
}
