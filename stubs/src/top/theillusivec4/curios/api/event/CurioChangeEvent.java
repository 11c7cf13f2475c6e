// Stand-in for the host's type, written from the mod's callers; not the real host.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class CurioChangeEvent extends LivingEvent {
    public CurioChangeEvent(LivingEntity entity) {
        super(entity);
    }
}
