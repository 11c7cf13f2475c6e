// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class TntBlock extends Block {
    public TntBlock(Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<TntBlock> codec() { return null; }
}
