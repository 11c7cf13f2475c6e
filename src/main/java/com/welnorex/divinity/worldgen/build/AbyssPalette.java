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
     * Read once and written once after a full build, so a reader never sees a half-filled array.
     * Two threads may both build; the arrays hold the same states, so whichever write lands last
     * is fine. Nothing from ModBlocks is resolved until a state is first requested.
     */
    private static volatile BlockState[] states;

    private AbyssPalette() {}

    /** The state for a plan material code. */
    public static BlockState state(int mat) {
        // Local copy so the null check and the index use the same array.
        BlockState[] s = states;
        if (s == null) {
            s = build();
            states = s;
        }
        // The plan material code is the array index. Codes outside 0..47 throw
        // ArrayIndexOutOfBoundsException; Draft filters -1 before anything reaches a canvas.
        return s[mat];
    }

    private static BlockState[] build() {
        // The array length fixes the valid code range 0..47. Plans store these indices, so moving
        // an entry changes what every plan places.
        BlockState[] s = new BlockState[48];
        s[0] = Blocks.AIR.defaultBlockState();
        s[1] = Blocks.BEDROCK.defaultBlockState();
        s[2] = ModBlocks.SMOOTH_BEDROCK.get().defaultBlockState();
        s[3] = ModBlocks.BEDROCK_BRICK.get().defaultBlockState();
        s[4] = ModBlocks.BEDROCK_TILES.get().defaultBlockState();
        BlockState pillar = ModBlocks.BEDROCK_PILLAR.get().defaultBlockState();
        // The axis is part of the code: 5 is Y, 6 is X, 7 is Z.
        s[5] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        s[6] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        s[7] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        s[8] = ModBlocks.GLIMMERING_BEDROCK.get().defaultBlockState();
        s[9] = ModBlocks.ABYSSAL_BARRIER.get().defaultBlockState();
        BlockState slab = ModBlocks.SMOOTH_BEDROCK_SLAB.get().defaultBlockState();
        s[10] = slab.setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        s[11] = slab.setValue(SlabBlock.TYPE, SlabType.TOP);
        BlockState stairs = ModBlocks.SMOOTH_BEDROCK_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT);
        // Bottom stairs are 12 + i and top stairs are 16 + i, with i taken from this array, not
        // from Direction's order. For example, EAST top is 16 + 2 = 18.
        Direction[] dirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (int i = 0; i < 4; i++) {
            s[12 + i] = stairs.setValue(StairBlock.FACING, dirs[i]).setValue(StairBlock.HALF, Half.BOTTOM);
            s[16 + i] = stairs.setValue(StairBlock.FACING, dirs[i]).setValue(StairBlock.HALF, Half.TOP);
        }
        s[20] = ModBlocks.ABYSSAL_SEAL.get().defaultBlockState();
        BlockState chain = Blocks.CHAIN.defaultBlockState();
        s[21] = chain.setValue(ChainBlock.AXIS, Direction.Axis.Y);
        s[22] = chain.setValue(ChainBlock.AXIS, Direction.Axis.X);
        s[23] = chain.setValue(ChainBlock.AXIS, Direction.Axis.Z);
        BlockState bars = Blocks.IRON_BARS.defaultBlockState();
        // Bar connections are fixed per code: 24 runs east-west, 25 north-south, 26 is a cross.
        // Code 27 is the default state, with no sides connected.
        s[24] = bars.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true);
        s[25] = bars.setValue(CrossCollisionBlock.NORTH, true).setValue(CrossCollisionBlock.SOUTH, true);
        s[26] = bars.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true)
                .setValue(CrossCollisionBlock.NORTH, true).setValue(CrossCollisionBlock.SOUTH, true);
        s[27] = bars;
        // 28 hangs from the block above; 29 stands on the block below.
        s[28] = Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        s[29] = Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false);
        s[30] = Blocks.WATER.defaultBlockState();
        s[31] = Blocks.LIGHT.defaultBlockState();
        s[32] = Blocks.SAND.defaultBlockState();
        s[33] = Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST);
        s[34] = Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.NORTH_SOUTH);
        s[35] = Blocks.COBWEB.defaultBlockState();
        s[36] = Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN);
        s[37] = Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP);
        s[38] = Blocks.TINTED_GLASS.defaultBlockState();
        s[39] = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        s[40] = Blocks.SOUL_SAND.defaultBlockState();
        s[41] = Blocks.SOUL_FIRE.defaultBlockState();
        s[42] = Blocks.BONE_BLOCK.defaultBlockState();
        s[43] = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState ward = ModBlocks.ABYSSAL_BARS.get().defaultBlockState();
        // Same layout as 24 and 25: 44 runs east-west, 45 north-south.
        s[44] = ward.setValue(CrossCollisionBlock.EAST, true).setValue(CrossCollisionBlock.WEST, true);
        s[45] = ward.setValue(CrossCollisionBlock.NORTH, true)
                .setValue(CrossCollisionBlock.SOUTH, true);
        s[46] = ModBlocks.THRESHOLD_STONE.get().defaultBlockState();
        s[47] = ModBlocks.HYPERCUBE_GATE.get().defaultBlockState();
        // A slot left unfilled fails here, at first use, instead of placing a null state later.
        for (int i = 0; i < s.length; i++) {
            if (s[i] == null) {
                throw new IllegalStateException("No block state for material " + i);
            }
        }
        return s;
    }
}
