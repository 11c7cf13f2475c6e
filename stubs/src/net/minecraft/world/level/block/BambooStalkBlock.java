// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block implements BonemealableBlock {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }
}
