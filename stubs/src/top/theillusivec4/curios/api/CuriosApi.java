// Stand-in for the host's type, written from the mod's callers; not the real host.
package top.theillusivec4.curios.api;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class CuriosApi {
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        return Optional.empty();
    }
}
