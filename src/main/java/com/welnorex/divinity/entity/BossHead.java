package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.ColossusShape;
import com.welnorex.divinity.entity.colossus.CreeperColossusShape;
import com.welnorex.divinity.entity.colossus.EnderColossusShape;
import com.welnorex.divinity.entity.colossus.RottenColossusShape;
import com.welnorex.divinity.entity.colossus.SkeletonColossusShape;
import com.welnorex.divinity.entity.colossus.SpiderColossusShape;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PowerableMob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The heads the bosses drop, and the size of each head in blocks.
 *
 * <p>The ancients give their head as fixed boxes; for the colossi the head is
 * measured from the parts of their model.
 */
public enum BossHead {

    /**
     * Arguments: registry suffix, width in blocks, whether the boss must die charged, then either
     * the body and visual boxes in model pixels or suppliers of the colossus model and its head
     * part index.
     */
    ANCIENT_GIANT_ZOMBIE("ancient_giant_zombie", 2, false,
            Box.of(-4, -8, -4, 4, 0, 4), Box.of(-4.5f, -8.5f, -4.5f, 4.5f, 0.5f, 4.5f)),
    ANCIENT_GIANT_SKELETON("ancient_giant_skeleton", 2, false,
            Box.of(-4, -8, -4, 4, 0, 4), Box.of(-4.5f, -8.5f, -4.5f, 4.5f, 0.5f, 4.5f)),
    ANCIENT_GIANT_CREEPER("ancient_giant_creeper", 2, true,
            Box.of(-4, -8, -4, 4, 0, 4), Box.of(-4, -8, -4, 4, 0, 4)),
    ANCIENT_GIANT_SPIDER("ancient_giant_spider", 2, false,
            Box.of(-4, -4, -8, 4, 4, 0), Box.of(-4, -4, -8, 4, 4, 0)),
    ANCIENT_GIANT_ENDERMAN("ancient_giant_enderman", 2, false,
            Box.of(-4, -8, -4, 4, 0, 4), Box.of(-4, -8, -4, 4, 0, 4)),
    ANCIENT_GIANT_IRON_GOLEM("ancient_giant_iron_golem", 2, false,
            Box.of(-4, -12, -5.5f, 4, -2, 2.5f), Box.of(-4, -12, -7.5f, 4, -1, 2.5f)),
    ANCIENT_GIANT_WARDEN("ancient_giant_warden", 2, false,
            Box.of(-8, -16, -5, 8, 0, 5), Box.of(-24, -25, -5, 24, 0, 5)),
    /**
     * The suppliers are read only on the first measure(), not when the enum is built.
     */
    ROTTEN_COLOSSUS("rotten_colossus", 3, false,
            () -> RottenColossusShape.SHAPE, () -> RottenColossusShape.HEAD_PART),
    SKELETON_COLOSSUS("skeleton_colossus", 3, false,
            () -> SkeletonColossusShape.SHAPE, () -> SkeletonColossusShape.HEAD_PART),
    SPIDER_COLOSSUS("spider_colossus", 4, false,
            () -> SpiderColossusShape.SHAPE, () -> SpiderColossusShape.HEAD),
    CREEPER_COLOSSUS("creeper_colossus", 4, true,
            () -> CreeperColossusShape.SHAPE, () -> CreeperColossusShape.HEAD_PART),
    ENDER_COLOSSUS("ender_colossus", 4, false,
            () -> EnderColossusShape.SHAPE, () -> EnderColossusShape.HEAD_PART);

    /** Allowance, in blocks, taken off before a size is rounded up to whole blocks. */
    private static final double SLIVER = 0.25;

    /** Registry suffix, and the basis of {@link #itemName}. */
    public final String boss;
    /** Width of the head, in blocks. */
    public final int across;
    /** The boss must itself be charged when it dies, rather than die to a charged blast. */
    public final boolean chargedItself;

    /**
     * Null for the ancients; measure() never reads them there because body is already set.
     */
    private final @Nullable Supplier<ColossusShape> shape;
    private final @Nullable Supplier<Integer> headPart;

    /** Given for the ancients; for the colossi read from the model, then cached. See {@link #measure()}. */
    private @Nullable Box body;
    private @Nullable Box visual;
    /**
     * Indexed [facing][across][up][back]; built on the first shape() call.
     */
    private @Nullable VoxelShape[][][][] shapes;

    BossHead(String boss, int across, boolean chargedItself, Box body, Box visual) {
        this.boss = boss;
        this.across = across;
        this.chargedItself = chargedItself;
        this.shape = null;
        this.headPart = null;
        this.body = body;
        this.visual = visual;
    }

    BossHead(String boss, int across, boolean chargedItself, Supplier<ColossusShape> shape,
             Supplier<Integer> headPart) {
        this.boss = boss;
        this.across = across;
        this.chargedItself = chargedItself;
        this.shape = shape;
        this.headPart = headPart;
    }

    /**
     * For example "rotten_colossus_head".
     */
    public String itemName() {
        return boss + "_head";
    }

    public Item item() {
        // Relies on ModItems holding an item for every constant.
        return ModItems.BOSS_HEADS.get(this).get();
    }

    /**
     * Linear search; null when no head has this suffix.
     */
    public static @Nullable BossHead byName(String boss) {
        for (BossHead head : values()) {
            if (head.boss.equals(boss)) return head;
        }
        return null;
    }

    /** Whether this death was an explosion from something charged. */
    public static boolean chargedBlast(DamageSource source) {
        // Damage that is not an explosion never counts, even from a charged mob.
        if (!source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        // The direct entity is checked first, so primed tnt decides by its own charge, whoever lit
        // it.
        if (source.getDirectEntity() instanceof PrimedAncientTnt tnt) {
            return tnt.isCharged();
        }
        Entity by = source.getEntity();
        // The cast relies on each of these three types being a PowerableMob.
        return (by instanceof Creeper
                || by instanceof AncientGiantCreeperEntity
                || by instanceof CreeperColossusEntity)
                && ((PowerableMob) by).isPowered();
    }

    /**
     * Null for any entity that is not one of the twelve bosses.
     */
    public static @Nullable BossHead of(Entity entity) {
        EntityType<?> type = entity.getType();
        if (type == ModEntities.ANCIENT_GIANT_ZOMBIE.get()) return ANCIENT_GIANT_ZOMBIE;
        if (type == ModEntities.ANCIENT_GIANT_SKELETON.get()) return ANCIENT_GIANT_SKELETON;
        if (type == ModEntities.ANCIENT_GIANT_CREEPER.get()) return ANCIENT_GIANT_CREEPER;
        if (type == ModEntities.ANCIENT_GIANT_SPIDER.get()) return ANCIENT_GIANT_SPIDER;
        if (type == ModEntities.ANCIENT_GIANT_ENDERMAN.get()) return ANCIENT_GIANT_ENDERMAN;
        if (type == ModEntities.ANCIENT_GIANT_IRON_GOLEM.get()) return ANCIENT_GIANT_IRON_GOLEM;
        if (type == ModEntities.ANCIENT_GIANT_WARDEN.get()) return ANCIENT_GIANT_WARDEN;
        if (type == ModEntities.ROTTEN_COLOSSUS.get()) return ROTTEN_COLOSSUS;
        if (type == ModEntities.SKELETON_COLOSSUS.get()) return SKELETON_COLOSSUS;
        if (type == ModEntities.SPIDER_COLOSSUS.get()) return SPIDER_COLOSSUS;
        if (type == ModEntities.CREEPER_COLOSSUS.get()) return CREEPER_COLOSSUS;
        if (type == ModEntities.ENDER_COLOSSUS.get()) return ENDER_COLOSSUS;
        return null;
    }

    /**
     * Did this death earn the head?
     *
     * <p>The charged creepers must die charged themselves; every other boss must be
     * killed by a charged blast.
     */
    public boolean earned(LivingEntity dead, DamageSource source) {
        // The creeper colossus answers through diedCharged() rather than isPowered().
        if (chargedItself) {
            return dead instanceof CreeperColossusEntity colossus
                    ? colossus.diedCharged()
                    : dead instanceof PowerableMob mob && mob.isPowered();
        }
        return chargedBlast(source);
    }

    // ---- the body, in its own coordinates ----------------------------------

    /** The solid part of the head, in model pixels. */
    public Box body() {
        // Fills body and visual for a colossus on first use.
        measure();
        return body;
    }

    /** The model y the head rests on. */
    public float ground() {
        // Model y grows downward, so the largest y is the face the head rests on: 0 for the
        // ancients.
        return body().maxY;
    }

    /** Everything drawn with the head, in model pixels. */
    public Box visual() {
        measure();
        return visual;
    }

    /** The factor that makes the body exactly {@link #across} blocks wide. */
    public float scale() {
        // Ancient zombie: 2 * 16 / 8 = 4.
        return across * 16f / body().width();
    }

    /** Height of the body, in blocks. */
    public double height() {
        // Ancient zombie: 8 pixels * 4 / 16 = 2 blocks.
        return (body().maxY - body().minY) * scale() / 16.0;
    }

    /** Front to back depth of the body, in blocks. */
    public double depthBlocks() {
        return body().depth() * scale() / 16.0;
    }

    /** Whole blocks the head takes up upward. */
    public int up() {
        // Iron golem: 10 * 4 / 16 = 2.5 blocks, ceil(2.25) = 3 cells. Never less than one.
        return Math.max(1, (int) Math.ceil(height() - SLIVER));
    }

    /** Whole blocks the head takes up front to back. */
    public int deep() {
        // SLIVER lets a size just over a whole block round down: warden depth 10 * 2 / 16 = 1.25,
        // ceil(1.0) = 1 cell.
        return Math.max(1, (int) Math.ceil(depthBlocks() - SLIVER));
    }

    /** Which of the cells across holds the chin. */
    public int chinAcross() {
        // Left of centre for even widths: across 2 gives 0, 3 gives 1, 4 gives 1.
        return (across - 1) / 2;
    }

    /** The block at this offset from the chin, for a head looking toward {@code facing}. */
    public BlockPos cell(BlockPos chin, Direction facing, int x, int y, int z) {
        // x runs toward the facing's clockwise side, z backward, y up; column chinAcross() is the
        // chin.
        return chin.relative(facing.getClockWise(), x - chinAcross()).relative(facing.getOpposite(), z).above(y);
    }

    /** The inverse of {@link #cell}: the chin for a block at this offset. */
    public BlockPos chin(BlockPos pos, Direction facing, int x, int y, int z) {
        // Must stay the exact inverse of cell(); the z step goes toward facing.
        return pos.relative(facing.getClockWise(), chinAcross() - x).relative(facing.getOpposite(), -z).below(y);
    }

    /**
     * A point given in blocks across, up and back from the chin's cell, turned to
     * {@code facing} and relative to that cell.
     */
    public Vec3 local(Direction facing, double a, double y, double t) {
        // The result is measured from the chin cell's minimum corner. Where a direction steps
        // negative, the value is mirrored as 1 - value so 0 lands on the cell's far edge: stepping
        // -X with sa = 0 gives x = 1, sa = 2 gives x = -1.
        Direction side = facing.getClockWise();
        Direction away = facing.getOpposite();
        double sa = a - chinAcross();
        double x = 0, z = 0;
        if (side.getStepX() != 0) x += side.getStepX() > 0 ? sa : 1 - sa;
        else z += side.getStepZ() > 0 ? sa : 1 - sa;
        if (away.getStepX() != 0) x += away.getStepX() > 0 ? t : 1 - t;
        else z += away.getStepZ() > 0 ? t : 1 - t;
        return new Vec3(x, y, z);
    }

    public Vec3 middle(Direction facing) {
        // Centre of the footprint at ground level: across / 2 and deep() / 2.
        return local(facing, 0.5 * across, 0, 0.5 * deep());
    }

    /** The part of the head inside one cell, cached per facing and cell. */
    public VoxelShape shape(Direction facing, int x, int y, int z) {
        VoxelShape[][][][] all = shapes;
        // Not locked: concurrent first calls may each build a table, but measureShape gives the
        // same result each time and one assignment publishes it.
        if (all == null) {
            // Every facing and every cell of a 4x4x4 frame, built once.
            all = new VoxelShape[4][4][4][4];
            for (Direction f : Direction.Plane.HORIZONTAL) {
                for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) for (int k = 0; k < 4; k++) {
                    all[f.get2DDataValue()][i][j][k] = measureShape(f, i, j, k);
                }
            }
            shapes = all;
        }
        // Heads wider, taller or deeper than 4 cells have no shape past index 3.
        if (x < 0 || y < 0 || z < 0 || x > 3 || y > 3 || z > 3) return Shapes.empty();
        // get2DDataValue is 0..3 only for horizontal directions, so facing must be horizontal.
        return all[facing.get2DDataValue()][x][y][z];
    }

    private VoxelShape measureShape(Direction facing, int x, int y, int z) {
        // Cells past the head's own size are empty.
        if (x >= across || y >= up() || z >= deep()) return Shapes.empty();

        // The body is centred front to back within the whole cells it takes up.
        double d = depthBlocks();
        // Warden: deep 1, d 1.25, front -0.125, so the body overhangs the cell by an eighth at
        // each end and the clamp trims it.
        double front = 0.5 * deep() - 0.5 * d;

        // Across always fills the whole cell; the top cell is cut at the body's height.
        double a0 = x, a1 = x + 1, y0 = y, y1 = Math.min(y + 1.0, height());
        double t0 = Math.max(z, front), t1 = Math.min(z + 1.0, front + d);
        // Empty when the body ends before this cell.
        if (y1 <= y0 || t1 <= t0) return Shapes.empty();

        // Shift the corners into this cell's own coordinates.
        BlockPos at = cell(BlockPos.ZERO, facing, x, y, z);
        // Min and max are taken after the turn because a mirrored axis swaps which corner is
        // smaller.
        Vec3 p = local(facing, a0, y0, t0).subtract(at.getX(), at.getY(), at.getZ());
        Vec3 q = local(facing, a1, y1, t1).subtract(at.getX(), at.getY(), at.getZ());
        return Shapes.box(
                clamp(Math.min(p.x, q.x)), clamp(Math.min(p.y, q.y)), clamp(Math.min(p.z, q.z)),
                clamp(Math.max(p.x, q.x)), clamp(Math.max(p.y, q.y)), clamp(Math.max(p.z, q.z)));
    }

    /**
     * Keeps each edge inside the unit cell for Shapes.box.
     */
    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** How far, in blocks, the drawn model reaches from the body's centre axis or its ground. */
    public float reach() {
        Box v = visual();
        Box b = body();
        float cx = 0.5F * (b.minX + b.maxX);
        float cz = 0.5F * (b.minZ + b.maxZ);
        float x = Math.max(Math.abs(v.minX - cx), Math.abs(v.maxX - cx));
        float z = Math.max(Math.abs(v.minZ - cz), Math.abs(v.maxZ - cz));
        // Ancient zombie: sideways 4.5, up 0 - (-8.5) = 8.5, so 8.5 * 4 / 16 = 2.125 blocks.
        return Math.max(Math.max(x, z), Math.max(ground() - v.minY, v.maxY - ground())) * scale() / 16F;
    }

    /**
     * Synchronized so a colossus model is measured once; for the ancients body was given, so this
     * returns at once.
     */
    private synchronized void measure() {
        if (body != null) return;

        ColossusShape s = shape.get();
        int head = headPart.get();
        List<ColossusShape.Part> parts = s.parts();
        Box main = Box.EMPTY, all = Box.EMPTY;

        // Poses relative to the head; parents are expected before their children, so one pass suffices.
        Matrix4f[] pose = new Matrix4f[parts.size()];
        // The head is the origin, so body and visual come out in the head's own frame.
        pose[head] = new Matrix4f();
        for (ColossusShape.Part p : parts) {
            // With parents listed first, a missing parent pose leaves only parts not under the
            // head. p.index must be below parts.size().
            if (p.index == head || p.parent < 0 || pose[p.parent] == null) continue;
            pose[p.index] = new Matrix4f(pose[p.parent]).translate(p.px, p.py, p.pz).rotateZYX(p.rz, p.ry, p.rx);
        }

        for (ColossusShape.Part p : parts) {
            Matrix4f m = pose[p.index];
            // Not attached to the head.
            if (m == null) continue;
            // Only the head part and whatever hangs under its "jaw" child are solid; other
            // attached parts add to visual only.
            boolean solid = p.index == head || under(parts, p, head, "jaw");
            for (ColossusShape.Box b : p.boxes()) {
                Box box = Box.EMPTY;
                // The eight corners of the box, grown by its inflation.
                for (int i = 0; i < 8; i++) {
                    Vector3f v = m.transformPosition(new Vector3f(
                            (i & 1) == 0 ? b.x() - b.gx() : b.x() + b.w() + b.gx(),
                            (i & 2) == 0 ? b.y() - b.gy() : b.y() + b.h() + b.gy(),
                            (i & 4) == 0 ? b.z() - b.gz() : b.z() + b.d() + b.gz()));
                    // Bounding the turned corners gives the axis-aligned hull of a rotated box.
                    box = box.with(v.x, v.y, v.z);
                }
                all = all.union(box);
                if (solid) main = main.union(box);
            }
        }

        body = main;
        visual = all;
    }

    /** Whether the ancestor of {@code p} that is a direct child of {@code head} has this name. */
    private static boolean under(List<ColossusShape.Part> parts, ColossusShape.Part p, int head, String name) {
        // p itself counts when it is a direct child of head; reaching a root without meeting head
        // gives false.
        for (ColossusShape.Part at = p; at.parent >= 0; at = parts.get(at.parent)) {
            if (at.parent == head) return at.name.equals(name);
        }
        return false;
    }

    /** Model pixels, the way the model itself counts them. */
    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        /**
         * Inverted, so the first with() or union() replaces every bound.
         */
        static final Box EMPTY = new Box(
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

        static Box of(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            return new Box(minX, minY, minZ, maxX, maxY, maxZ);
        }

        Box with(float x, float y, float z) {
            return new Box(
                    Math.min(minX, x), Math.min(minY, y), Math.min(minZ, z),
                    Math.max(maxX, x), Math.max(maxY, y), Math.max(maxZ, z));
        }

        Box union(Box o) {
            return new Box(
                    Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                    Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
        }

        public float width() {
            return maxX - minX;
        }

        public float depth() {
            return maxZ - minZ;
        }

        public float centreX() {
            return 0.5F * (minX + maxX);
        }

        public float centreZ() {
            return 0.5F * (minZ + maxZ);
        }
    }
}
