package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * HTTPS socket factory for the Apache client that trusts the platform's certificate authorities
 * and, in addition, every certificate in the given KeyStore (for example a private CA). The
 * hostname is still checked with the factory's hostname verifier.
 *
 * Only members that both the Android legacy org.apache.http and HttpClient 4.5 have are used or
 * overridden, so the class works with either.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {

    public final SSLContext sslContext;

    public KeyStoreSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new CombinedTrustManager(keyStore) }, null);
    }

    // unconnected TLS socket; connectSocket connects it, shakes hands and verifies the hostname
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    // HttpClient 4.5 asks for sockets through this overload
    public Socket createSocket(HttpParams params) throws IOException {
        return createSocket();
    }

    // TLS over an already connected socket, e.g. through a proxy tunnel
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        if (getHostnameVerifier() != null) {
            getHostnameVerifier().verify(host, sslSocket);
        }
        return sslSocket;
    }

    /**
     * Accepts a chain that the platform trusts, or failing that one that the extra KeyStore
     * trusts.
     */
    public static class CombinedTrustManager implements X509TrustManager {
        public final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        public CombinedTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
            addTrustManagers((KeyStore) null);
            if (keyStore != null && keyStore.size() > 0) {
                addTrustManagers(keyStore);
            }
            if (trustManagers.isEmpty()) {
                throw new KeyStoreException("no X509 trust manager available");
            }
        }

        public final void addTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) tm);
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException last = null;
            for (X509TrustManager tm : trustManagers) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last != null ? last : new CertificateException("client certificate not trusted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException last = null;
            for (X509TrustManager tm : trustManagers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last != null ? last : new CertificateException("server certificate not trusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> issuers = new ArrayList<X509Certificate>();
            for (X509TrustManager tm : trustManagers) {
                X509Certificate[] accepted = tm.getAcceptedIssuers();
                if (accepted != null) {
                    for (X509Certificate c : accepted) {
                        issuers.add(c);
                    }
                }
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }
}
