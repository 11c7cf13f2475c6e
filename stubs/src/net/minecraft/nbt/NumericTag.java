// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.nbt;

/** A number tag of one of the six number types (byte, short, int, long, float, double). */
public final class NumericTag implements Tag {
    /**
     * One class holds all six number types, told apart by this id; the host has a separate class
     * per type, such as IntTag and DoubleTag.
     */
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public static NumericTag valueOf(byte v) { return new NumericTag(TAG_BYTE, v); }

    public static NumericTag valueOf(short v) { return new NumericTag(TAG_SHORT, v); }

    public static NumericTag valueOf(int v) { return new NumericTag(TAG_INT, v); }

    public static NumericTag valueOf(long v) { return new NumericTag(TAG_LONG, v); }

    public static NumericTag valueOf(float v) { return new NumericTag(TAG_FLOAT, v); }

    public static NumericTag valueOf(double v) { return new NumericTag(TAG_DOUBLE, v); }

    public Number getAsNumber() { return value; }

    public byte getAsByte() { return value.byteValue(); }

    public short getAsShort() { return value.shortValue(); }

    public int getAsInt() { return value.intValue(); }

    public long getAsLong() { return value.longValue(); }

    public float getAsFloat() { return value.floatValue(); }

    public double getAsDouble() { return value.doubleValue(); }

    @Override
    public byte getId() { return id; }

    @Override
    public NumericTag copy() { return this; }

    @Override
    public String getAsString() { return value.toString(); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NumericTag t && id == t.id && value.equals(t.value);
    }

    @Override
    public int hashCode() { return 31 * id + value.hashCode(); }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }
}
