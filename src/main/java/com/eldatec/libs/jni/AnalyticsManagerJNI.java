package com.eldatec.libs.jni;

import java.util.Map;

/**
 * Any implementation of the analytics manager that is being used
 * with Cocos2d-x should implement this interface so that specific implementation
 * dependencies are not required.
 *
 */
public interface AnalyticsManagerJNI {
	
	/**
	 * Maps an attribute that will be sent along with analytics events.
	 * @param attribute The name of the attribute.
	 * @param value The value of the attribute.
	 */
	public void mapAttribute(String attribute, String value);
	
	/**
	 * Sends event to list of services.
	 * @param key The key of the event.
	 */
	public void sendEvent(String key);

	/**
	 * Sends event to list of services.
	 * @param key The key of the event.
	 * @param attributes The parameters of the event.
	 */
	public void sendEvent(String key, Map<String, String> attributes);
	
	/**
	 * Sends event to list of services.
	 * @param key The key of the event.
	 */
	public void sendOneTimeEvent(String key);

	/**
	 * Sends event to list of services.
	 * @param key The key of the event.
	 * @param attributes The parameters of the event.
	 */
	public void sendOneTimeEvent(String key, Map<String, String> attributes);
	
	/**
	 * Starts the session
	 * @param flurryId The ID of the Flurry session.
	 * @param adjustToken The token of the Adjust session.
	 */
	public void startSession(String flurryId, String adjustToken);
	
	/**
	 * Sends adjust event to Adjust servers.
	 * @param key The key of the event to send to Adjust.
	 */
	public void trackEvent(String key);
}
