/*
 * Keeps one process-wide TLS setup for the websocket clients: a trust manager taken from the
 * platform's default certificate store, an SSLContext built lazily around it, and a hostname
 * verifier that defers to the platform default. The trust manager is resolved when the class is
 * first loaded, so the context and getX509TrustManager refer to the same trust manager object, and
 * the newer client passes the two together to its HTTP client.
 */
package tw.com.galmevel.view.websocket;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContextHolder {

    /**
     * The lambda calls verifyHostname on each check, so it uses whatever default verifier
     * HttpsURLConnection holds at that moment.
     */
    public static HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHostname(hostname, session);

    public static SSLContext context = null;
    /**
     * Initialized with the class; if defaultTrustManager throws, class initialization fails and
     * the first use of this class raises ExceptionInInitializerError.
     */
    public static X509TrustManager trustManager = defaultTrustManager();

    // Trust manager backed by the platform's certificate store
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            // Returns the first X509 manager found; the exception after the loop is reached only
            // when the factory offers none.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No default trust manager", e);
        }
        throw new IllegalStateException("No default trust manager");
    }

    public static boolean verifyHostname(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    public static HostnameVerifier getHostnameVerifier () {
        return hostnameVerifier;
    }

    public static SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
        if (context == null) {
            synchronized (SSLContextHolder.class) {
                if (context == null) {
                    // Double-checked under the class lock so concurrent first callers build one
                    // context; null key managers mean no client certificate, and a null
                    // SecureRandom selects the default source.
                    context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[]{trustManager}, null);
                }
            }
        }
        return context;
    }

    public static X509TrustManager getX509TrustManager() {
        return trustManager;
    }

}
