/*
 * Checks TFGPubKeyManager's server check against the loopback key that keytool makes for the run.
 * setUp loads that key's certificate into a one-element chain and builds the pin the manager
 * compares, the Base64 of the public key's X.509 encoding with no line breaks. Each test builds a
 * new manager from a pin list and a flag, and assertRefused reads the refusal reason from the
 * exception message.
 */
package com.eldatec.libs.secnet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.eldatec.libs.testing.Loopback;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TFGPubKeyManagerTest {
    private X509Certificate[] chain;
    private List<String> loopbackPin;

    @Before
    public void setUp() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Loopback.keyStoreFile())) {
            keyStore.load(in, Loopback.PASSWORD.toCharArray());
        }
        chain = new X509Certificate[]{(X509Certificate) keyStore.getCertificate("server")};
        loopbackPin = Collections.singletonList(Base64.encodeToString(chain[0].getPublicKey().getEncoded(), Base64.NO_WRAP));
    }

    /**
     * fail throws an AssertionError, which the catch for CertificateException does not take, so an
     * accepted chain ends the test; a refusal passes only if its message contains reason.
     */
    private static void assertRefused(TFGPubKeyManager manager, X509Certificate[] chain, String authType, String reason) {
        try {
            manager.checkServerTrusted(chain, authType);
            fail("accepted " + authType);
        } catch (CertificateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void onlyAPinnedRsaKeyPasses() throws Exception {
        // With the flag true the pinned key passes with no authority behind it, and both a full
        // key-exchange name and a lower-case "rsa" are taken as RSA.
        new TFGPubKeyManager(loopbackPin, true).checkServerTrusted(chain, "ECDHE_RSA");
        new TFGPubKeyManager(loopbackPin, true).checkServerTrusted(chain, "rsa");

        assertRefused(new TFGPubKeyManager(loopbackPin, true), chain, "ECDHE_ECDSA", "AuthType is not RSA");
        // With the platform check on, a key that no authority signed is refused even when pinned.
        assertRefused(new TFGPubKeyManager(loopbackPin, false), chain, "ECDHE_RSA", "CertPath");
    }

    @Test
    public void aPinnedCaCountsOnlyWhenItSignsTheChain() throws Exception {
        TrustManagerFactory platform = TrustManagerFactory.getInstance("X509");
        platform.init((KeyStore) null);
        X509Certificate ca = null;
        // Keeps the last RSA issuer of the platform's trusted list that has not expired; if none
        // qualifies, ca stays null and building the pin below throws NullPointerException.
        for (X509Certificate issuer : ((X509TrustManager) platform.getTrustManagers()[0]).getAcceptedIssuers())
            if (issuer.getPublicKey() instanceof RSAPublicKey && issuer.getNotAfter().after(new Date()))
                ca = issuer;
        List<String> caPin = Collections.singletonList(Base64.encodeToString(ca.getPublicKey().getEncoded(), Base64.NO_WRAP));

        // The chain lists the authority after the loopback certificate, but the authority did not
        // sign that certificate, so pinning its key does not make the server trusted.
        assertRefused(new TFGPubKeyManager(caPin, true), new X509Certificate[]{chain[0], ca}, "ECDHE_RSA", "Server public key not trusted");
    }
}
