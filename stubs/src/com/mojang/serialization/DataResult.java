// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of decoding or encoding: a value, or an error message; behaves for real. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() { return message == null; }

    public boolean isError() { return message != null; }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message)) : Optional.empty();
    }

    public <S> DataResult<S> map(Function<? super R, ? extends S> f) {
        return isSuccess() ? success(f.apply(value)) : error(message);
    }

    public <S> DataResult<S> flatMap(Function<? super R, ? extends DataResult<S>> f) {
        return isSuccess() ? f.apply(value) : error(message);
    }

    /** The value, or an IllegalStateException carrying the error message. */
    public R getOrThrow() {
        if (isError()) throw new IllegalStateException(message.get());
        return value;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() { return messageSupplier.get(); }
    }
}
