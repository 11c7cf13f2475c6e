/*
 * Lets a player cast the block item in their main hand into the world in one of three shapes
 * around the block they aim at. apply is the entry point: it checks eligibility, rate-limits
 * through LAST, clamps the size, finds the aimed block with aim, gets the target cells from
 * positions, then asks placement for a state per cell and sets it through place. The LAST map is
 * shared by all calls and keyed by player UUID; forget clears one entry. A sound and an
 * advancement follow only when at least one block was laid.
 */
package com.welnorex.divinity.miracle;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Server side of <b>Shaping</b>: the Deity's material rises, flows and hardens where they look. */
public final class Shaping {

    /**
     * Shape ids; apply folds any int into 0..2 with floorMod, so SHAPES is their count, e.g. -1
     * becomes 2 (REPLACE).
     */
    public static final int EXTEND = 0, COLUMN = 1, REPLACE = 2, SHAPES = 3;

    /** The hard ceiling on a single conjuring, blocks changed. */
    public static final int MAX_BLOCKS = 1024;

    /**
     * Game tick before which a player's next apply is refused; written by apply, removed by
     * forget.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private Shaping() {}

    /**
     * Dropping the entry lets the player's next apply through without waiting for the gate.
     */
    static void forget(Player player) {
        LAST.remove(player.getUUID());
    }

    /**
     * Any id other than COLUMN or REPLACE falls to the extend key.
     */
    public static String shapeKey(int shape) {
        return switch (shape) {
            case COLUMN -> "shaping.divinity.column";
            case REPLACE -> "shaping.divinity.replace";
            default -> "shaping.divinity.extend";
        };
    }

    /** Largest size the Deity may choose for a shape; a True Deity reaches further. */
    public static int maxSize(Player player, int shape) {
        boolean truly = AscensionState.getStage(player) == AscensionStage.TRUE_DEITY;
        // COLUMN size is a length in blocks (32, or 48 for a True Deity); the other shapes use it
        // as a radius in the struck plane (8 or 12).
        return shape == COLUMN ? (truly ? 48 : 32) : (truly ? 12 : 8);
    }

    /** How far the Deity can reach; it grows with their scale, never below the base range. */
    public static double range(Player player) {
        // E.g. scale 4 gives 32 × 2 = 64 blocks; scale 0.5 is raised to 1 and gives 32.
        return 32.0 * Math.sqrt(Math.max(1.0, player.getScale()));
    }

    /** The block the Deity is looking at within range, or null when none is hit. */
    public static BlockHitResult aim(Level level, Player player, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(range(player)));
        // The ray runs from the eye along the view vector for the full range, tests block outlines
        // and ignores fluids.
        BlockHitResult hit = SableCompat.clip(level, new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /**
     * The cells a shape would change, spreading breadth-first from the aimed block.
     */
    public static List<BlockPos> positions(Level level, BlockHitResult hit, int shape, int size) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos origin = hit.getBlockPos();
        Direction face = hit.getDirection();

        // A column grows outward from the struck face one cell at a time and stops at the first
        // unloaded or non-replaceable cell, so it never passes through an obstacle.
        if (shape == COLUMN) {
            BlockPos.MutableBlockPos at = origin.mutable();
            for (int i = 0; i < size; i++) {
                at.move(face);
                if (!level.isLoaded(at) || !level.getBlockState(at).canBeReplaced()) {
                    break; // it meets something and halts
                }
                out.add(at.immutable());
            }
            return out;
        }

        // EXTEND and REPLACE flood-fill from the aimed block; with sizes clamped to 12, the square
        // holds at most 25 × 25 = 625 cells, below MAX_BLOCKS.
        BlockState aimed = level.getBlockState(origin);
        Direction.Axis axis = face.getAxis();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(origin);
        seen.add(origin);
        while (!queue.isEmpty() && out.size() < MAX_BLOCKS) {
            BlockPos at = queue.poll();
            BlockState state = level.getBlockState(at);
            // REPLACE matches any state of the aimed block; EXTEND matches any non-air block with
            // a collision shape. Non-members are neither kept nor expanded, so the fill only
            // crosses connected members.
            boolean member = shape == REPLACE
                    ? state.is(aimed.getBlock())
                    : (!state.isAir() && !state.getCollisionShape(level, at).isEmpty());
            if (!member) continue;
            if (shape == REPLACE) {
                if (replaceable(level, at, state)) out.add(at);
            } else {
                // EXTEND lays its block one step out from each member along the struck face,
                // growing the surface by one layer.
                BlockPos above = at.relative(face);
                if (level.isLoaded(above) && level.getBlockState(above).canBeReplaced()) out.add(above);
            }
            for (Direction d : Direction.values()) {
                // Skipping both directions on the face's axis leaves four neighbours in the plane.
                if (d.getAxis() == axis) continue; // stays in the plane of the face you struck
                BlockPos next = at.relative(d);
                // Because the axis coordinate never changes, this cube bound is in effect a square
                // of side 2 × size + 1.
                if (Math.abs(next.getX() - origin.getX()) > size
                        || Math.abs(next.getY() - origin.getY()) > size
                        || Math.abs(next.getZ() - origin.getZ()) > size) continue;
                // seen.add is false for a cell already met, so each cell is queued at most once;
                // unloaded cells are never queued.
                if (level.isLoaded(next) && seen.add(next)) queue.add(next);
            }
        }
        return out;
    }

    /** Replace leaves block entities, unbreakable blocks and air alone. */
    private static boolean replaceable(Level level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks an unbreakable block, such as bedrock's -1.
        return !state.hasBlockEntity() && state.getDestroySpeed(level, pos) >= 0f && !state.isAir();
    }

    /** What the Deity may cast with, or empty when nothing valid is held. */
    public static ItemStack material(Player player) {
        ItemStack held = player.getMainHandItem();
        // The palette check looks at a plain stack of the held item, so the held stack's count and
        // components are not what is judged.
        return held.getItem() instanceof BlockItem && PaletteRules.allowed(new ItemStack(held.getItem()), player.level())
                ? held
                : ItemStack.EMPTY;
    }

    public static void apply(ServerPlayer player, int shape, int size) {
        if (!PaletteRules.canUse(player) || DivineMiracles.chosen(player) != DivineMiracle.SHAPING || !player.isAlive()) return;
        long now = player.level().getGameTime();
        Long gate = LAST.get(player.getUUID());
        // E.g. gate 104 at tick 100 refuses the call; a gate more than 64 ticks ahead does not
        // block.
        if (gate != null && now < gate && gate - now <= 64) return;
        // The gate is set before any further check, so even an attempt that lays nothing costs
        // four ticks.
        LAST.put(player.getUUID(), now + 4);
        ItemStack held = player.getMainHandItem();
        // The palette check from material is repeated here because the BlockItem binding is needed
        // for placement.
        if (!(held.getItem() instanceof BlockItem item) || !PaletteRules.allowed(new ItemStack(held.getItem()), player.level())) return;
        // E.g. size 0 becomes 1, and size 50 for a COLUMN below True Deity becomes 32.
        size = Math.max(1, Math.min(size, maxSize(player, shape)));
        shape = Math.floorMod(shape, SHAPES);
        ServerLevel level = player.serverLevel();
        BlockHitResult hit = aim(level, player, 1.0f);
        if (hit == null) return;
        int laid = 0;
        BlockState sound = null;
        for (BlockPos pos : positions(level, hit, shape, size)) {
            BlockState state = placement(player, item, held, pos, hit.getDirection());
            // A cell that fails placement or the player's interaction and game-mode build checks
            // is skipped, and the loop goes on.
            if (state == null || !player.mayInteract(level, pos) || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) continue;
            BlockState old = level.getBlockState(pos);
            // REPLACE skips cells already holding the target block, and posts a BreakEvent for the
            // old block so a handler can veto its removal.
            if (shape == REPLACE
                    && (old.is(state.getBlock())
                    || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, old, player)).isCanceled())) continue;
            // isUnobstructed refuses a cell whose new shape would overlap an entity's collision
            // box.
            if (!level.isUnobstructed(state, pos, CollisionContext.of(player)) || !place(level, player, pos, state, hit.getDirection())) continue;
            laid++;
            sound = state;
        }
        // Large casts lengthen the gate by a tick per 64 blocks, e.g. 200 laid sets it to now + 4
        // + 3.
        if (laid > 64) LAST.put(player.getUUID(), now + 4 + laid / 64);
        if (laid > 0) {
            DivinityAdvancements.award(player, "shaping");
        }
        // The place sound comes from the last block laid and is played at the aimed block with a
        // null player, so the caster hears it too.
        if (laid > 0 && sound != null) {
            SoundType type = sound.getSoundType(level, hit.getBlockPos(), player);
            level.playSound(null, hit.getBlockPos(), type.getPlaceSound(), SoundSource.BLOCKS,
                    1f, type.getPitch() * 0.8f);
            level.playSound(null, hit.getBlockPos(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.2f, 1.4f);
        }
    }

    private static boolean place(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, Direction face) {
        // The previous capture flag and list size are saved so an outer capture is restored and
        // its earlier snapshots stay untouched.
        boolean capturing = level.captureBlockSnapshots;
        int from = level.capturedBlockSnapshots.size();
        level.captureBlockSnapshots = true;
        boolean set;
        try {
            // Flag 3 updates neighbours and sends the change to clients.
            set = level.setBlock(pos, state, 3);
        } finally {
            level.captureBlockSnapshots = capturing;
        }
        List<BlockSnapshot> captured = new ArrayList<>(level.capturedBlockSnapshots.subList(
                from, level.capturedBlockSnapshots.size()));
        // Only the snapshots this call added are taken out of the level's list.
        level.capturedBlockSnapshots.subList(from, level.capturedBlockSnapshots.size()).clear();
        if (!set || captured.isEmpty()) return false;
        // A cancelled place event rolls the change back in reverse order of capture, with
        // restoringBlockSnapshots set while each snapshot restores.
        if (EventHooks.onBlockPlace(player, captured.get(0), face)) {
            for (int i = captured.size() - 1; i >= 0; i--) {
                BlockSnapshot snapshot = captured.get(i);
                level.restoringBlockSnapshots = true;
                try { snapshot.restore(snapshot.getFlags() | Block.UPDATE_CLIENTS); }
                finally { level.restoringBlockSnapshots = false; }
            }
            return false;
        }
        // setBlock under capture defers onPlace and neighbour notification, so both are replayed
        // here for each captured change.
        for (BlockSnapshot snapshot : captured) {
            BlockState was = snapshot.getState(), now = level.getBlockState(snapshot.getPos());
            now.onPlace(level, snapshot.getPos(), was, false);
            level.markAndNotifyBlock(snapshot.getPos(), level.getChunkAt(snapshot.getPos()),
                    was, now, snapshot.getFlags(), 512);
        }
        return true;
    }

    private static BlockState placement(ServerPlayer player, BlockItem item, ItemStack held, BlockPos pos, Direction face) {
        // Builds a hit on the shared face of the neighbour behind the cell, e.g. face UP at
        // (0,65,0) gives hit point (0.5,65.0,0.5) on clicked block (0,64,0), so the context places
        // at pos as if clicking that face.
        BlockHitResult at = new BlockHitResult(Vec3.atCenterOf(pos).add(
                Vec3.atLowerCornerOf(face.getOpposite().getNormal()).scale(0.5)), face, pos.relative(face.getOpposite()), false);
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, held, at);
        BlockState state = item.getBlock().getStateForPlacement(context);
        // Null means the block refuses this spot, either from getStateForPlacement or because it
        // cannot survive there.
        return state != null && state.canSurvive(player.level(), pos) ? state : null;
    }
}
