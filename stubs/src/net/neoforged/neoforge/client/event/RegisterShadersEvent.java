// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Records the shaders the mod registers, in order, and hands each straight back to the mod as loaded. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceManager resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceManager resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        onLoaded.accept(shader);
    }

    public List<ShaderInstance> getShaders() {
        return Collections.unmodifiableList(shaders);
    }
}
