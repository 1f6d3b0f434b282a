package com.pelvirio.pelvirio_client;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory whose sockets come from a TLSv1.2 SSLContext rather than the superclass context.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    SSLContext sslContext;

    public TlsSocketFactory(KeyStore trustStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(trustStore);
        // Requests the TLSv1.2 protocol by name. It throws NoSuchAlgorithmException where that
        // protocol is unavailable.
        this.sslContext = SSLContext.getInstance("TLSv1.2");
        // Platform default key and trust managers
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket. The caller connects it.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an existing connected socket in TLS for the given host and port, and checks the
        // certificate against that host with the base class verifier.
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }
}
