/*
 * Adapts the Apache HttpClient SSL socket factory so that TLS sockets come from an SSLContext
 * whose trust managers are built only from the keystore passed in. The constructor initializes
 * that context, and both createSocket overloads (a fresh unconnected socket, or TLS layered over
 * an existing socket) delegate to the context's socket factory.
 */
package net.garvoto.library.network;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class GarvoToSSLSocketFactory extends SSLSocketFactory {
    /**
     * Initialized as a field, so its NoSuchAlgorithmException must be declared by the constructor,
     * which runs this after super(truststore).
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public GarvoToSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(truststore);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		
        // No key managers and no explicit SecureRandom, so the client presents no certificate and
        // the provider's default randomness is used.
        sslContext.init(null, trustManagers, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
