/*
 * Exposes, through Companion.getTrustAllCerts, a one-element TrustManager array. Its X509 manager
 * forwards every client check, server check and accepted-issuer query to the platform's default
 * X509 trust manager. That default manager is resolved once, when the class initializes. If none
 * can be found, IllegalStateException is thrown during class loading.
 */
package de.dallera.app.tasks.nextgeneration;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustMe {

    public static final Companion Companion = new Companion();

    /**
     * Resolved once in static initialization and shared by every call through the delegating
     * manager below.
     */
    private static final X509TrustManager platformTrustManager = createPlatformTrustManager();

    private static final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A CertificateException from the platform manager propagates unchanged, so the
            // outcome is exactly the platform's verdict.
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }
    }};

    /**
     * Initializing the factory with a null KeyStore makes it use the system's default trust store.
     * The first X509TrustManager found is returned, and GeneralSecurityException is wrapped in
     * IllegalStateException.
     */
    private static X509TrustManager createPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }


    public static final class Companion {

        private Companion() {
        }

        public final TrustManager[] getTrustAllCerts() {
            // Every call returns the same array instance, so a change made by one caller is seen
            // by all.
            return trustAllCerts;
        }
    }
}
