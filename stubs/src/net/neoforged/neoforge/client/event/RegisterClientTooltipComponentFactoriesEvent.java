// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Records the tooltip component factory the mod registers for each tooltip data class, in order. */
public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
    private final Map<Class<? extends TooltipComponent>, Function<?, ? extends ClientTooltipComponent>> factories =
        new LinkedHashMap<>();

    public RegisterClientTooltipComponentFactoriesEvent() {
    }

    public <T extends TooltipComponent> void register(Class<T> type,
                                                      Function<? super T, ? extends ClientTooltipComponent> factory) {
        factories.put(type, factory);
    }

    public Map<Class<? extends TooltipComponent>, Function<?, ? extends ClientTooltipComponent>> getFactories() {
        return Collections.unmodifiableMap(factories);
    }
}
