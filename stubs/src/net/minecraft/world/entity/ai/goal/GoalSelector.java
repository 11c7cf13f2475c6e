// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    public void addGoal(int priority, Goal goal) {
    }

    public void removeAllGoals(Predicate<Goal> filter) {
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return Collections.emptySet();
    }

    public void setControlFlag(Goal.Flag flag, boolean enabled) {
    }
}
