package com.welnorex.divinity.block;

import net.minecraft.world.level.block.Block;

/**
 * A seal of an Abyssal Heart's lair: only creative players break it, no teleport passes it, and
 * it dissolves when its Heart dies (AbyssalHeartEvents).
 */
public class AbyssalSealBlock extends Block {

    public AbyssalSealBlock(Properties properties) {
        super(properties);
    }
}
