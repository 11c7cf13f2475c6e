// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public StringTag copy() { return this; }

    @Override
    public String getAsString() { return value; }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof StringTag t && value.equals(t.value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * Always double-quotes here; the host uses single quotes for text holding a double quote.
     */
    @Override
    public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
