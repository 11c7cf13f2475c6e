// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

/**
 * Plain unregistered instances, unlike the real memory types, which are entered in a registry.
 */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>();
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>();
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<Long> HEARD_BELL_TIME = new MemoryModuleType<>();
}
