// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records each payload type with its direction, codec and handler, in the order the mod registers them;
 * the launcher reads them back through registrations().
 */
public class PayloadRegistrar {
    private final String version;
    private final List<Registration<?>> registrations = new ArrayList<>();

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(Direction.TO_CLIENT, type, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(Direction.TO_SERVER, type, codec, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        for (Registration<?> existing : registrations) {
            if (existing.type().id().equals(registration.type().id())) {
                throw new IllegalArgumentException("Payload " + registration.type().id() + " is registered twice");
            }
        }
        registrations.add(registration);
        return this;
    }

    public String version() {
        return version;
    }

    public List<Registration<?>> registrations() {
        return Collections.unmodifiableList(registrations);
    }

    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    public record Registration<T extends CustomPacketPayload>(Direction direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
