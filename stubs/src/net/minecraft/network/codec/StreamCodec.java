// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.Function3;

/** Writes a value to a buffer and reads it back; behaves for real. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) { return decoder.apply(buffer); }

            @Override
            public void encode(B buffer, V value) { encoder.accept(buffer, value); }
        };
    }

    /** Writes nothing; always reads the given value. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        // Any value is accepted when writing here; the game's unit throws IllegalStateException
        // when asked to encode a value not equal to the given one.
        return of((buffer, v) -> {
        }, buffer -> value);
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> make) {
        return of((buffer, v) -> c1.encode(buffer, g1.apply(v)), buffer -> make.apply(c1.decode(buffer)));
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                      StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                      BiFunction<T1, T2, C> make) {
        return of((buffer, v) -> {
            c1.encode(buffer, g1.apply(v));
            c2.encode(buffer, g2.apply(v));
        }, buffer -> {
            T1 a = c1.decode(buffer);
            T2 b = c2.decode(buffer);
            return make.apply(a, b);
        });
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                          StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                          StreamCodec<? super B, T3> c3, Function<C, T3> g3,
                                                          Function3<T1, T2, T3, C> make) {
        return of((buffer, v) -> {
            c1.encode(buffer, g1.apply(v));
            c2.encode(buffer, g2.apply(v));
            c3.encode(buffer, g3.apply(v));
        }, buffer -> {
            T1 a = c1.decode(buffer);
            T2 b = c2.decode(buffer);
            T3 c = c3.decode(buffer);
            return make.apply(a, b, c);
        });
    }
}
