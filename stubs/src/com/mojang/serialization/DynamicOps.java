// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** How a codec reads and writes one data format (JSON through JsonOps, NBT through NbtOps). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    /** The entries of a map (object); absent or null values are left out. */
    DataResult<Map<String, T>> getMap(T input);
}
