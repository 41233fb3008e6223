package app.ui;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Outbound packet builder writing little-endian values.
 */
public class PacketWriter {
    private ByteBuffer buffer;

    public PacketWriter() {
        // The default capacity is 9000 bytes; a write past the capacity throws
        // BufferOverflowException.
        this(9000);
    }

    public PacketWriter(int size) {
        this.buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public final PacketWriter writeByte(int value) {
        buffer.put((byte) value);
        return this;
    }

    /**
     * Writes a string as a single length byte followed by its UTF-8 bytes;
     * a {@code null} string is written as length 0.
     */
    public final void writeUtf8(String value) {
        if (value != null) {
            try {
                byte[] bytes = value.getBytes("UTF-8");
                int length = bytes.length;
                // The length must fit the single byte, so only payloads of up to 255 UTF-8 bytes
                // keep their full length.
                buffer.put((byte) length);
                if (length > 0) buffer.put(bytes);
                return;
            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        buffer.put((byte) 0);
    }

    public void writeBytes(byte[] data) {
        if (data != null && data.length > 0) buffer.put(data);
    }

    public final void writeByteValues(int[] values) {
        if (values == null) return;
        // A one-element array writes one byte; otherwise only the first two elements are written,
        // and an empty array throws ArrayIndexOutOfBoundsException.
        if (values.length == 1) buffer.put((byte) values[0]);
        else {
            buffer.put((byte) values[0]);
            buffer.put((byte) values[1]);
        }
    }

    /**
     * Returns the bytes written so far; the buffer is flipped to read them.
     */
    public byte[] toByteArray() {
        // Call this once, after all writes. The position equals the byte count, and flip then sets
        // the limit there and rewinds to zero.
        byte[] data = new byte[buffer.position()];
        ((Buffer) buffer).flip();
        buffer.get(data);
        return data;
    }

    public final PacketWriter writeShort(int value) {
        buffer.putShort((short) value);
        return this;
    }

    /**
     * Writes a string as an unsigned byte length, or for lengths of 255 and
     * more a 0xFF marker followed by an unsigned little-endian word length,
     * then the payload bytes. UTF-8 keeps accented characters intact.
     */
    public final void writeString(String s) {
        byte[] bytes = (s == null) ? new byte[0] : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length == 0) {
            buffer.put((byte) 0);
            return;
        }
        // 0xFF is reserved as the long-form marker, so only lengths 1..254 fit one byte; e.g. 300
        // bytes are prefixed FF 2C 01.
        if (bytes.length < 0xFF) {
            buffer.put((byte) bytes.length);
        } else {
            buffer.put((byte) 0xFF);
            // The word length is written low byte first, as PacketReader.readLittleUnsignedShort
            // expects, and it must fit 16 bits.
            buffer.put((byte) (bytes.length & 0xFF));
            buffer.put((byte) ((bytes.length >> 8) & 0xFF));
        }
        buffer.put(bytes);
    }

    public final void writeInt(int value) {
        buffer.putInt(value);
    }
}
