package com.welnorex.divinity.block.gem;

import com.welnorex.divinity.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * An empyrean gem, built from a cluster of blocks. One block of the cluster — the one at offset (0, 0, 0) — carries the
 * {@link GemBlockEntity}. Breaking any cell breaks them all and the whole gem drops as one item.
 */
public final class GemBlock extends Block implements EntityBlock {
	/** The cell's position in the cluster; horizontal axes hold an {@link #index} of the block offset. */
	public static final IntegerProperty X = IntegerProperty.create("x", 0, 4);
	/**
	 * Y runs 0..7, the 4 * OFFSET rows of the shape table. X and Z run 0..4, which are offsets
	 * -2..2.
	 */
	public static final IntegerProperty Y = IntegerProperty.create("y", 0, 7);
	public static final IntegerProperty Z = IntegerProperty.create("z", 0, 4);

	/** Sizes the shape table: 2 * OFFSET + 1 indices across, 4 * OFFSET up (also the slices sampled per block). */
	private static final int OFFSET = 2;

	/**
	 * Set while onRemove clears the other cells. Each setBlock calls onRemove again, and without
	 * this flag every cell would restart the cascade and drop another gem.
	 */
	private static boolean removing;
	/** The cell a creative player is breaking — the gem drops nothing then. */
	@Nullable
	private static BlockPos breakingInCreative;

	private final GemShape.Kind kind;
	private final VoxelShape[][][] shapes;

	public GemBlock(GemShape.Kind kind, BlockBehaviour.Properties properties) {
		super(properties);
		this.kind = kind;
		// Shapes are sampled once per block, not per state; each state looks its shape up by its three indices.
		this.shapes = makeShapes();
		registerDefaultState(stateDefinition.any().setValue(X, 0).setValue(Y, 0).setValue(Z, 0));
	}

	public GemShape.Kind kind() {
		return this.kind;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(X, Y, Z);
	}

	/** The block offset a state index stands for: 0 → 0, 1 → -1, 2 → 1, 3 → -2, 4 → 2. */
	public static int offset(int index) {
		// Odd indices are negative: 3 gives -(4)/2 = -2. Even indices are positive: 4 gives 2.
		return index == 0 ? 0 : (index % 2 == 1 ? -(index + 1) / 2 : index / 2);
	}

	/** The state index for a block offset — the inverse of {@link #offset}. */
	public static int index(int offset) {
		// An offset of -2 gives 3 and an offset of 2 gives 4. Offsets outside -2..2 fall outside
		// the X and Z ranges.
		return offset == 0 ? 0 : (offset < 0 ? -2 * offset - 1 : 2 * offset);
	}

	/** The state a cell at (dx, y, dz) block-offsets from the base takes. */
	public BlockState cellState(int dx, int y, int dz) {
		return defaultBlockState().setValue(X, index(dx)).setValue(Y, y).setValue(Z, index(dz));
	}

	/** The bottom-centre cell — the one that carries the entity. */
	public static boolean first(BlockState state) {
		return state.getValue(X) == 0 && state.getValue(Y) == 0 && state.getValue(Z) == 0;
	}

	/** The floor cell of the gem this cell belongs to. */
	public static BlockPos base(BlockPos pos, BlockState state) {
		// A cell in state (x=3, y=2, z=2), which is offset (-2, 2, 1), at (10, 64, 10) has its
		// base at (12, 62, 9).
		return pos.offset(-offset(state.getValue(X)), -state.getValue(Y), -offset(state.getValue(Z)));
	}

	public int half() {
		return kind.cellsAcross() / 2;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// With OFFSET 2 the table is 5×8×5, the same as the property ranges. The clamps keep a
		// lookup in range if the two ever differ.
		int ix = Math.min(state.getValue(X), shapes.length - 1);
		int iy = Math.min(state.getValue(Y), shapes[0].length - 1);
		int iz = Math.min(state.getValue(Z), shapes[0][0].length - 1);
		return shapes[ix][iy][iz];
	}

	/**
	 * Each cell's share of the gem's shape, sampled in horizontal slices of the gem's profile and clipped to the cell.
	 */
	private VoxelShape[][][] makeShapes() {
		int half = half();
		int up = kind.cellsUp();
		var shapes = new VoxelShape[OFFSET * 2 + 1][OFFSET * 4][OFFSET * 2 + 1];
		for (int ix = 0; ix < shapes.length; ix++)
			for (int iy = 0; iy < shapes[ix].length; iy++)
				for (int iz = 0; iz < shapes[ix][iy].length; iz++)
					shapes[ix][iy][iz] = Shapes.empty();

		float scale = kind.placed();
		// Shrinks the profile radius to the polygon's flats, with a little slack.
		float inscribe = (float) Math.cos(Math.PI / kind.sides()) * 0.95f;

		for (int cy = 0; cy < up; cy++) {
			for (int sub = 0; sub < OFFSET * 4; sub++) {
				// Each cell row is cut into 8 slices. For example, cy = 1 and sub = 3 give ya =
				// 1.375 and yb = 1.5.
				double ya = cy + sub / (double) (OFFSET * 4);
				double yb = ya + 1.0 / (OFFSET * 4);
				// The slice's mid-height measured from the gem centre, in units of the placed
				// scale.
				float u = (float) (((ya + yb) * 0.5 - kind.centreY()) / scale);
				double half2d = GemShape.radiusAt(kind, u) * inscribe * scale;
				// Slices narrower than 0.06 of a block add nothing.
				if (half2d < 0.06) continue;
				// The cross-section is approximated by a square and two crossed bars.
				for (double[] box : new double[][] { { 0.7 * half2d, 0.7 * half2d }, { half2d, 0.4 * half2d }, { 0.4 * half2d, half2d } }) {
					// Boxes are centred on the middle of the base cell, in block units from the
					// base.
					double ax = 0.5 - box[0];
					double bx = 0.5 + box[0];
					double az = 0.5 - box[1];
					double bz = 0.5 + box[1];
					for (int dx = -half; dx <= half; dx++) {
						for (int dz = -half; dz <= half; dz++) {
							// Clips the box to the cell that spans [dx, dx + 1]. Slivers thinner
							// than 0.01 are skipped.
							double ox = Math.max(ax, dx);
							double cx = Math.min(bx, dx + 1);
							double oz = Math.max(az, dz);
							double cz = Math.min(bz, dz + 1);
							if (cx - ox < 0.01 || cz - oz < 0.01) continue;
							// Shifts the clipped part into the cell's own 0..1 space.
							VoxelShape part = Shapes.box(ox - dx, ya - cy, oz - dz, cx - dx, yb - cy, cz - dz);
							int kx = index(dx);
							int kz = index(dz);
							// cy indexes the Y row directly. A half above OFFSET or a cellsUp
							// above 4 * OFFSET would run past the table.
							shapes[kx][cy][kz] = Shapes.or(shapes[kx][cy][kz], part);
						}
					}
				}
			}
		}

		for (int ix = 0; ix < shapes.length; ix++)
			for (int iy = 0; iy < shapes[ix].length; iy++)
				for (int iz = 0; iz < shapes[ix][iy].length; iz++)
					shapes[ix][iy][iz] = shapes[ix][iy][iz].optimize();
		return shapes;
	}

	/** No block model is drawn for the cells. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	/** Full brightness: a face does not dim with the block it touches. */
	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
		return 1.0f;
	}

	/** Cells cast no shadow: sunlight passes them. */
	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
		return 0;
	}

	@Override
	public @org.jetbrains.annotations.Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only the base cell gets an entity. Every other cell returns null.
		return first(state) ? new GemBlockEntity(pos, state) : null;
	}

	@Override
	public @org.jetbrains.annotations.Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Also returns null for non-base cells, which never have an entity to tick.
		if (type != ModBlockEntities.GEM.get() || !first(state)) return null;
		if (level.isClientSide) return (l, pos, s, e) -> GemBlockEntity.clientTick(l, pos, kind);
		return (l, pos, s, e) -> GemBlockEntity.serverTick(l, pos, this, (GemBlockEntity) e);
	}

	/** Picked, the gem is the item. */
	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
		return new ItemStack(asItem());
	}

	/** Remembers a cell broken by a creative player, so that break drops no item. */
	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Runs on the server, and only while the cell still holds this state. A survival break
		// writes null, so an old creative position does not linger.
		if (!level.isClientSide && level.getBlockState(pos) == state)
			breakingInCreative = player.isCreative() ? pos.immutable() : null;
		return super.playerWillDestroy(level, pos, state, player);
	}

	/** Statistics and exhaustion only — the gem drops its item exactly once, from {@code onRemove} below. */
	@Override
	public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @org.jetbrains.annotations.Nullable BlockEntity blockEntity, ItemStack tool) {
		// Skips super, so no loot table drop happens here.
		player.awardStat(Stats.BLOCK_MINED.get(this));
		player.causeFoodExhaustion(0.005f);
	}

	/** Breaking any cell removes them all and drops one item. */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		// A change to another state of this same block is not a break. A cell cleared by the
		// cascade (removing) is handled by the outer call.
		if (newState.is(this) || removing || level.isClientSide) {
			super.onRemove(state, level, pos, newState, isMoving);
			return;
		}
		// Read and cleared before the cascade, so a later break starts fresh.
		boolean inCreative = pos.equals(breakingInCreative);
		breakingInCreative = null;
		removing = true;
		try {
			BlockPos base = base(pos, state);
			int half = half();
			int shown = 0;
			for (int dx = -half; dx <= half; dx++) {
				for (int cy = 0; cy < kind.cellsUp(); cy++) {
					for (int dz = -half; dz <= half; dz++) {
						BlockPos cell = base.offset(dx, cy, dz);
						// Skips the broken cell and any cell that does not hold exactly its
						// expected state, such as another block or another gem's cell.
						if (cell.equals(pos) || !level.getBlockState(cell).equals(cellState(dx, cy, dz))) continue;
						// Break particles are capped at 6 cells.
						if (shown++ < 6) level.levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, cell, Block.getId(level.getBlockState(cell)));
						// UPDATE_SUPPRESS_DROPS stops each cell from dropping on its own.
						level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
					}
				}
			}
			if (!inCreative) {
				var drop = new ItemEntity(level, base.getX() + 0.5, base.getY() + 0.6, base.getZ() + 0.5, new ItemStack(asItem()));
				drop.setDefaultPickUpDelay();
				level.addFreshEntity(drop);
			}
		} finally {
			// Reset in finally, so a failure does not leave every later removal ignored.
			removing = false;
		}
		super.onRemove(state, level, pos, newState, isMoving);
	}
}
