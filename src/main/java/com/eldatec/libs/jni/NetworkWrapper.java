/*
 * Answers connectivity queries and routes Cocos2dx HTTP connections for pinned hosts through
 * TFGSecureUrlConnection. The first configureSSLPinning call installs a connection provider. Each
 * connection that provider opens checks the URL's host against the pinned set, and hosts not in
 * the set get a plain connection. Until pinning is configured, no provider is installed by this
 * class.
 */
package com.eldatec.libs.jni;

import android.content.Context;

import com.eldatec.libs.jni.util.ConnectionUtils;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHttpURLConnection;

public class NetworkWrapper implements NetworkJNI {
	private Context context;
    /**
     * Holds hosts only, matched exactly, so pinning a domain does not cover its subdomains.
     */
    private Set<String> secureDomains = new HashSet<String>();
    private Cocos2dxHttpURLConnection.HttpURLConnectionProvider provider;

    public NetworkWrapper(Context context) {
    	this.context = context;
	}

    /**
     * A string that is no URL, such as a plain domain name, is taken as the host itself.
     */
    private static String getDomain(String url) {
        String result = "";
        try {
            URL u = new URL(url);
            // Keeps only the host, so a URL with scheme, port and path yields just the host name.
            result = u.getHost();
        } catch (MalformedURLException e) {
            result = url;
        }
        return result;
    }

    private void setupProvider() {
        // The provider is registered globally once; later calls only add domains.
        if (provider == null) {
            provider = new Cocos2dxHttpURLConnection.HttpURLConnectionProvider() {
                @Override
                public HttpURLConnection openURL(String url) throws IOException {
                    HttpURLConnection result = null;
                    if (isSecureDomain(url)) {
                        result = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(Cocos2dxActivity.getContext(), url);
                    } else {
                        result = (HttpURLConnection) (new URL(url)).openConnection();
                    }
                    return result;
                }
            };
            Cocos2dxHttpURLConnection.setHttpConnectionProvider(provider);
        }
    }

    public void addSecureDomain(String url) {
        secureDomains.add(getDomain(url));
    }

    @Override
    public void configureSSLPinning(String domain) {
    	setupProvider();
        addSecureDomain(domain);
    }

    @Override
    public boolean isConnected() {
    	return ConnectionUtils.isConnected(context);
    }

    @Override
    public boolean isConnectedToWifi() {
    	return ConnectionUtils.isConnectedToWifi(context);
    }

    public boolean isSecureDomain(String url) {
        return secureDomains.contains(getDomain(url));
    }

}
