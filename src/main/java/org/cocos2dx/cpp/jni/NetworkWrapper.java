/*
 * Answers connectivity queries through ConnectionUtils and chooses how each engine HTTP connection
 * is opened, based on its host. configureSSLPinning installs a provider in
 * Cocos2dxHttpURLConnection on its first call and adds the domain's host to secureDomains. From
 * then on, each URL the engine opens is reduced to its host. Listed hosts are opened through
 * TFGSecureUrlConnection; all others are opened as a plain URLConnection.
 */
package org.cocos2dx.cpp.jni;

import android.content.Context;

import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import com.eldatec.libs.jni.util.ConnectionUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHttpURLConnection;

public class NetworkWrapper implements NetworkJNI
{	
	private Context context;
	private Cocos2dxHttpURLConnection.HttpURLConnectionProvider provider;

	/**
	 * Holds hosts, not URLs; adding and lookup both go through getDomain, so a full URL and its
	 * bare host name match the same entry.
	 */
	private Set<String> secureDomains;

	public NetworkWrapper(Context context) {
		secureDomains = new HashSet<String>();
		this.context = context;
	}
	
	@Override
	public boolean isConnected()
	{
		return ConnectionUtils.isConnected(context);
	}
		
	@Override
	public boolean isConnectedToWifi()
	{
		return ConnectionUtils.isConnectedToWifi(context);
	}

	@Override
	public void configureSSLPinning(String domain)
	{
		setupProvider();
		addSecureDomain(domain);
	}

	public void addSecureDomain(String domain)
	{
		secureDomains.add(getDomain(domain));
	}

	/**
	 * Matching is exact on the host string, so a subdomain of a registered host is a separate
	 * entry.
	 */
	public boolean isSecureDomain(String url)
	{
		return secureDomains.contains(getDomain(url));
	}

	private void setupProvider()
	{
		// The provider is installed once. It reads secureDomains on every open, so domains added
		// by later calls still take effect.
		if (provider == null)
		{
			provider =  new Cocos2dxHttpURLConnection.HttpURLConnectionProvider(){
				@Override
				public HttpURLConnection openURL(String url)
		                throws IOException {
					HttpURLConnection connection;

					if (isSecureDomain(url))
					{
						connection = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(Cocos2dxActivity.getContext(), url);
					} else {
						URL urlObject = new URL(url);
						connection = (HttpURLConnection) urlObject.openConnection();
					}
					return connection;
				}
			};

			Cocos2dxHttpURLConnection.setHttpConnectionProvider(provider);
		}
	}

	private static String getDomain(String url)
	{
		String domain = "";
		// MalformedURLException is caught here, so callers never see it: a string that is no URL,
		// such as a plain domain name, is taken as the host itself.
		try
		{
			URL uri = new URL(url);
			domain = uri.getHost();
		} catch (MalformedURLException e) {
			domain = url;
		}

		return domain;
	}
}
