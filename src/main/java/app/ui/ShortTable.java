/*
 * Parses a byte buffer into a table of short offsets and a value array twice as long, keeping a
 * private copy of the bytes so reload can parse them again. When the count field is below a
 * threshold, parsing stops and leaves both arrays as they were. A read failure nulls both arrays;
 * the constructor rethrows it and reload swallows it.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Table parsed from bytes: a little-endian count, big-endian offsets, then little-endian value pairs.
 */
public class ShortTable {
	public short offsets[] = null;
	public short values[] = null;
	
	private final byte[] data;
	
	public ShortTable(byte[] data) throws IOException {
		this.data = Arrays.copyOf(data, data.length);
		parse(data);
	}
	
	private void parse(byte[] data) throws IOException {
		final DataInputStream r = new DataInputStream(new ByteArrayInputStream(data));
		int len;
		try {
			// The count is read low byte first: bytes 0x10 0x05 give 0x0510 = 1296.
			len = (r.readByte() & 0xFF) | ((r.readByte() & 0xFF) << 8);
			if (len < 1200) {
				return;
			}
			offsets = new short[len];
			for(int i = 0; i < len; i++) {
				offsets[i] = (short) (((r.readByte() & 0xFF) << 8) | (r.readByte() & 0xFF));
			}
			len *= 2;
			values = new short[len];
			for(int i = 0; i < len - 2; i += 2) {
				short a = (short)((r.readByte() & 0xFF) | ((r.readByte() & 0xFF) << 8));
				short b = (short)((r.readByte() & 0xFF) | ((r.readByte() & 0xFF) << 8));
				values[i + 0] = a;
				values[i + 1] = b;
			}
		} catch(IOException e) {
			offsets = null;
			values = null;
			throw e;
		} finally {
			r.close();
		}
	}
	
	public short getOffset(final int idx) {
		return offsets[idx];
	}
	
	public short[] getValues() {
		return values;
	}
	
	public synchronized void reload() {
		try {
			parse(data);
		} catch(IOException e) {
			offsets = null;
			values = null;
		}
	}
	
	/**
	 * Swaps the offset at idx with the one before it.
	 */
	public void swapWithPrevious(int idx) {
		if(idx > 0) {
			// XOR swap without a temporary: with offsets[idx-1] = 5 and offsets[idx] = 3, the
			// steps give 6, then 3, then 5, leaving the pair as 3, 5.
			offsets[idx] = (short) (offsets[idx] ^ offsets[idx-1]);
			offsets[idx-1] = (short) (offsets[idx-1] ^ offsets[idx]);
			offsets[idx] = (short) (offsets[idx] ^ offsets[idx-1]);
		}
	}
}
