// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = Codec.intRange(0, Integer.MAX_VALUE);

    private ExtraCodecs() {
    }
}
