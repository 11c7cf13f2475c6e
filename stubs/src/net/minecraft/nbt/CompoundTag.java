// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A map of named tags; behaves for real. A getter on a missing or mismatched key gives the type's empty
 * value (0, false, "", an empty compound or list), as numbers convert between the number types.
 */
public class CompoundTag implements Tag {
    /**
     * A LinkedHashMap keeps keys in insertion order for getAllKeys, copy and toString, unlike
     * Minecraft's CompoundTag, which is backed by a HashMap with no set key order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public void remove(String key) { tags.remove(key); }

    public void putByte(String key, byte v) { tags.put(key, NumericTag.valueOf(v)); }

    public void putShort(String key, short v) { tags.put(key, NumericTag.valueOf(v)); }

    public void putInt(String key, int v) { tags.put(key, NumericTag.valueOf(v)); }

    public void putLong(String key, long v) { tags.put(key, NumericTag.valueOf(v)); }

    public void putFloat(String key, float v) { tags.put(key, NumericTag.valueOf(v)); }

    public void putDouble(String key, double v) { tags.put(key, NumericTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }

    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }

    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }

    /** Stored as an int array of four. */
    public void putUUID(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.size() == 4;
    }

    public UUID getUUID(String key) { return NbtUtils.loadUUID(get(key)); }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }

    public short getShort(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsShort(); }

    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }

    public long getLong(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }

    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0.0F : n.getAsFloat(); }

    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.getAsDouble(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0];
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.getAsByteArray() : new byte[0];
    }

    /** The compound under key, or a new empty one (not attached) when there is none. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key when its elements are of the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        // Keys print bare and unescaped, joined by commas with no spaces; Minecraft's text form is
        // SNBT, which quotes keys where needed.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
