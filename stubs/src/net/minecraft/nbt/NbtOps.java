// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Codecs over NBT tags; behaves for real. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Picks the tag type from the boxed class here, so an Integer gives an int tag; the host's
     * NbtOps makes a double tag from every number.
     */
    @Override
    public Tag createNumeric(Number v) {
        if (v instanceof Byte b) return NumericTag.valueOf(b);
        if (v instanceof Short s) return NumericTag.valueOf(s);
        if (v instanceof Long l) return NumericTag.valueOf(l);
        if (v instanceof Float f) return NumericTag.valueOf(f);
        if (v instanceof Double d) return NumericTag.valueOf(d);
        return NumericTag.valueOf(v.intValue());
    }

    @Override
    public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public Tag createBoolean(boolean value) { return NumericTag.valueOf((byte) (value ? 1 : 0)); }

    /**
     * Always builds a ListTag here; the host builds byte, int or long array tags from lists of
     * those numbers.
     */
    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsByte() != 0) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(new ArrayList<>(l)) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : c.getAllKeys()) out.put(key, c.get(key));
        return DataResult.success(out);
    }
}
