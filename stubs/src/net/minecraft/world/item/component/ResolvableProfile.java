// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, GameProfile gameProfile) {
    public static final Codec<ResolvableProfile> CODEC = null;

    public ResolvableProfile(GameProfile profile) {
        this(Optional.empty(), Optional.empty(), profile);
    }
}
