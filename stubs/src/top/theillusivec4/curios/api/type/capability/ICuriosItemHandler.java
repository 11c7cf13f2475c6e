// Stand-in for the host's type, written from the mod's callers; not the real host.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    Optional<SlotResult> findCurio(String identifier, int index);
}
