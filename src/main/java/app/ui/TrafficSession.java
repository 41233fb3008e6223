/*
 * Wraps two independent stream ciphers, one per direction, built from one derived key and two
 * distinct nonces. create derives everything from the handshake values; callers then check
 * isTxEnabled or isRxEnabled and pass payloads through onSend or onReceive. The flags are
 * volatile, so a flag set on one thread is seen by the others. Each call advances its keystream,
 * so payloads must pass through exactly once, in the order they are sent or received.
 */
package app.ui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Game-server traffic transform: one ChaCha20 stream per direction, keyed from the handshake
 * values. The keystream runs on across frames; only frame payloads pass through it, never the
 * two length bytes. Both directions start disabled until the server's 209.
 */
public final class TrafficSession {
    private final ChaChaCipher tx;
    private final ChaChaCipher rx;
    private volatile boolean txEnabled = false;
    private volatile boolean rxEnabled = false;

    private TrafficSession(ChaChaCipher tx, ChaChaCipher rx) {
        this.tx = tx;
        this.rx = rx;
    }

    /**
     * The key is SHA-256 of "secret|protocol|clientId|ts|salt" (a null client id counts as ""); the
     * client-to-server nonce is the first 12 bytes of SHA-256("c2s|" + salt), the other direction's
     * of SHA-256("s2c|" + salt).
     */
    public static TrafficSession create(String secret, int protocol, String clientId, long ts, String salt) {
        // Fields are joined with '|', so both sides must build this exact string, including the
        // decimal forms of protocol and ts.
        String material = secret + "|" + protocol + "|" + (clientId == null ? "" : clientId) + "|" + ts + "|" + salt;
        byte[] key = sha256(material);
        // The direction prefixes give the two streams different nonces under the same key.
        byte[] c2s = Arrays.copyOf(sha256("c2s|" + salt), 12);
        byte[] s2c = Arrays.copyOf(sha256("s2c|" + salt), 12);
        return new TrafficSession(new ChaChaCipher(key, c2s), new ChaChaCipher(key, s2c));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public boolean isTxEnabled() {
        return txEnabled;
    }

    public boolean isRxEnabled() {
        return rxEnabled;
    }

    public void enableTx() {
        txEnabled = true;
    }

    public void enableRx() {
        rxEnabled = true;
    }

    /** Transforms an outgoing payload in place with the client-to-server stream. */
    public void onSend(byte[] buf, int off, int len) {
        // Advances the outgoing keystream by len bytes; the method does not check txEnabled
        // itself.
        tx.xorStream(buf, off, len);
    }

    /** Transforms an incoming payload in place with the server-to-client stream. */
    public void onReceive(byte[] buf, int off, int len) {
        // Advances the incoming keystream by len bytes, regardless of rxEnabled.
        rx.xorStream(buf, off, len);
    }
}
