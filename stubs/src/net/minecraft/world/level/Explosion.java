// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps none of its constructor arguments, so the getters give null or an empty list; Minecraft's
 * return the explosion's own data.
 */
public class Explosion {
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {}

    @Nullable
    public Entity getDirectSourceEntity() { return null; }

    @Nullable
    public LivingEntity getIndirectSourceEntity() { return null; }

    public BlockInteraction getBlockInteraction() { return null; }

    public Vec3 center() { return null; }

    public List<BlockPos> getToBlow() { return Collections.emptyList(); }

    public enum BlockInteraction {
        KEEP,
        DESTROY
    }
}
