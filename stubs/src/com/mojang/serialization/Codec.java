// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Reads a value from, and writes it to, any format a DynamicOps describes (JSON through JsonOps);
 * behaves for real for the forms the mod builds its codecs from.
 */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) { return DataResult.success(ops.createNumeric(value)); }
    };

    Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float value) { return DataResult.success(ops.createNumeric(value)); }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) { return DataResult.success(ops.createBoolean(value)); }
    };

    /** A list of numbers read as longs. */
    Codec<java.util.stream.LongStream> LONG_STREAM = new Codec<>() {
        @Override
        public <T> DataResult<java.util.stream.LongStream> parse(DynamicOps<T> ops, T input) {
            DataResult<List<T>> list = ops.getList(input);
            if (list.isError()) return DataResult.error(list.error().get().messageSupplier());
            long[] out = new long[list.getOrThrow().size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = ops.getNumberValue(list.getOrThrow().get(i));
                if (n.isError()) return DataResult.error(n.error().get().messageSupplier());
                out[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(java.util.Arrays.stream(out));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, java.util.stream.LongStream value) {
            // Writes a plain list of numbers, whereas the real Codec.LONG_STREAM writes through
            // DynamicOps.createLongList, which NbtOps stores as a long array tag.
            return DataResult.success(ops.createList(value.mapToObj(v -> ops.createNumeric(v)).toList()));
        }
    };

    /** Ints from min to max, both included; others fail on decode and on encode. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    /** Floats from min to max, both included; others fail on decode and on encode. */
    static Codec<Float> floatRange(float min, float max) {
        Function<Float, DataResult<Float>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return FLOAT.flatXmap(check, check);
    }

    /** Always decodes to the given value; writes nothing. */
    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name, false, null);
    }

    /** Absent gives empty; a present value that fails to decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(this, name, true, null).xmap(Optional::ofNullable, o -> o.orElse(null));
    }

    /** Absent gives the default, which is also left out when writing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(this, name, true, defaultValue);
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                DataResult<List<T>> list = ops.getList(input);
                if (list.isError()) return DataResult.error(list.error().get().messageSupplier());
                List<A> out = new ArrayList<>();
                for (T item : list.getOrThrow()) {
                    DataResult<A> r = element.parse(ops, item);
                    // At the first bad element this stub returns only that element's message,
                    // while the real list codec also keeps the elements that did decode as a
                    // partial result.
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A item : value) {
                    DataResult<T> r = element.encodeStart(ops, item);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> base.encodeStart(ops, a));
            }
        };
    }
}
