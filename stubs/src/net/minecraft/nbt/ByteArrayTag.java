// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() { return data; }

    public int size() { return data.length; }

    @Override
    public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Prints as [1, 2], unlike Minecraft's SNBT form [B;1B,2B].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
