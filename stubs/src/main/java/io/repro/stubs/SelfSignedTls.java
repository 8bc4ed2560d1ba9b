/*
 * Stands in for the public certificate a recommendation API host would have: a self-signed
 * certificate for 127.0.0.1 and localhost, made at start-up by the JDK's keytool, with the
 * server's SSLContext and the trust material a client needs to accept it.
 */
package io.repro.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SelfSignedTls {

    private static final String ALIAS = "stand-in";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final Path directory;
    private final X509Certificate certificate;
    private final KeyStore trustStore;
    private final SSLContext serverContext;

    private SelfSignedTls(Path directory, X509Certificate certificate, KeyStore trustStore, SSLContext serverContext) {
        this.directory = directory;
        this.certificate = certificate;
        this.trustStore = trustStore;
        this.serverContext = serverContext;
    }

    static SelfSignedTls generate() throws IOException, GeneralSecurityException {
        Path dir = Files.createTempDirectory("stand-in-tls");
        Path keyStoreFile = dir.resolve("server.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keyStoreFile.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for keytool", e);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new ByteArrayInputStream(Files.readAllBytes(keyStoreFile))) {
            keyStore.load(in, PASSWORD);
        }
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(ALIAS);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext server = newTlsContext();
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, cert);
        try (var os = Files.newOutputStream(dir.resolve("truststore.p12"))) {
            trust.store(os, PASSWORD);
        }
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.write(dir.resolve("cert.pem"), pem.getBytes(StandardCharsets.US_ASCII));
        return new SelfSignedTls(dir, cert, trust, server);
    }

    /**
     * The provider in force (under Robolectric that is Conscrypt, which also breaks the JDK's own
     * TLS provider there, so both ends must use it).
     */
    private static SSLContext newTlsContext() throws GeneralSecurityException {
        return SSLContext.getInstance("TLS");
    }

    SSLContext serverContext() {
        return serverContext;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** An in-memory trust store (PKCS12) holding only the certificate. */
    public KeyStore getTrustStore() {
        return trustStore;
    }

    /** The certificate in PEM form, written at start-up. */
    public Path getCertificatePemFile() {
        return directory.resolve("cert.pem");
    }

    /** The trust store written at start-up (PKCS12, password "stand-in"). */
    public Path getTrustStoreFile() {
        return directory.resolve("truststore.p12");
    }

    /** A client SSLContext that trusts this certificate only. */
    public SSLContext createClientContext() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ctx = newTlsContext();
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Makes this JVM's default TLS (SSLContext.getDefault, SSLSocketFactory.getDefault and
     * HttpsURLConnection's default factory) trust this certificate, and only it.
     */
    public void trustInThisJvm() throws GeneralSecurityException {
        SSLContext ctx = createClientContext();
        SSLContext.setDefault(ctx);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    void deleteFiles() {
        try {
            Files.deleteIfExists(dir("cert.pem"));
            Files.deleteIfExists(dir("truststore.p12"));
            Files.deleteIfExists(dir("server.p12"));
            Files.deleteIfExists(directory);
        } catch (IOException ignored) {
            // a temp folder left behind is harmless
        }
    }

    private Path dir(String name) {
        return directory.resolve(name);
    }
}
