// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

public class MossBlock extends Block implements BonemealableBlock {
    public MossBlock(Properties properties) {
        super(properties);
    }
}
