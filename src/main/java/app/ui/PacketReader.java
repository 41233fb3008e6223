package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads little-endian values and length-prefixed strings from a received
 * byte array.
 */
public class PacketReader {
    private final ByteBuffer buffer;
    private int bitsPerByte;

    public PacketReader(byte[] data, int offset) {
        // Reading starts at offset and runs to the end of data; position() therefore reports
        // absolute offsets into data.
        this.buffer = ByteBuffer.wrap(data, offset, data.length - offset);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.bitsPerByte = 8;
    }

    public int readByte() {
        // The mask gives 0..255 instead of a sign-extended negative byte.
        return buffer.get() & 0xFF;
    }

    /**
     * In the wide format, two bytes combine as first + second * multiplier, e.g. 0x10, 0x02 with
     * multiplier 256 give 16 + 512 = 528. Otherwise one unsigned byte is read.
     */
    public int readTileIndex(int multiplier, boolean wide) {
        if (wide) {
            int first = readByte();
            return first + (readByte() * multiplier);
        }
        return readByte() & 255;
    }

    public byte[] readBytes(int length) {
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }

    public int readShort() {
        return buffer.getShort() & 0xFFFF;
    }

    public byte[] readRawBytes(int length) {
        return readBytes(length);
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    /**
     * Reads a little-endian unsigned short one byte at a time.
     */
    public int readLittleUnsignedShort() {
        // Java evaluates operands left to right, so the first byte read is the low byte: 0x34 then
        // 0x12 give 0x1234.
        return readByte() | (readByte() << 8);
    }

    /**
     * Reads a length-prefixed ISO-8859-1 string: an unsigned byte length,
     * or 0xFF followed by a little-endian word length. Throws if fewer bytes
     * remain than the length.
     */
    public String readPrefixedString() {
        int len = readByte();
        if (len == 0) return "";
        if (len == 0xFF) {
            len = readLittleUnsignedShort(); // long string
            // A zero word length after the 0xFF marker also yields an empty string.
            if (len == 0) return "";
        }
        // The check runs before allocating, so a truncated packet fails with the position and
        // limit in the message instead of a bare BufferUnderflowException.
        if (buffer.remaining() < len) {
            throw new IllegalStateException("String underflow: len=" + len + " remaining=" + buffer.remaining() + " pos=" + buffer.position() + " limit=" + buffer.limit());
        }
        byte[] data = new byte[len];
        buffer.get(data);
        // ISO-8859-1 maps each byte to one char, so decoding never fails; multi-byte UTF-8 text
        // comes out one char per byte.
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a length-prefixed string: an unsigned byte length, or 0xFF
     * followed by a little-endian word length, then the UTF-8 bytes.
     */
    public String readPrefixedUtf8() {
        int len = readByte();
        if (len == 0) return "";
        if (len == 0xFF) {
            len = readLittleUnsignedShort();
            if (len == 0) return "";
        }
        // Unlike readPrefixedString, a short payload is cut to the bytes that remain instead of
        // throwing.
        if (buffer.remaining() < len) len = buffer.remaining(); // defensive clamp
        if (len == 0) return "";
        byte[] data = new byte[len];
        buffer.get(data);
        // Bytes that are not valid UTF-8 decode to U+FFFD; in that case the
        // bytes are decoded again as ISO-8859-1.
        String s = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        int repl = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == 0xFFFD) repl++;
        // A single U+FFFD sends the whole string to ISO-8859-1, including a U+FFFD that was
        // validly encoded.
        if (repl > 0) {
            s = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        } else {
            // Private-use chars U+E000..U+E0FF are expanded into the marker
            // chars U+00EE U+0080 followed by the char shifted by 0xDF80.
            StringBuilder fixed = new StringBuilder(s.length() + 8);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '\uE000' && c <= '\uE0FF') {
                    // E.g. U+E000 becomes U+00EE U+0080 U+0080 and U+E0FF becomes U+00EE U+0080
                    // U+017F.
                    fixed.append('\u00EE').append('\u0080').append((char) (c - 0xDF80));
                } else {
                    fixed.append(c);
                }
            }
            s = fixed.toString();
        }
        return s;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public int position() {
        return buffer.position();
    }

    public int readPackedInt() {
        // Big-endian, unlike the other multi-byte reads: bytes 01 02 03 give 0x010203.
        return ((readByte() & 0xFF) << 16)
                | ((readByte() & 0xFF) << 8)
                | (readByte() & 0xFF);
    }

    public int readByteValue() { return readByte(); }

    public int readUnsignedShortValue() { return readShort(); }

    public int readIntValue() { return readInt(); }

    public String readString() { return readPrefixedString(); }

    public String readUtf8String() { return readPrefixedUtf8(); }

    /**
     * Marks the start of the next packet in a frame.
     */
    public void beginPacket() { buffer.mark(); }

    /**
     * Reads a length-prefixed string; an empty one gives {@code null}.
     */
    public String readOptionalString() {
        String s = readPrefixedString();
        return s.isEmpty() ? null : s;
    }

}
