// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    public TextureAtlasSprite getParticleIcon(BlockState state) {
        return null;
    }
}
