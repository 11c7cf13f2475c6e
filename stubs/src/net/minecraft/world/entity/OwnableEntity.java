// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() {
        return null;
    }
}
