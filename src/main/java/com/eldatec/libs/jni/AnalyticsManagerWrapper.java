package com.eldatec.libs.jni;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.localytics.android.SupportedPlatforms;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.jni.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class to wrap analytics management for Cocos2d-x. This
 * provides a way to interface from Java with the native interface. 
 * An instance of this class must be instantiated in order for the {@link AnalyticsManagerJNI}
 * interface to work. The activity's lifecycle events should be forwarded on to it.
 * Events sent before the session is active are queued and sent once it starts.
 *
 */
public class AnalyticsManagerWrapper implements AnalyticsManagerJNI
{
    /** Whether this is a debug build or not. */
    private boolean debug = false;
    /** The base analytics manager. */
    private AnalyticsManager analytics;
    /** The activity in which this analytics module is being run. */
    private Activity activity;
    /** Whether the session is active or not. */
    private volatile boolean active = false;
    /** Whether Adjust has started or not. */
    private boolean adjustStarted = false;
    /** The current attributes to send along. */
    private Map<String, String> attributes = new HashMap<String, String>();
    /** The event queue. */
    private List<Runnable> savedEvents = new LinkedList<Runnable>();
    
    /**
     * Creates a new wrapper around the analytics layer. The analytics
     * manager is only configured once {@link #startSession(String, String)}
     * is called.
     * @param activity The activity in which the analytics is running.
     * @param debug Whether this is a debug build or not.
     */
    public AnalyticsManagerWrapper(Activity activity, boolean debug)
    {
    	this.debug = debug;
    	this.activity = activity;
    }
    
    /**
     * This ends an active analytics session. This will only do so if
     * there is an active session.
     */
    private void endSession() {
		// Ending only clears active while analytics stays set, so events sent afterwards are
		// queued until onActivityStart opens a new session.
		if (analytics == null || !this.active) {
			return;
		}
		analytics.endSession(activity);
		this.active = false;
		Logger.info("Closed current analytics session.");
	}
    
    /**
     * Saves an event that will be run after the system activates
     * the next session.
     * @param event The event to be run asynchronously after activation.
     */
    private void saveEvent(Runnable event) {
    	// savedEvents is guarded by its own monitor, the same lock that is held while the queue is
    	// replayed.
    	synchronized (this.savedEvents) {
			this.savedEvents.add(event);
		}
		// A session that started while the event was being queued has already checked the queue.
		if (this.active) {
			this.sendSavedEvents();
		}
    }
    
    /**
     * Sends all events that were saved before the analytics system
     * was active.
     */
	private void sendSavedEvents() {
		// Replay runs on a separate thread, so onActivityStart returns before the queued events
		// are sent.
		synchronized (this.savedEvents) {
			if (this.savedEvents.isEmpty()) {
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (AnalyticsManagerWrapper.this.savedEvents) {
					// If the session ended before this thread got the lock, the queue is kept for
					// a later start.
					if (AnalyticsManagerWrapper.this.active) {
						for (Iterator<Runnable> iterator = AnalyticsManagerWrapper.this.savedEvents.iterator(); iterator.hasNext();) {
							Runnable event = iterator.next();
							event.run();
						}
						AnalyticsManagerWrapper.this.savedEvents.clear();
					}
				}
			}
		})).start();
	}
    
    /**
     * Starts a new analytics session. Analytics must be initialized before this
     * has any effect. Doing so when it is in the active state will do nothing.
     */
    private void startSession()
    {
    	// This needs the analytics manager from startSession(String, String). Before that,
    	// onActivityStart does nothing here and events stay queued.
    	if (analytics == null || this.active) {
    		return;
    	}
        analytics.startSession(activity);
        this.active = true;
        Logger.info("Started new analytics session.");
    }
    
    /**
     * Gets the analytics manager being used by this wrapper.
     * @return The analytics manager.
     */
    public AnalyticsManager getAnalytics() {
    	return this.analytics;
    }
    
	@Override
	public void mapAttribute(String attribute, String value) {
		this.attributes.put(attribute, value);
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onPause()}.
	 */
	public void onActivityPause() {
		if (this.adjustStarted) {
			Adjust.onPause();
		}
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onResume()}.
	 */
	public void onActivityResume() {
		if (this.adjustStarted) {
			Adjust.onResume();
		}
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onStart()}.
	 */
	public void onActivityStart() {
		// The session must start first, since the replay thread only sends while active is true.
		this.startSession();
		this.sendSavedEvents();
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onStop()}.
	 */
	public void onActivityStop() {
		this.endSession();
	}
	
	@Override
	public void sendEvent(final String key) {
		// While inactive, the event is queued. The runnable reads the analytics field at replay
		// time, when it is non-null because replay requires an active session.
		if (this.active) {
			this.analytics.sendEvent(key);
		}
		else {
			this.saveEvent(new Runnable() {
				@Override
				public void run() {
					analytics.sendEvent(key);
				}
			});
		}
		// This is logged as sent even when the event was only queued.
		Logger.debug("Sent event: " + key + ".");
	}

	@Override
	public void sendEvent(final String key, final Map<String, String> attributes) {
		if (this.active) {
			this.analytics.sendEvent(key, attributes);
		}
		else {
			this.saveEvent(new Runnable() {
				@Override
				public void run() {
					analytics.sendEvent(key, attributes);
				}
			});
		}
		Logger.debug("Sent event: " + key + " / " + attributes + ".");
	}
	
	@Override
	public void sendOneTimeEvent(final String key) {
		if (this.active) {
			this.analytics.sendEventOnce(key);
		}
		else {
			this.saveEvent(new Runnable() {
				@Override
				public void run() {
					analytics.sendEventOnce(key);
				}
			});
		}
		Logger.debug("Sent one time event: " + key + ".");
	}

	@Override
	public void sendOneTimeEvent(final String key, final Map<String, String> attributes) {
		if (this.active) {
			this.analytics.sendEventOnce(key, attributes);
		}
		else {
			this.saveEvent(new Runnable() {
				@Override
				public void run() {
					analytics.sendEventOnce(key, attributes);
				}
			});
		}
		Logger.debug("Sent one time event: " + key + " / " + attributes + ".");
	}

	@Override
	public void startSession(String flurryId, String adjustToken) {
		//Set up adjust now that we have a token.
    	AdjustConfig config = new AdjustConfig(this.activity, adjustToken, this.debug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
		if (this.debug) {
			config.setLogLevel(LogLevel.DEBUG);
		}
		Adjust.onCreate(config);
		// onActivityResume forwards to Adjust only once adjustStarted is set, so a resume that
		// came earlier never reached it. Resuming here covers that.
		Adjust.onResume();
		this.adjustStarted = true;
	    //Analytics manager setup.
	    this.analytics = AnalyticsManager.init(this.activity)
	        .withDebug(false)
	        .withFlurry(flurryId)
	        .withTopaz(true)
	        .withPlatform(SupportedPlatforms.GOOGLE)
	        .finishInit();
	    this.analytics.addHeaderModifier(new AnalyticsHeaderModifier() {
			@Override
			public void editHeader(Map<String, String> attributes) {
				// The live attributes map is copied into every header, so values mapped later also
				// apply to later events.
				attributes.putAll(AnalyticsManagerWrapper.this.attributes);
			}
		});
	    // This opens the session, as onActivityStart may have come earlier, and replays the queue.
	    this.startSession();
	    this.sendSavedEvents();
	    Logger.info("Configured analytics session with flurry ID: " + flurryId + ".");
	}
	
	@Override
	public void trackEvent(String key) {
		Adjust.trackEvent(new AdjustEvent(key));
	}
}
