// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Stores nothing, so every query reports empty or false, unlike the real Brain.
 */
public class Brain<E extends LivingEntity> {
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.empty();
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return false;
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        return false;
    }

    public boolean isActive(Activity activity) {
        return false;
    }
}
