// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.datafixers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The fields gathered by RecordCodecBuilder.Instance.group, waiting for the constructor in apply. */
public final class Products {
    private Products() {
    }

    private static List<RecordCodecBuilder<?, ?>> join(List<RecordCodecBuilder<?, ?>> a, List<RecordCodecBuilder<?, ?>> b) {
        List<RecordCodecBuilder<?, ?>> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    public static final class P1<F, T1> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P1(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        /**
         * The instance argument is ignored here and in every apply below: the result comes from
         * RecordCodecBuilder.combine over the gathered parts, with the decoded values cast back by
         * position. DataFixerUpper's apply instead builds its result through the instance's own
         * map and ap functions.
         */
        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0]));
        }

        public <G, T2, T3> P3<F, T1, T2, T3> and(P2<G, T2, T3> other) {
            return new P3<>(join(parts, other.parts));
        }
    }

    public static final class P2<F, T1, T2> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P2(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1]));
        }
    }

    public static final class P3<F, T1, T2, T3> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P3(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public static final class P4<F, T1, T2, T3, T4> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P4(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    public static final class P5<F, T1, T2, T3, T4, T5> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P5(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public static final class P6<F, T1, T2, T3, T4, T5, T6> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P6(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }

    public static final class P7<F, T1, T2, T3, T4, T5, T6, T7> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P7(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }

    public static final class P8<F, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P8(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }

    public static final class P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P9(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
    }

    public static final class P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P10(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }
    }

    public static final class P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P11(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]));
        }
    }

    public static final class P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final List<RecordCodecBuilder<?, ?>> parts;

        public P12(List<RecordCodecBuilder<?, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> fn) {
            return RecordCodecBuilder.combine(parts, a -> fn.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }
    }
}
