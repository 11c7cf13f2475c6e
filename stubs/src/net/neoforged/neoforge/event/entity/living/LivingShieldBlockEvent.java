// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    private boolean blocked;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean blocked) {
        super(blocker);
        this.container = container;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() {
        return container.getSource();
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
