// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {

    default void setRemainingPersistentAngerTime(int time) {
    }

    default UUID getPersistentAngerTarget() {
        return null;
    }

    default void setPersistentAngerTarget(UUID target) {
    }

    default boolean isAngryAt(LivingEntity entity) {
        return false;
    }

    default void stopBeingAngry() {
    }
}
