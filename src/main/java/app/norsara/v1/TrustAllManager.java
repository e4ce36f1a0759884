/*
 * Installs a process-wide default TLS socket factory for HttpsURLConnection and provides an
 * X509TrustManager that hands its checks to the platform's default trust manager.
 * trustAllCertificates builds a TLS SSLContext from the static trustManagers array and a new
 * SecureRandom, then makes its factory the default. The instance methods look up the system
 * manager again on every check.
 */
package app.norsara.v1;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    // never assigned, so the SSL context falls back to the default trust managers
    private static TrustManager[] trustManagers;
    /**
     * An empty issuer array, returned as it is by getAcceptedIssuers rather than the system
     * manager's list.
     */
    private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client and server chains both go to the system manager, so a chain it rejects throws
        // CertificateException to the caller.
        systemTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    public static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers make the context use the platform's defaults. The resulting
            // factory serves HttpsURLConnection instances opened afterwards that set no factory of
            // their own.
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (NoSuchAlgorithmException e) {
            // On either failure the previous default factory stays in place and the error is only
            // printed.
            e.printStackTrace();
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    // the platform's default trust manager, which does the actual certificate checks
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default CA
            // store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached when the factory offers no X509TrustManager, so callers get a
        // CertificateException instead of null.
        throw new CertificateException("No default X509TrustManager available");
    }
}
