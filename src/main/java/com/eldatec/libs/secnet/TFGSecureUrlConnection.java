/*
 * Opens URL connections: plain http connections are returned as they are, and https connections
 * get a socket factory from a TLS context. That context's only trust manager is TFGPubKeyManager,
 * built from the static custom pins and the self-signed flag. If the app bundles a raw resource
 * named "client", it is loaded as a PKCS12 key store to supply client keys. Pins must be added
 * before a connection is built, because each TFGPubKeyManager copies the list when it is created.
 */
package com.eldatec.libs.secnet;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/* @brief HTTPS connection handler
 *
 * URLConnection wrapper class which uses a TFGPubKeyManager trust manager
 * instead of the default Android one in order to pin the server public keys
 */
public class TFGSecureUrlConnection {
    /**
     * One list shared by every call in the process. It only grows.
     */
    private static List<String> customTrustedPublicKeysBase64 = new ArrayList<String>();

    /**
     * A null array makes Arrays.asList throw NullPointerException.
     */
    public static void addTrustedPublicKeysBase64(String[] publicKeysBase64) {
        customTrustedPublicKeysBase64.addAll(Arrays.asList(publicKeysBase64));
    }

    /**
     * A malformed string makes new URL throw MalformedURLException, which is an IOException.
     */
    public static URLConnection getSecureURLConnection(Context context, String url) throws IOException {
        return getSecureURLConnection(context, new URL(url), false);
    }

    public static URLConnection getSecureURLConnection(Context context, String url, boolean allowSelfSignedCertificate) throws IOException {
        return getSecureURLConnection(context, new URL(url), allowSelfSignedCertificate);
    }

    public static URLConnection getSecureURLConnection(Context context, URL url) throws IOException {
        return getSecureURLConnection(context, url, false);
    }

    /**
     * Any scheme other than http or https throws. If the https setup hits one of the caught
     * exceptions, the method returns null.
     */
    public static URLConnection getSecureURLConnection(Context context, URL url, boolean allowSelfSignedCertificate) throws IOException {
        URLConnection urlConnection = null;

        if (url.getProtocol().equalsIgnoreCase("http")) {
            // Open HTTP connection
            urlConnection = url.openConnection();

        } else if (url.getProtocol().equalsIgnoreCase("https")) {
            try {
                // Include the client certificate, if one is bundled as a raw resource
                Resources resources = context.getResources();
                // getIdentifier returns 0 when there is no such resource, and 0 means no client
                // certificate is used.
                int clientRawId = resources.getIdentifier("client", "raw", context.getPackageName());
                KeyManager[] keyManagers = null;

                // Specify permitted certificates
                TrustManager[] trustManagers = {new TFGPubKeyManager(customTrustedPublicKeysBase64, allowSelfSignedCertificate)};

                // Setup secure connection
                SSLContext sslContext;
                if (clientRawId != 0) {
                    InputStream clientStream = resources.openRawResource(clientRawId);

                    KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
                    pkcs12Store.load(clientStream, "KEYSTORE_PASSWORD".toCharArray());

                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                    keyManagerFactory.init(pkcs12Store, "KEYSTORE_PASSWORD".toCharArray());
                    keyManagers = keyManagerFactory.getKeyManagers();
                }
                sslContext = SSLContext.getInstance("TLS");
                // A null keyManagers array means no client certificate is offered. A null
                // SecureRandom selects the default source.
                sslContext.init(keyManagers, trustManagers, null);
                // The socket factory is set on this connection only, before it connects, and the
                // default factory is left unchanged.
                urlConnection = url.openConnection();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | CertificateException | UnrecoverableKeyException e) {
                // After these exceptions are printed, urlConnection is still null. IOExceptions
                // from reading the resource are not caught here and propagate.
                e.printStackTrace();
            }

        } else {
            throw new MalformedURLException("You must provide a https URL");
        }

        return urlConnection;
    }
}
