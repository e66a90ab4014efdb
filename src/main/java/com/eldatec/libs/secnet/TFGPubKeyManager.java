/*
 * Checks a server's certificate chain, optionally first with the platform's default trust managers
 * and then against pinned public keys. The pins are a built-in Base64 list plus any keys passed to
 * the constructor, copied into one list per instance. checkServerTrusted walks the chain from
 * first to last and tracks whether each certificate was signed by the key of the next one. A
 * certificate's key counts only while that signing run is unbroken. Both the certificate keys and
 * the pins are turned into hex with BigInteger and compared as strings.
 */
package com.eldatec.libs.secnet;

import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Pins the certificate public key (identified with its Base64 version)
public class TFGPubKeyManager implements X509TrustManager {

    /**
     * Built-in pins, each the Base64 of an encoded public key, matched against the bytes that
     * getEncoded() returns for a certificate's key.
     */
    private static String[] defaultTrustedPublicKeys = {"MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEA3p3X6lcYSaFb69dfSIbqvt3/5O9nHPRlaLNXcaBed7vtm0npcIA9VhhjCG/a8szQP38CVCJUENiygdTAdT1Lf8d3wz54qxoDtSBrL2orscWIfsS7HrDB2EUnb6o3WPeHJtfYLfapF7cfcjZOphc/ZZiS2ypuXaL+iOAL3n/ljRXh68s61eISohMt2I6vXxI9oAgFCLZcpWU4BEWZHqNgYHTFQaVyYhtixR9vXxpCvgJRZaiuIxhq/HgDqU1/gMP6q1r8oUCkyhkW/rLI715zDe53vZr2eZi8sQdnohUN3aBYxkR7Cj5iKF+6QQdTWM8Rfjh0xfj/tWmQj4R06pcbrwIBAw==",
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv3FiCPH6WTT3G8kYo/eASVjpIoMTpsUgQwE7hPHmhUmfJ+r2hBtOoLTbcJjHMgGxBT4HTu70+k8vWTAi56sZVmvigAf88xZ1gDlRe+X5NbZ0TqmNghPktj+pA4P6or6KFWp/3gvDthkUBcrqw6gElDtGfDIN8wBmIsiNaW02jBEYt9OyHGC0OPoCjM7T3UYH3go+6118yHz7sCtTpJJiaVElBWEaRIGMLKlDliPfrDqBmg4pxRyp6V0etp6eMAo5zvGIgPtLXcwy7IViQyU0AlYnAZG0O3AqP26x6JyIAX2f1PnbU21gnb8s51iruF9G/M7EGwM8CetJMVxpRrPgRwIDAQAB",
        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwYjbCbxsRnx4n5V7tTOQ8nJi1sE2ICIkXs7pd/JDCqIGZKTMjjb4OOYj8G5tsTzdcqOFHKHTPbQzK9Mvr/7qsEFZZ7bEBn0KnnSF1nlMgDd63zkFUln39BtGQ6TShYXSw3HzdWI0uiyKfx6P7u000BHHls1SPboz1t1N3gs7SkufwiYv+rUWHHI1d8o8XebK4SaLGjZ2XAHbdBQl/u21oIgP3XjKLR8HlzABLXJ5+kbWEyqouaarg0kd5fLv3eQBjhgKj2NTFoViqQ4ZOsy1ZqbCa3QH5Cvhdj60bdj2ROFzYh87xL6gU1YlbFEJ96qryr92/W2b853bvz1mvAxWqq+YSJU6S9+nWFDZOHWpW+pDDAL/mevobE1wWyllnN2qXcyvATHsDOvSjejqnHvmbvcnZgwaSNduQuM/3iE+e+ENcPtjqqhsGlS0XCV6yaLJixamuyx+F14FTVhuEh0B7hIQDcYyfxj//PT6zW6R6DZJvhpIaYvClk0aErJpF8EKkNb6eSJIv7p7afhwx/p6N9jYDdJ2T1f/kLfjkdLd78Jgt2c63f6qnPDUi39yIs7Gn5e2+K+KoBCo2fsYxra1XFI8ibYZKnMBCg8DsxJg8novgdujbv8mMJf1i92JV7atPbOvK8W3dgLwpdYrmoYUKnL24zOMXQlLE9+7jHQTUksCAwEAAQ==",
        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwYjbCbxsRnx4n5V7tTOQ8nJi1sE2ICIkXs7pd/JDCqIGZKTMjjb4OOYj8G5tsTzdcqOFHKHTPbQzK9Mvr/7qsEFZZ7bEBn0KnnSF1nlMgDd63zkFUln39BtGQ6TShYXSw3HzdWI0uiyKfx6P7u000BHHls1SPboz1t1N3gs7SkufwiYv+rUWHHI1d8o8XebK4SaLGjZ2XAHbdBQl/u21oIgP3XjKLR8HlzABLXJ5+kbWEyqouaarg0kd5fLv3eQBjhgKj2NTFoViqQ4ZOsy1ZqbCa3QH5Cvhdj60bdj2ROFzYh87xL6gU1YlbFEJ96qryr92/W2b853bvz1mvAxWqq+YSJU6S9+nWFDZOHWpW+pDDAL/mevobE1wWyllnN2qXcyvATHsDOvSjejqnHvmbvcnZgwaSNduQuM/3iE+e+ENcPtjqqhsGlS0XCV6yaLJixamuyx+F14FTVhuEh0B7hIQDcYyfxj//PT6zW6R6DZJvhpIaYvClk0aErJpF8EKkNb6eSJIv7p7afhwx/p6N9jYDdJ2T1f/kLfjkdLd78Jgt2c63f6qnPDUi39yIs7Gn5e2+K+KoBCo2fsYxra1XFI8ibYZKnMBCg8DsxJg8novgdujbv8mMJf1i92JV7atPbOvK8W3dgLwpdYrmoYUKnL24zOMXQlLE9+7jHQTUksCAwEAAQ==",
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtonGrO8JUngHrJJj0PREGBiEgFYfka7hh/oyULTTRwbw5gdfcA4Q9x3AzhA2NIVaD5Ksg8asWFI/ujjo/OenJOJApgh2wJJuniptTT9uYSAK21ne0n1jsz5G/vohURjXzTCm7QduO3CHtPn66+6CPAVvkvek3AowHpNz/gfK11+AnSJYUq4G2ouHI2mw5CrY6oPSvfNx23BaKA+vWjhwRRI/ME3NO68X5Q/LoKldSKqxYVDLNM08XMML6BDAjJvwAwNi/rJsPnIO7hxDKslIDlc5xDEhyBDBLIf+VJVSH1I8MRKbf+fAoKVZ1eKPPvDVqOHXcDGpxLPPr21TLwb0pwIDAQAB",
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnkXs+0XDdJge4H8Ow/D7d6Jyz4iCygWME+fo/nGZVzXEnRPlQRcZjLtaJNgQN2tgovP6gDnBKZ3+5+2EbQ8S9pGr7t8EMerXMCDLduMP1bLDy14OBMoLiARJct/cijgy+2P60cKY5UZVqXoGP7UHdx+jywWu3/rY0X9/SUHVDDOuP/CAU9T5kljXMebt9RBq1jr9gJlIaH9vLs5BPdN7EamMNpPF26cIwDYYuTWcsAoHQ5LuwELLBl7MmX3nAqmDTlLC/lJLEvroxqkvHn51y1gnvpnrURyIIm+gR8p7kheoxxjrNVXO5NAWXjiQgVkiKPuj2sqN5Eq75E02gmedGwIDAQAB",
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4xajbNCGx5ALBKU5yvbQGhVm94PlgzKBycoKx0eARTAJ8bk77qjDDLVDD5U5Rkb6kT62kirMz/GvQheIWGQV7gHoRxcOvy8IuuPervl85vdk6UVcWu3Qr+a88+cHFvZdsZ8UCU4SawaqJWwDbEw099fVHqtYQztYCgkQw3rH1LMz1AP8Rf134mGgUqbb3yblbMmWDxs86r17iQgQsnxEwxmkIT6i3DwdkyMxCXYGPXmONGgKL/1uzdYZJjpl2vqgnrqLd/pqmlNXgNxeCJphC5I9NTNe6eyqvaEQaIZnYFqTgRF9yGNKx3Yai8sZHy463x+rbaYJiuWuWTrzEGab5QIDAQAB"};
    /**
     * Per-instance list that starts with the built-in pins, so keys added by the constructor
     * change only this instance and never the static array.
     */
    private List<String> trustedPublicKeysBase64 = new ArrayList<>(Arrays.asList(defaultTrustedPublicKeys));
    private boolean allowSelfSignedCertificate = false;

    /**
     * Appends the caller's keys after the defaults. A null collection makes addAll throw
     * NullPointerException, and duplicate keys are kept.
     */
    TFGPubKeyManager(Collection<String> trustedPublicKeys, boolean allowSelfSignedCertificate) {
        trustedPublicKeysBase64.addAll(trustedPublicKeys);
        this.allowSelfSignedCertificate = allowSelfSignedCertificate;
    }

    /**
     * Decodes every pin again on each call and returns on the first match. With an empty list it
     * returns false, and a pin that is not valid Base64 makes decode throw.
     */
    private boolean isPinnedCertificate(String publicKeyHex) {
        for (String trustedKey : trustedPublicKeysBase64) {
            byte[] rawBytes = Base64.decode(trustedKey, Base64.DEFAULT);
            BigInteger bigInteger = new BigInteger(1, rawBytes);
            // toString(16) drops leading zero bytes and writes lowercase, and both sides go
            // through it. So bytes 0x00 0x0A give "a" on either side, and equal key bytes always
            // give equal strings.
            if (publicKeyHex.equalsIgnoreCase(bigInteger.toString(16)))
                return true;
        }
        return false;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    /**
     * Checks run in this order: a null or empty chain, the auth type, the optional default
     * validation, then the pin walk. A null or empty chain throws IllegalArgumentException, not
     * CertificateException.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null)
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");

        if (chain.length <= 0)
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");

        // Accepts "RSA" in any case, or names ending in "_RSA" such as "ECDHE_RSA". "ECDHE_ECDSA"
        // or a null value is rejected.
        if (authType == null || !(authType.equalsIgnoreCase("RSA") || authType.endsWith("_RSA")))
            throw new CertificateException("checkServerTrusted: AuthType is not RSA: " + authType);

        // Perform customary SSL/TLS checks
        if (!allowSelfSignedCertificate) {
            try {
                // Passing a null KeyStore to init makes the factory use the platform's default
                // trust store.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init((KeyStore) null);

                // Every manager must accept the chain. Any failure, including a failed cast, is
                // wrapped as a CertificateException.
                for (TrustManager trustManager : tmf.getTrustManagers())
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }

        // Get the certificate public key
        boolean trusted = false;
        // True while each certificate so far is signed by the key of the one after it.
        boolean signedChain = true;
        X509Certificate previous = null;

        // The pin may match the leaf, or an issuer whose key signed every certificate before it;
        // a certificate after a break in the signatures is never counted. The loop does not stop
        // on a match, so every certificate still has its dates checked. Every certificate must
        // also hold an RSA key, or the cast throws ClassCastException.
        for (X509Certificate cert : chain) {
            // An expired or not-yet-valid certificate throws a CertificateException subclass and
            // ends the check at once.
            cert.checkValidity();
            RSAPublicKey x509RsaPubKey = (RSAPublicKey) cert.getPublicKey();
            try {
                // Example with the chain [leaf, intermediate, root] and the root key pinned. The
                // intermediate key verifies the leaf, then the root key verifies the intermediate,
                // so the root's pin counts. If the intermediate key fails on the leaf, signedChain
                // stays false from then on, and a root match is ignored.
                if (previous != null)
                    previous.verify(x509RsaPubKey);
            } catch (GeneralSecurityException e) {
                signedChain = false;
            }
            previous = cert;
            {
                // Signum 1 reads the bytes as unsigned, so the hex has no minus sign. Hex is the
                // form isPinnedCertificate compares against.
                BigInteger bigInteger = new BigInteger(1, x509RsaPubKey.getEncoded());
                String x509RsaPubKeyHex = bigInteger.toString(16);

                // Once true, trusted stays true. When signedChain is false the && skips the pin
                // lookup entirely.
                trusted |= signedChain && isPinnedCertificate(x509RsaPubKeyHex);
            }
        }

        if (!trusted)
            throw new CertificateException("checkServerTrusted: Server public key not trusted");
    }

    /**
     * Returns a new empty array on each call, so no issuer is listed.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
