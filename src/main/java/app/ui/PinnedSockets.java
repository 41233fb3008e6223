package app.ui;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Conexões TCP com TLS, com o certificado do servidor fixado por SHA-256 ([PinnedTrustManager])
 * e sem conferência de hostname.
 */
public final class PinnedSockets {
    /**
     * volatile lets other threads see a fully built factory through the unlocked fast path.
     */
    private static volatile SSLSocketFactory factory;

    private PinnedSockets() {}

    /**
     * Lowercase hex, two characters per byte with the leading zero kept, e.g. 0x0A gives "0a". The
     * & 0xF masks the sign extension.
     */
    static String toHex(byte[] digest) {
        var sb = new StringBuilder(digest.length * 2);
        for (var b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Abre a conexão TCP socket + handshake TLS com o cert fixado. IOException sai sem ser declarada. */
    public static Socket connect(String host, int port, int timeoutMs) {
        SSLSocket ssl = null;
        try {
            try {
                ssl = (SSLSocket) pinnedFactory().createSocket();
                ssl.setUseClientMode(true);
                // timeoutMs bounds only the TCP connect; no read timeout is set here for the
                // handshake.
                ssl.connect(new InetSocketAddress(host, port), timeoutMs); // conexão TCP
                // The pin check runs during the handshake, so a mismatch throws before the socket
                // is returned.
                ssl.startHandshake();
                return ssl;
            } catch (IOException e) {
                // An IOException is rethrown as-is so it is not wrapped twice.
                throw e;
            } catch (Exception e) {
                // falha ao montar o SSLContext vira IOException
                throw new IOException("TLS connect failed: " + e.getMessage(), e);
            }
        } catch (Throwable t) {
            // A failed connect or handshake closes the socket, so its descriptor is not left open.
            if (ssl != null) try { ssl.close(); } catch (IOException ignored) {}
            // sneakyThrow always throws; the throw keyword only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /** Fábrica com [PinnedTrustManager], criada sob demanda. */
    private static SSLSocketFactory pinnedFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // The local copy avoids a second volatile read on the fast path.
        var f = factory;
        if (f != null) return f;
        synchronized (PinnedSockets.class) {
            if (factory == null) {
                var ctx = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered.
                ctx.init(null, new TrustManager[] { new PinnedTrustManager() }, new SecureRandom());
                factory = ctx.getSocketFactory();
            }
            return factory;
        }
    }

    /** Relança qualquer Throwable sem exigir declaração na assinatura. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
