// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDrownEvent extends LivingEvent implements ICancellableEvent {
    public LivingDrownEvent(LivingEntity entity) {
        super(entity);
    }
}
