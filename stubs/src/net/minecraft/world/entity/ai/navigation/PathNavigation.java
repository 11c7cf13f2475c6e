// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Never paths: moveTo returns false, createPath and getPath give null and isDone is true, whereas
 * the real navigation plans and follows paths.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return false;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return false;
    }

    public boolean moveTo(Path path, double speedModifier) {
        return false;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return null;
    }

    public Path getPath() {
        return null;
    }

    public void setSpeedModifier(double speedModifier) {
    }

    public void stop() {
    }

    public boolean isDone() {
        return true;
    }

    public boolean isInProgress() {
        return false;
    }

    public void setCanFloat(boolean canFloat) {
    }
}
