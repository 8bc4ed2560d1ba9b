/*
 * Wraps the platform's default SSL socket factory and passes every socket creation through to it.
 * Each SSLSocket it creates is then edited so that SSLv3 and SSLv2 are dropped from its enabled
 * protocols. If that leaves nothing enabled, the socket gets its supported protocols minus those
 * two instead. create() returns null when no default SSL factory is available.
 */
package io.repro.android.util;

import io.repro.android.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * This class removes legacy SSL protocol versions from the enabled protocols of created sockets.
 */
public final class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

    private static final String PROTOCOL_SSLV3 = "SSLv3";
    private static final String PROTOCOL_SSLV2 = "SSLv2";

    private final javax.net.ssl.SSLSocketFactory mDelegate;

    private static javax.net.ssl.SSLSocketFactory getDelegate() {
        // getDefault is declared to return SocketFactory, so the result is type-checked before the
        // cast.
        SocketFactory tmp = javax.net.ssl.SSLSocketFactory.getDefault();
        if (tmp != null && tmp instanceof javax.net.ssl.SSLSocketFactory) {
            return (javax.net.ssl.SSLSocketFactory) tmp;
        }
        return null;
    }

    /**
     * Returns null instead of throwing when no delegate exists, so the caller decides how to
     * proceed.
     */
    public static SSLSocketFactory create() {
        javax.net.ssl.SSLSocketFactory delegate = getDelegate();
        if (delegate != null) {
            return new SSLSocketFactory(delegate);
        }
        return null;
    }

    private SSLSocketFactory(javax.net.ssl.SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This form layers over an existing socket; like the other overloads, its result goes
        // through decorate before it is returned.
        return decorate(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return decorate(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return decorate(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return decorate(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return decorate(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket decorate(Socket socket) {
        // Null and non-SSL sockets are returned untouched.
        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            // The ArrayList copy is needed because a list from Arrays.asList alone is fixed-size
            // and remove would throw UnsupportedOperationException.
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Usually there are some useful protocols for connections but sometimes only old ones exist.
            removeLegacyProtocols(protocols);
            // But if empty, try to connect by using all supported protocols.
            if (protocols.size() == 0) {
                Log.w("Try to connect by using supported protocols");
                // Example: enabled [SSLv3] becomes empty, so supported [SSLv3, TLSv1, TLSv1.2] is
                // used and filtered to [TLSv1, TLSv1.2].
                protocols = new ArrayList<>(Arrays.asList(sslSocket.getSupportedProtocols()));
                removeLegacyProtocols(protocols);
            }
            setEnabledProtocols(sslSocket, protocols);
        }
        return socket;
    }

    private void removeLegacyProtocols(List<String> protocols) {
        // List.remove(Object) drops the first exactly equal entry and does nothing when the name
        // is absent.
        protocols.remove(PROTOCOL_SSLV3);
        protocols.remove(PROTOCOL_SSLV2);
    }

    private void setEnabledProtocols(SSLSocket sslSocket, List<String> protocols) {
        String[] oldEnabled = sslSocket.getEnabledProtocols();
        String[] newEnabled = new String[protocols.size()];
        protocols.toArray(newEnabled);
        sslSocket.setEnabledProtocols(newEnabled);

        Log.v("Enabled protocols: [" + concatStrings(oldEnabled)
                + "] -> [" + concatStrings(newEnabled) + "]");
    }

    private String concatStrings(String[] strings) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            // A separator goes before every entry except while the builder is still empty, giving
            // "a, b, c".
            builder.append(builder.length() == 0 ? "" : ", ");
            builder.append(string);
        }
        return builder.toString();
    }

}
