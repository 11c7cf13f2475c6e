// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Records the render types the mod asks a fixed buffer for, in order. */
public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final List<RenderType> renderTypes = new ArrayList<>();

    public RegisterRenderBuffersEvent() {
    }

    public void registerRenderBuffer(RenderType renderType) {
        renderTypes.add(renderType);
    }

    public List<RenderType> getRenderTypes() {
        return Collections.unmodifiableList(renderTypes);
    }
}
