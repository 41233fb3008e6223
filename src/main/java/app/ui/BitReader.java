/*
 * Reads single bits from bytes taken one at a time from a PacketReader, lowest bit first; bitCount
 * 8 marks the byte as used up, and resetBits drops its unread bits.
 */
package app.ui;

class BitReader {
    private final PacketReader source;
    private int bitBuffer;
    private int bitCount = 8;

    public BitReader(PacketReader packetReader) {
        this.source = packetReader;
    }

    public int readBit() {
        if (bitCount == 8) {
            bitBuffer = source.readByte();
            bitCount = 0;
        }
        int bit = (bitBuffer >> bitCount) & 1;
        bitCount++;
        return bit;
    }

    public void resetBits() {
        if (bitCount != 8) {
            bitCount = 8;
        }
    }
}
