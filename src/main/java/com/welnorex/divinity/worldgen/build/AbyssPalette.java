/*
 * Maps each plan material code to a Minecraft block state through one array indexed by the code.
 * The array is filled on the first call to state, after the ModBlocks registry objects can be
 * resolved, and is reused for every later lookup. Directional variants such as pillars, chains,
 * bars, rails, stairs and end rods are stored as separate codes with their orientation already
 * set, so callers pick a code rather than adjusting properties.
 */
package com.welnorex.divinity.worldgen.build;

import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * The block-state palette for plan material codes, built lazily on first use from the registry objects
 * ({@code ModBlocks}).
 */
public final class AbyssPalette {

    /**
     * Null until the first lookup; volatile so a thread that sees the array also sees every slot
     * that build wrote before it was published.
     */
    private static volatile BlockState[] states;

    private AbyssPalette() {}

    /** The state for a plan material code. */
    public static BlockState state(int mat) {
        // Reads the field once into a local so the null check and the index use the same array.
        // Two threads can both find it null and each build one; build reads the same registry
        // objects both times, and the later write replaces the earlier.
        BlockState[] s = states;
        if (s == null) {
            s = build();
            states = s;
        }
        // A code outside 0 to Mat.COUNT - 1, including a negative one, throws
        // ArrayIndexOutOfBoundsException.
        return s[mat];
    }

    private static BlockState[] build() {
        // One slot per material code; the check at the end makes every code below Mat.COUNT need
        // an entry here.
        BlockState[] s = new BlockState[Mat.COUNT];
        s[Mat.AIR] = Blocks.AIR.defaultBlockState();
        s[Mat.BEDROCK] = Blocks.BEDROCK.defaultBlockState();
        s[Mat.SMOOTH] = ModBlocks.SMOOTH_BEDROCK.get().defaultBlockState();
        s[Mat.BRICK] = ModBlocks.BEDROCK_BRICK.get().defaultBlockState();
        s[Mat.TILES] = ModBlocks.BEDROCK_TILES.get().defaultBlockState();
        BlockState pillar = ModBlocks.BEDROCK_PILLAR.get().defaultBlockState();
        // One pillar block in three axis states, one code per axis.
        s[Mat.PILLAR] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        s[Mat.PILLAR_X] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        s[Mat.PILLAR_Z] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        s[Mat.GLIMMER] = ModBlocks.GLIMMERING_BEDROCK.get().defaultBlockState();
        s[Mat.BARRIER] = ModBlocks.ABYSSAL_BARRIER.get().defaultBlockState();
        BlockState slab = ModBlocks.SMOOTH_BEDROCK_SLAB.get().defaultBlockState();
        s[Mat.SLAB] = slab.setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        s[Mat.SLAB_TOP] = slab.setValue(SlabBlock.TYPE, SlabType.TOP);
        BlockState stairs = ModBlocks.SMOOTH_BEDROCK_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT);
        Direction[] dirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        // Relies on the four codes from STAIRS_N, and the four from STAIRS_N_TOP, running in the
        // order north, south, east, west; e.g. STAIRS_N + 2 gets an east-facing bottom-half stair.
        for (int i = 0; i < 4; i++) {
            s[Mat.STAIRS_N + i] = stairs.setValue(StairBlock.FACING, dirs[i]).setValue(StairBlock.HALF, Half.BOTTOM);
            s[Mat.STAIRS_N_TOP + i] = stairs.setValue(StairBlock.FACING, dirs[i]).setValue(StairBlock.HALF, Half.TOP);
        }
        s[Mat.SEAL] = ModBlocks.ABYSSAL_SEAL.get().defaultBlockState();
        BlockState chain = Blocks.CHAIN.defaultBlockState();
        s[Mat.CHAIN] = chain.setValue(ChainBlock.AXIS, Direction.Axis.Y);
        s[Mat.CHAIN_X] = chain.setValue(ChainBlock.AXIS, Direction.Axis.X);
        s[Mat.CHAIN_Z] = chain.setValue(ChainBlock.AXIS, Direction.Axis.Z);
        BlockState bars = Blocks.IRON_BARS.defaultBlockState();
        // BARS_X connects east and west, BARS_Z north and south, and BARS_CROSS all four sides.
        // BARS_POST keeps the default state with no side set here.
        s[Mat.BARS_X] = bars.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true);
        s[Mat.BARS_Z] = bars.setValue(CrossCollisionBlock.NORTH, true).setValue(CrossCollisionBlock.SOUTH, true);
        s[Mat.BARS_CROSS] = bars.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true)
                .setValue(CrossCollisionBlock.NORTH, true).setValue(CrossCollisionBlock.SOUTH, true);
        s[Mat.BARS_POST] = bars;
        s[Mat.SOUL_LANTERN_HANGING] = Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        s[Mat.SOUL_LANTERN] = Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false);
        s[Mat.WATER] = Blocks.WATER.defaultBlockState();
        s[Mat.LIGHT] = Blocks.LIGHT.defaultBlockState();
        s[Mat.SAND] = Blocks.SAND.defaultBlockState();
        s[Mat.RAIL_X] = Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST);
        s[Mat.RAIL_Z] = Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.NORTH_SOUTH);
        s[Mat.COBWEB] = Blocks.COBWEB.defaultBlockState();
        s[Mat.END_ROD_DOWN] = Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN);
        s[Mat.END_ROD_UP] = Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP);
        s[Mat.TINTED_GLASS] = Blocks.TINTED_GLASS.defaultBlockState();
        s[Mat.CRYING_OBSIDIAN] = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        s[Mat.SOUL_SAND] = Blocks.SOUL_SAND.defaultBlockState();
        s[Mat.SOUL_FIRE] = Blocks.SOUL_FIRE.defaultBlockState();
        s[Mat.BONE] = Blocks.BONE_BLOCK.defaultBlockState();
        s[Mat.POLISHED_BLACKSTONE] = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState ward = ModBlocks.ABYSSAL_BARS.get().defaultBlockState();
        s[Mat.WARD_BARS_X] = ward.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true);
        s[Mat.WARD_BARS_Z] = ward.setValue(CrossCollisionBlock.NORTH, true)
                .setValue(CrossCollisionBlock.SOUTH, true);
        s[Mat.THRESHOLD_STONE] = ModBlocks.THRESHOLD_STONE.get().defaultBlockState();
        s[Mat.HYPERCUBE_GATE] = ModBlocks.HYPERCUBE_GATE.get().defaultBlockState();
        // Any code left unassigned above stops the build with its index, so state never hands out
        // a null.
        for (int i = 0; i < s.length; i++) {
            if (s[i] == null) {
                throw new IllegalStateException("No block state for material " + i);
            }
        }
        return s;
    }
}
