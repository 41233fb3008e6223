/*
 * Decodes packed map cell values: a version byte, a varint entry count, then a gzip body of zigzag
 * varints. Each entry adds three deltas to a running z, x, y position and carries one value. A
 * wrong version, an out-of-range count, any exception or an empty result yields null instead of
 * throwing.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class MapDecoder {
    // Reads a zigzag-encoded varint at pos[0] and advances pos[0] past it.
    private static int readVarint(byte[] d, int[] pos) {
        int v = 0;
        int s = 0;
        while (pos[0] < d.length) {
            int b = d[pos[0]++];
            // Masking drops the sign extension of the byte; the loop stops after five bytes so a
            // run of continuation bits cannot shift past the int.
            v |= (b & 0x7f) << s;
            if ((b & 0x80) == 0) break;
            s += 7;
            if (s > 35) break;
        }
        // Zigzag: 0, 1, 2, 3, 4 decode to 0, -1, 1, -2, 2; bytes 0x96 0x01 give 150, which decodes
        // to 75.
        return (v >>> 1) ^ -(v & 1);
    }

    // Format: version byte 2, entry count, then a gzip body of delta-coded (z, x, y) positions each followed by a value.
    public static Map<CellPosition, Integer> decode(byte[] b) {
        if (b == null || b.length < 3) return null;
        try {
            // Starts at 1 to skip the version byte.
            int[] p = {1};
            if (b[0] != 2) return null;
            int n = readVarint(b, p);
            // The count bound also limits the buffer sizes worked out from n below.
            if (n <= 0 || n > 4_000_000) return null;
            ByteArrayInputStream bis = new ByteArrayInputStream(b, p[0], b.length - p[0]);
            GZIPInputStream gis = new GZIPInputStream(bis);
            // Four bytes per entry is only the initial capacity; the stream grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(n * 4);
            byte[] buf = new byte[8192];
            int rd;
            while ((rd = gis.read(buf)) > 0) baos.write(buf, 0, rd);
            gis.close();
            byte[] raw = baos.toByteArray();
            Map<CellPosition, Integer> m = new HashMap<>(n * 2);
            int dz = 0;
            int dx = 0;
            int dy = 0;
            int[] rp = {0};
            // Stops after n entries or when the body runs out, so a short body yields fewer
            // entries.
            for (int i = 0; i < n && rp[0] < raw.length; i++) {
                dz += readVarint(raw, rp);
                dx += readVarint(raw, rp);
                dy += readVarint(raw, rp);
                // An entry whose value is missing is dropped.
                if (rp[0] >= raw.length) break;
                int value = readVarint(raw, rp);
                // Deltas add up: (0,5,7) then (0,1,0) give cells x5 y7 z0 and x6 y7 z0; the
                // constructor takes x, y, z while the stream gives z, x, y.
                m.put(new CellPosition(dx, dy, dz), value);
            }
            if (m.isEmpty()) return null;
            return m;
        } catch (Throwable t) {
            return null;
        }
    }
}
