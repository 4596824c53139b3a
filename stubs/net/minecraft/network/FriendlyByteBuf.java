// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer (big-endian) with Minecraft's packet encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        }
        return data[readerIndex++];
    }

    private long readBig(int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | readByte() & 0xFF;
        }
        return value;
    }

    private FriendlyByteBuf writeBig(long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            writeByte((int) (value >> (i * 8)));
        }
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeShort(int value) {
        return writeBig(value, 2);
    }

    public short readShort() {
        return (short) readBig(2);
    }

    public FriendlyByteBuf writeInt(int value) {
        return writeBig(value, 4);
    }

    public int readInt() {
        return (int) readBig(4);
    }

    public FriendlyByteBuf writeLong(long value) {
        return writeBig(value, 8);
    }

    public long readLong() {
        return readBig(8);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        return writeLong(pos.m_121878_());
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        for (byte b : bytes) {
            writeByte(b);
        }
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        int length = m_130242_();
        if (length < 0 || length > readableBytes()) {
            throw new RuntimeException("ByteArray with size " + length + " is bigger than allowed " + readableBytes());
        }
        byte[] bytes = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return bytes;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        // Reads and consumes the whole array before checking maxLength, whereas Minecraft checks
        // the encoded length first and throws Netty's DecoderException rather than a plain
        // RuntimeException.
        byte[] bytes = m_130052_();
        if (bytes.length > maxLength) throw new RuntimeException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxLength);
        return bytes;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String text) {
        // No length limit here; Minecraft's writeUtf throws an EncoderException for text longer
        // than 32767 characters.
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        // Minecraft also checks the encoded byte length against a bound derived from maxLength
        // before decoding, and throws Netty's DecoderException instead of RuntimeException.
        String text = new String(m_130052_(), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }
}
