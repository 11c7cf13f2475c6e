// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    public long reserve(int bytes) {
        return 0L;
    }

    public Result build() {
        return null;
    }

    public void clear() {
    }

    @Override
    public void close() {
    }

    public class Result implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
