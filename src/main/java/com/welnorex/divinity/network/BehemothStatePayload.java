/*
 * Packs the visible state of one Behemoth, keyed by id, into one message for the
 * divinity:behemoth_state channel. of flattens the four feet of a BehemothFeet into parallel
 * arrays and takes the wound and fight data from a BehemothFight; copyFeet pours those arrays back
 * into a BehemothFeet; gone builds a message with present false. STREAM_CODEC writes the
 * components in a fixed order and its reader must consume them in exactly that order, so a new
 * component has to go into both lambdas and into the constructor calls in of and gone at the same
 * position.
 */
package com.welnorex.divinity.network;

import com.welnorex.divinity.entity.BehemothFight;
import com.welnorex.divinity.entity.behemoth.BehemothFeet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A Behemoth's state: position and pose, the four feet, its voice, and the fight's
 * wound data. {@link #gone(int)} marks one that is no longer present.
 *
 * <p>The position and the feet go as doubles, the pose as floats, the wound meters as
 * byte arrays, and the stomp mask as a single byte.</p>
 */
public record BehemothStatePayload(int id, boolean present,
                                   double x, double y, double z,
                                   float yaw, float height, float speed, float phase,
                                   float mouth, float turn, float rise,
                                   float pitch, float roll, float neck,
                                   float lookYaw, float lookPitch,
                                   // the feet: from/to per leg, six doubles each — see {@link #of}
                                   double[] steps, long[] starts, int[] durations,
                                   float cry, long voiceAt,
                                   byte[] health, byte[] growth,
                                   int mood, float crouch, float down, float rage,
                                   long staggerAt, float staggerSide,
                                   byte[] blows, int stomps,
                                   long tailStart, float[] tailTarget, int tailVictim,
                                   float tailSide, float fallSide, long fellAt,
                                   float tear, int snapped, long tornAt) implements CustomPacketPayload {

    public static final Type<BehemothStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "behemoth_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BehemothStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id);
                buf.writeBoolean(p.present);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.yaw);
                buf.writeFloat(p.height);
                buf.writeFloat(p.speed);
                buf.writeFloat(p.phase);
                buf.writeFloat(p.mouth);
                buf.writeFloat(p.turn);
                buf.writeFloat(p.rise);
                buf.writeFloat(p.pitch);
                buf.writeFloat(p.roll);
                buf.writeFloat(p.neck);
                buf.writeFloat(p.lookYaw);
                buf.writeFloat(p.lookPitch);
                // The encoder reads exactly 24 steps, 4 starts and 4 durations, so shorter arrays
                // throw ArrayIndexOutOfBoundsException and extra elements are not sent.
                for (int i = 0; i < 24; i++) buf.writeDouble(p.steps[i]);
                for (int i = 0; i < 4; i++) {
                    // Starts go as VarLongs, which take ten bytes for any negative value; the time
                    // stamps below, which gone sets to Long.MIN_VALUE, go as fixed eight-byte
                    // longs.
                    buf.writeVarLong(p.starts[i]);
                    buf.writeVarInt(p.durations[i]);
                }
                buf.writeFloat(p.cry);
                buf.writeLong(p.voiceAt);
                // writeByteArray puts a VarInt length before the bytes, and the reader rejects any
                // length over 64, so health, growth or blow arrays longer than 64 make decoding
                // fail; gone sends them with length 0.
                buf.writeByteArray(p.health);
                buf.writeByteArray(p.growth);
                // Only the low eight bits of mood are sent and they are read back signed, so
                // values from -128 to 127 survive; 200 would come back as -56.
                buf.writeByte(p.mood);
                buf.writeFloat(p.crouch);
                buf.writeFloat(p.down);
                buf.writeFloat(p.rage);
                buf.writeLong(p.staggerAt);
                buf.writeFloat(p.staggerSide);
                buf.writeByteArray(p.blows);
                // Bit n is set when leg n stomps, as of builds it; the mask keeps the four leg
                // bits, so legs 0 and 2 stomping give 0b0101 = 5.
                buf.writeByte(p.stomps & 0x0F);
                buf.writeLong(p.tailStart);
                buf.writeFloat(p.tailTarget[0]);
                buf.writeFloat(p.tailTarget[1]);
                buf.writeFloat(p.tailTarget[2]);
                // Shifted by one so -1, which gone uses, goes as 0 in a single byte; the reader
                // subtracts 1.
                buf.writeVarInt(p.tailVictim + 1);
                buf.writeFloat(p.tailSide);
                buf.writeFloat(p.fallSide);
                buf.writeLong(p.fellAt);
                buf.writeFloat(p.tear);
                // Sent as one byte, read back signed and then floored at 0, so 0 to 127 survive
                // while 130 arrives as -126 and becomes 0.
                buf.writeByte(p.snapped);
                buf.writeLong(p.tornAt);
            },
            buf -> {
                // Reads mirror writes exactly, field for field.
                int id = buf.readVarInt();
                boolean present = buf.readBoolean();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                float yaw = buf.readFloat();
                float height = buf.readFloat();
                float speed = buf.readFloat();
                float phase = buf.readFloat();
                float mouth = buf.readFloat();
                float turn = buf.readFloat();
                float rise = buf.readFloat();
                float pitch = buf.readFloat();
                float roll = buf.readFloat();
                float neck = buf.readFloat();
                float lookYaw = buf.readFloat();
                float lookPitch = buf.readFloat();
                double[] steps = new double[24];
                for (int i = 0; i < 24; i++) steps[i] = buf.readDouble();
                long[] starts = new long[4];
                int[] durations = new int[4];
                for (int i = 0; i < 4; i++) {
                    starts[i] = buf.readVarLong();
                    // durations can only be non-negative
                    durations[i] = Math.max(0, buf.readVarInt());
                }
                float cry = buf.readFloat();
                long voiceAt = buf.readLong();
                byte[] health = buf.readByteArray(64);
                byte[] growth = buf.readByteArray(64);
                int mood = buf.readByte();
                float crouch = buf.readFloat();
                float down = buf.readFloat();
                float rage = buf.readFloat();
                long staggerAt = buf.readLong();
                float staggerSide = buf.readFloat();
                byte[] blows = buf.readByteArray(64);
                int stomps = buf.readByte() & 0x0F;
                long tailStart = buf.readLong();
                // Java evaluates array initializer elements left to right, so the three floats
                // land at indices 0, 1 and 2 in the order they were written.
                float[] tailTarget = {buf.readFloat(), buf.readFloat(), buf.readFloat()};
                int tailVictim = buf.readVarInt() - 1;
                float tailSide = buf.readFloat();
                // Only the sign is kept; zero and NaN become 1.
                float rawSide = buf.readFloat();
                float fallSide = rawSide < 0 ? -1f : 1f;
                long fellAt = buf.readLong();
                // The tear is clamped to [0, 1].
                float tear = Math.max(0f, Math.min(1f, buf.readFloat()));
                // The snapped count can only be non-negative.
                int snapped = Math.max(0, buf.readByte());
                long tornAt = buf.readLong();
                return new BehemothStatePayload(id, present, x, y, z, yaw, height, speed, phase, mouth, turn, rise,
                        pitch, roll, neck, lookYaw, lookPitch, steps, starts, durations, cry, voiceAt,
                        health, growth, mood, crouch, down, rage, staggerAt, staggerSide, blows, stomps,
                        tailStart, tailTarget, tailVictim, tailSide, fallSide, fellAt, tear, snapped, tornAt);
            });

    /**
     * Builds a message with present set to true by flattening the four feet and pulling mood,
     * crouch, stagger, tail and fall data from fight. feet.feet needs at least four entries, and
     * fight.tailTarget() must hold at least three floats for the encoder.
     */
    public static BehemothStatePayload of(int id, double x, double y, double z, float yaw, float height,
                                          float speed, float phase, float mouth, float turn, float rise,
                                          float pitch, float roll, float neck, float lookYaw, float lookPitch,
                                          BehemothFeet feet, float cry, long voiceAt, BehemothFight fight,
                                          float tear, int snapped, long tornAt) {
        double[] steps = new double[24];
        long[] starts = new long[4];
        int[] durations = new int[4];
        int stomps = 0;
        for (int leg = 0; leg < 4; leg++) {
            BehemothFeet.Foot f = feet.feet[leg];
            // Leg n sets bit n, so only legs 0 and 3 stomping gives 1 | 8 = 9.
            if (f.stomp) stomps |= 1 << leg;
            // Each leg owns six slots, from then to: leg 2 fills steps[12..14] with its from point
            // and steps[15..17] with its to point.
            int o = leg * 6;
            steps[o] = f.fromX; steps[o + 1] = f.fromY; steps[o + 2] = f.fromZ;
            steps[o + 3] = f.toX; steps[o + 4] = f.toY; steps[o + 5] = f.toZ;
            starts[leg] = f.start;
            durations[leg] = f.duration;
        }
        return new BehemothStatePayload(id, true, x, y, z, yaw, height, speed, phase, mouth, turn, rise,
                pitch, roll, neck, lookYaw, lookPitch, steps, starts, durations, cry, voiceAt,
                fight.healthBytes(), fight.growthBytes(), fight.wounds().mood(), fight.crouch(), fight.down(),
                fight.rage(), fight.staggerAt(), fight.staggerSide(),
                fight.blowBytes(), stomps, fight.tailStart(), fight.tailTarget(), fight.tailVictim(),
                fight.tailSide(), fight.fallSide(), fight.fellAt(), tear, snapped, tornAt);
    }

    /**
     * Marks the Behemoth with this id as absent: present is false, pose and feet are zero,
     * voiceAt, staggerAt, tailStart, fellAt and tornAt are Long.MIN_VALUE, tailVictim is -1, both
     * sides are 1 and the byte arrays are empty. The step, start, duration and tail arrays keep
     * the sizes the encoder reads, so a gone message encodes like any other.
     */
    public static BehemothStatePayload gone(int id) {
        return new BehemothStatePayload(id, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                new double[24], new long[4], new int[4], 0, Long.MIN_VALUE,
                new byte[0], new byte[0], 0, 0, 0, 0, Long.MIN_VALUE, 0, new byte[0], 0,
                Long.MIN_VALUE, new float[3], -1, 1f, 1f, Long.MIN_VALUE, 0, 0, Long.MIN_VALUE);
    }

    /**
     * Reverses the flattening in of, writing each leg's from and to points, start, duration and
     * stomp bit into the existing Foot objects of feet instead of making new ones; copying a
     * payload built by of gives back the same foot values.
     */
    public void copyFeet(BehemothFeet feet) {
        for (int leg = 0; leg < 4; leg++) {
            BehemothFeet.Foot f = feet.feet[leg];
            int o = leg * 6;
            f.fromX = steps[o]; f.fromY = steps[o + 1]; f.fromZ = steps[o + 2];
            f.toX = steps[o + 3]; f.toY = steps[o + 4]; f.toZ = steps[o + 5];
            f.start = starts[leg];
            f.duration = durations[leg];
            // Leg 1 stomps only when bit 1, value 2, of stomps is set.
            f.stomp = (stomps & (1 << leg)) != 0;
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
