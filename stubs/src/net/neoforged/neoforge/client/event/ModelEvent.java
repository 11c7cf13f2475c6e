// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** Records the extra models the mod asks to be loaded, in order. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final List<ModelResourceLocation> models = new ArrayList<>();

        public RegisterAdditional() {
        }

        public void register(ModelResourceLocation model) {
            models.add(model);
        }

        public List<ModelResourceLocation> getModels() {
            return Collections.unmodifiableList(models);
        }
    }
}
