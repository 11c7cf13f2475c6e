// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block implements BonemealableBlock {
    public SweetBerryBushBlock(Properties properties) {
        super(properties);
    }
}
