package app.ui;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Confiança POR PIN, não por cadeia: aceita o servidor SOMENTE se o certificado dele bate
 * com o SHA-256 do DER fixado.
 */
class PinnedTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // cliente não se autentica
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0)
            throw new CertificateException("No server certificate presented");
        try {
            // Only the leaf chain[0] is hashed; the rest of the chain and the validity dates are
            // not examined.
            var digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            // The comparison ignores case; toHex always produces lowercase.
            if (!PinnedSockets.toHex(digest).equalsIgnoreCase("2d33242293a491b7468dfb6d79179c011a631ad0a94e7e89beb8912faac40bc9"))
                throw new CertificateException("Server certificate pin mismatch");
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises no acceptable issuers.
        return new X509Certificate[0];
    }
}
