// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return this.block; }
    public InteractionResult place(BlockPlaceContext context) { return InteractionResult.FAIL; }
}
