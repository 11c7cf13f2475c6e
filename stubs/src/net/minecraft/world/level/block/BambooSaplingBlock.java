// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block implements BonemealableBlock {
    public BambooSaplingBlock(Properties properties) {
        super(properties);
    }
}
