package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * HTTPS socket factory for the Apache client that trusts the platform's certificate authorities
 * (HttpClient hands it an empty KeyStore). The hostname is still checked with the factory's
 * hostname verifier.
 *
 * Only members that both the Android legacy org.apache.http and HttpClient 4.5 have are used or
 * overridden, so the class works with either.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {

    public final SSLContext sslContext;

    public KeyStoreSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent is built with the given KeyStore, but every socket this class creates comes
        // from sslContext below.
        super(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        // With null key managers, trust managers and random source, JSSE uses its defaults: the
        // platform's trusted authorities and no client certificate.
        sslContext.init(null, null, null);
    }

    // unconnected TLS socket; connectSocket connects it, shakes hands and verifies the hostname
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    // HttpClient 4.5 asks for sockets through this overload
    public Socket createSocket(HttpParams params) throws IOException {
        // Delegates, so both Apache client versions get sockets from the same sslContext.
        return createSocket();
    }

    // TLS over an already connected socket, e.g. through a proxy tunnel
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws an SSLException on a mismatch, so a socket for the wrong host is never
        // returned. With no verifier set, the check is skipped.
        if (getHostnameVerifier() != null) {
            getHostnameVerifier().verify(host, sslSocket);
        }
        return sslSocket;
    }
}
