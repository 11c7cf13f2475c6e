// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;

/**
 * A netty ByteBuf (every ByteBuf call goes to the wrapped buffer) with the host's extra reads and writes:
 * var-ints, var-longs, UTF-8 strings, byte arrays, block positions, UUIDs. Behaves for real: what is
 * written reads back equal.
 */
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }

    public FriendlyByteBuf writeVarInt(int value) {
        ByteBufCodecs.VAR_INT.encode(this, value);
        return this;
    }

    public long readVarLong() { return ByteBufCodecs.VAR_LONG.decode(this); }

    public FriendlyByteBuf writeVarLong(long value) {
        ByteBufCodecs.VAR_LONG.encode(this, value);
        return this;
    }

    public String readUtf() { return readUtf(32767); }

    /** Fails when the text is longer than maxLength characters. */
    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        // This check and the two below throw IllegalStateException here, where the host throws
        // netty's DecoderException, so code catching DecoderException misses them.
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String text = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + bytes);
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, 32767); }

    /** Fails when the text is longer than maxLength characters. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Throws IllegalArgumentException here, where the host throws netty's EncoderException.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** Fails when longer than maxLength bytes. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // Throws IllegalStateException here, where the host throws DecoderException.
        if (length < 0 || length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    private ByteBuf wrap(ByteBuf result) {
        return result == source ? this : result;
    }

    @Override
    public ByteBufAllocator alloc() { return source.alloc(); }

    @Override
    public int arrayOffset() { return source.arrayOffset(); }

    @Override
    public byte[] array() { return source.array(); }

    @Override
    public ByteBuf asReadOnly() { return wrap(source.asReadOnly()); }

    @Override
    public int bytesBefore(byte a0) { return source.bytesBefore(a0); }

    @Override
    public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }

    @Override
    public int capacity() { return source.capacity(); }

    @Override
    public ByteBuf capacity(int a0) { return wrap(source.capacity(a0)); }

    @Override
    public ByteBuf clear() { return wrap(source.clear()); }

    @Override
    public int compareTo(ByteBuf a0) { return source.compareTo(a0); }

    @Override
    public ByteBuf copy() { return wrap(source.copy()); }

    @Override
    public ByteBuf copy(int a0, int a1) { return wrap(source.copy(a0, a1)); }

    @Override
    public ByteBuf discardReadBytes() { return wrap(source.discardReadBytes()); }

    @Override
    public ByteBuf discardSomeReadBytes() { return wrap(source.discardSomeReadBytes()); }

    @Override
    public ByteBuf duplicate() { return wrap(source.duplicate()); }

    @Override
    public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }

    @Override
    public ByteBuf ensureWritable(int a0) { return wrap(source.ensureWritable(a0)); }

    @Override
    public boolean equals(Object a0) { return source.equals(a0); }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }

    @Override
    public boolean getBoolean(int a0) { return source.getBoolean(a0); }

    @Override
    public byte getByte(int a0) { return source.getByte(a0); }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return wrap(source.getBytes(a0, a1, a2, a3)); }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) { return wrap(source.getBytes(a0, a1)); }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return wrap(source.getBytes(a0, a1, a2, a3)); }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return wrap(source.getBytes(a0, a1, a2)); }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1) { return wrap(source.getBytes(a0, a1)); }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { return wrap(source.getBytes(a0, a1, a2)); }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { return wrap(source.getBytes(a0, a1)); }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }

    @Override
    public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }

    @Override
    public char getChar(int a0) { return source.getChar(a0); }

    @Override
    public double getDouble(int a0) { return source.getDouble(a0); }

    @Override
    public float getFloat(int a0) { return source.getFloat(a0); }

    @Override
    public int getIntLE(int a0) { return source.getIntLE(a0); }

    @Override
    public int getInt(int a0) { return source.getInt(a0); }

    @Override
    public long getLongLE(int a0) { return source.getLongLE(a0); }

    @Override
    public long getLong(int a0) { return source.getLong(a0); }

    @Override
    public int getMediumLE(int a0) { return source.getMediumLE(a0); }

    @Override
    public int getMedium(int a0) { return source.getMedium(a0); }

    @Override
    public short getShortLE(int a0) { return source.getShortLE(a0); }

    @Override
    public short getShort(int a0) { return source.getShort(a0); }

    @Override
    public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }

    @Override
    public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }

    @Override
    public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }

    @Override
    public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }

    @Override
    public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }

    @Override
    public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }

    @Override
    public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }

    @Override
    public boolean hasArray() { return source.hasArray(); }

    @Override
    public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }

    @Override
    public int hashCode() { return source.hashCode(); }

    @Override
    public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }

    @Override
    public boolean isDirect() { return source.isDirect(); }

    @Override
    public boolean isReadOnly() { return source.isReadOnly(); }

    @Override
    public boolean isReadable() { return source.isReadable(); }

    @Override
    public boolean isReadable(int a0) { return source.isReadable(a0); }

    @Override
    public boolean isWritable() { return source.isWritable(); }

    @Override
    public boolean isWritable(int a0) { return source.isWritable(a0); }

    @Override
    public ByteBuf markReaderIndex() { return wrap(source.markReaderIndex()); }

    @Override
    public ByteBuf markWriterIndex() { return wrap(source.markWriterIndex()); }

    @Override
    public int maxCapacity() { return source.maxCapacity(); }

    @Override
    public int maxWritableBytes() { return source.maxWritableBytes(); }

    @Override
    public long memoryAddress() { return source.memoryAddress(); }

    @Override
    public int nioBufferCount() { return source.nioBufferCount(); }

    @Override
    public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }

    @Override
    public java.nio.ByteOrder order() { return source.order(); }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) { return wrap(source.order(a0)); }

    @Override
    public boolean readBoolean() { return source.readBoolean(); }

    @Override
    public byte readByte() { return source.readByte(); }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) { return wrap(source.readBytes(a0, a1, a2)); }

    @Override
    public ByteBuf readBytes(byte[] a0) { return wrap(source.readBytes(a0)); }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return wrap(source.readBytes(a0, a1, a2)); }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1) { return wrap(source.readBytes(a0, a1)); }

    @Override
    public ByteBuf readBytes(ByteBuf a0) { return wrap(source.readBytes(a0)); }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return wrap(source.readBytes(a0, a1)); }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) { return wrap(source.readBytes(a0)); }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }

    @Override
    public ByteBuf readBytes(int a0) { return wrap(source.readBytes(a0)); }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }

    @Override
    public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }

    @Override
    public char readChar() { return source.readChar(); }

    @Override
    public double readDouble() { return source.readDouble(); }

    @Override
    public float readFloat() { return source.readFloat(); }

    @Override
    public int readIntLE() { return source.readIntLE(); }

    @Override
    public int readInt() { return source.readInt(); }

    @Override
    public long readLongLE() { return source.readLongLE(); }

    @Override
    public long readLong() { return source.readLong(); }

    @Override
    public int readMediumLE() { return source.readMediumLE(); }

    @Override
    public int readMedium() { return source.readMedium(); }

    @Override
    public ByteBuf readRetainedSlice(int a0) { return wrap(source.readRetainedSlice(a0)); }

    @Override
    public short readShortLE() { return source.readShortLE(); }

    @Override
    public short readShort() { return source.readShort(); }

    @Override
    public ByteBuf readSlice(int a0) { return wrap(source.readSlice(a0)); }

    @Override
    public short readUnsignedByte() { return source.readUnsignedByte(); }

    @Override
    public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }

    @Override
    public long readUnsignedInt() { return source.readUnsignedInt(); }

    @Override
    public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }

    @Override
    public int readUnsignedMedium() { return source.readUnsignedMedium(); }

    @Override
    public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }

    @Override
    public int readUnsignedShort() { return source.readUnsignedShort(); }

    @Override
    public int readableBytes() { return source.readableBytes(); }

    @Override
    public int readerIndex() { return source.readerIndex(); }

    @Override
    public ByteBuf readerIndex(int a0) { return wrap(source.readerIndex(a0)); }

    @Override
    public int refCnt() { return source.refCnt(); }

    @Override
    public boolean release() { return source.release(); }

    @Override
    public boolean release(int a0) { return source.release(a0); }

    @Override
    public ByteBuf resetReaderIndex() { return wrap(source.resetReaderIndex()); }

    @Override
    public ByteBuf resetWriterIndex() { return wrap(source.resetWriterIndex()); }

    @Override
    public ByteBuf retain() { return wrap(source.retain()); }

    @Override
    public ByteBuf retain(int a0) { return wrap(source.retain(a0)); }

    @Override
    public ByteBuf retainedDuplicate() { return wrap(source.retainedDuplicate()); }

    @Override
    public ByteBuf retainedSlice() { return wrap(source.retainedSlice()); }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) { return wrap(source.retainedSlice(a0, a1)); }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) { return wrap(source.setBoolean(a0, a1)); }

    @Override
    public ByteBuf setByte(int a0, int a1) { return wrap(source.setByte(a0, a1)); }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return wrap(source.setBytes(a0, a1, a2, a3)); }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) { return wrap(source.setBytes(a0, a1)); }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return wrap(source.setBytes(a0, a1, a2, a3)); }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return wrap(source.setBytes(a0, a1, a2)); }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1) { return wrap(source.setBytes(a0, a1)); }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { return wrap(source.setBytes(a0, a1)); }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }

    @Override
    public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }

    @Override
    public ByteBuf setChar(int a0, int a1) { return wrap(source.setChar(a0, a1)); }

    @Override
    public ByteBuf setDouble(int a0, double a1) { return wrap(source.setDouble(a0, a1)); }

    @Override
    public ByteBuf setFloat(int a0, float a1) { return wrap(source.setFloat(a0, a1)); }

    @Override
    public ByteBuf setIndex(int a0, int a1) { return wrap(source.setIndex(a0, a1)); }

    @Override
    public ByteBuf setIntLE(int a0, int a1) { return wrap(source.setIntLE(a0, a1)); }

    @Override
    public ByteBuf setInt(int a0, int a1) { return wrap(source.setInt(a0, a1)); }

    @Override
    public ByteBuf setLongLE(int a0, long a1) { return wrap(source.setLongLE(a0, a1)); }

    @Override
    public ByteBuf setLong(int a0, long a1) { return wrap(source.setLong(a0, a1)); }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) { return wrap(source.setMediumLE(a0, a1)); }

    @Override
    public ByteBuf setMedium(int a0, int a1) { return wrap(source.setMedium(a0, a1)); }

    @Override
    public ByteBuf setShortLE(int a0, int a1) { return wrap(source.setShortLE(a0, a1)); }

    @Override
    public ByteBuf setShort(int a0, int a1) { return wrap(source.setShort(a0, a1)); }

    @Override
    public ByteBuf setZero(int a0, int a1) { return wrap(source.setZero(a0, a1)); }

    @Override
    public ByteBuf skipBytes(int a0) { return wrap(source.skipBytes(a0)); }

    @Override
    public ByteBuf slice() { return wrap(source.slice()); }

    @Override
    public ByteBuf slice(int a0, int a1) { return wrap(source.slice(a0, a1)); }

    @Override
    public String toString() { return source.toString(); }

    @Override
    public String toString(java.nio.charset.Charset a0) { return source.toString(a0); }

    @Override
    public String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }

    @Override
    public ByteBuf touch() { return wrap(source.touch()); }

    @Override
    public ByteBuf touch(Object a0) { return wrap(source.touch(a0)); }

    @Override
    public ByteBuf unwrap() { return wrap(source.unwrap()); }

    @Override
    public int writableBytes() { return source.writableBytes(); }

    @Override
    public ByteBuf writeBoolean(boolean a0) { return wrap(source.writeBoolean(a0)); }

    @Override
    public ByteBuf writeByte(int a0) { return wrap(source.writeByte(a0)); }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return wrap(source.writeBytes(a0, a1, a2)); }

    @Override
    public ByteBuf writeBytes(byte[] a0) { return wrap(source.writeBytes(a0)); }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return wrap(source.writeBytes(a0, a1, a2)); }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1) { return wrap(source.writeBytes(a0, a1)); }

    @Override
    public ByteBuf writeBytes(ByteBuf a0) { return wrap(source.writeBytes(a0)); }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) { return wrap(source.writeBytes(a0)); }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }

    @Override
    public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }

    @Override
    public ByteBuf writeChar(int a0) { return wrap(source.writeChar(a0)); }

    @Override
    public ByteBuf writeDouble(double a0) { return wrap(source.writeDouble(a0)); }

    @Override
    public ByteBuf writeFloat(float a0) { return wrap(source.writeFloat(a0)); }

    @Override
    public ByteBuf writeIntLE(int a0) { return wrap(source.writeIntLE(a0)); }

    @Override
    public ByteBuf writeInt(int a0) { return wrap(source.writeInt(a0)); }

    @Override
    public ByteBuf writeLongLE(long a0) { return wrap(source.writeLongLE(a0)); }

    @Override
    public ByteBuf writeLong(long a0) { return wrap(source.writeLong(a0)); }

    @Override
    public ByteBuf writeMediumLE(int a0) { return wrap(source.writeMediumLE(a0)); }

    @Override
    public ByteBuf writeMedium(int a0) { return wrap(source.writeMedium(a0)); }

    @Override
    public ByteBuf writeShortLE(int a0) { return wrap(source.writeShortLE(a0)); }

    @Override
    public ByteBuf writeShort(int a0) { return wrap(source.writeShort(a0)); }

    @Override
    public ByteBuf writeZero(int a0) { return wrap(source.writeZero(a0)); }

    @Override
    public int writerIndex() { return source.writerIndex(); }

    @Override
    public ByteBuf writerIndex(int a0) { return wrap(source.writerIndex(a0)); }
}
