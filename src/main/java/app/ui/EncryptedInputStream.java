/*
 * Decrypts bytes as they come from the wrapped stream, keeping the cipher position in step with
 * the stream position.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class EncryptedInputStream extends FilterInputStream {

    private final ChaChaCipher cipher;
    private final byte[] one = new byte[1];

    EncryptedInputStream(InputStream in, ChaChaCipher cipher) {
        super(in);
        this.cipher = cipher;
    }

    @Override
    public synchronized void mark(int limit) {
    }

    /**
     * No marks, because the cipher cannot rewind to an earlier position.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int r = read(one, 0, 1);
        return r < 0 ? -1 : (one[0] & 0xFF);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // Only the n bytes actually delivered are decrypted; -1 and 0 leave the cipher untouched.
        int n = in.read(buf, off, len);
        if (n > 0) {
            cipher.xorStream(buf, off, n);
        }
        return n;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported on encrypted pack files");
    }

    @Override
    public long skip(long n) throws IOException {
        long s = in.skip(n);
        if (s > 0) {
            // Advances the keystream by the count really skipped, not the count requested, so
            // later reads stay aligned.
            cipher.skip(s);
        }
        return s;
    }
}
