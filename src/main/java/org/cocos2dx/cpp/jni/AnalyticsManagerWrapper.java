/*
 * Nothing here works until the public startSession(flurryId, adjustAppToken) runs, because it
 * creates both the Adjust setup and the AnalyticsManager. The lifecycle hooks check analytics for
 * null and adjustStarted, so they do nothing before that call. After it, onActivityStart and
 * onActivityStop open and close the analytics session by flipping the volatile active flag. That
 * flag decides whether each sendEvent variant calls AnalyticsManager now or wraps the call in a
 * Runnable for savedEvents. Values given to mapAttribute are read by a header modifier on every
 * outgoing request, so attributes mapped later still reach later headers.
 */
package org.cocos2dx.cpp.jni;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.localytics.android.SupportedPlatforms;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Bridges native analytics calls to AnalyticsManager and Adjust. Events sent while no session is
 * active are queued and replayed when a session next starts.
 */
public class AnalyticsManagerWrapper implements AnalyticsManagerJNI
{
	private Activity activity;
    private AnalyticsManager analytics;
    /**
     * The replay thread started in sendSavedEvents reads this flag, while startSession and
     * endSession write it on the calling thread.
     */
    private volatile boolean active;
    private boolean debug;
    private boolean adjustStarted;
    
    /**
     * Filled by mapAttribute and merged into request headers by the modifier set up in
     * startSession; a second put for the same key replaces the earlier value.
     */
    private Map<String, String> attributes;
    
    /**
     * Every read and write of this list happens inside synchronized blocks on the list itself.
     */
    private List<Runnable> savedEvents;
    
    public AnalyticsManagerWrapper(Activity activity, boolean debug)
    {
        active = false;
        adjustStarted = false;
        this.debug = debug;
        attributes = new HashMap<String, String>();
        savedEvents = new LinkedList<Runnable>();
        this.activity = activity;
    }
    
    public AnalyticsManager getAnalytics()
    {
        return analytics;
    }
    
    @Override
    public void startSession(final String flurryId, String adjustAppToken)
    {
        // The debug flag picks Adjust's sandbox environment and debug logging; otherwise the
        // production environment is used.
        AdjustConfig config = new AdjustConfig(activity, adjustAppToken, debug ? "sandbox" : "production");
        if (debug) config.setLogLevel(LogLevel.DEBUG);
        Adjust.onCreate(config);
        // Lets onActivityResume and onActivityPause forward to Adjust only once Adjust.onCreate
        // has been called.
        adjustStarted = true;

        // The manager's own debug mode is off even when debug is true; only the Adjust setup
        // follows that flag.
        analytics = AnalyticsManager.init(activity)
                                .withDebug(false)
                                .withFlurry(flurryId)
                                .withTopaz(true)
                                .withPlatform(SupportedPlatforms.GOOGLE)
                                .finishInit();

        // The modifier holds the attributes map itself, so it copies the map's entries at the time
        // each header is built, not at the time the modifier is registered.
        analytics.addHeaderModifier(new AnalyticsHeaderModifier(){
            public void editHeader(Map<String, String> header) {
                header.putAll(attributes);
            }
        });

        // An earlier onActivityStart did nothing because analytics was still null, so the session
        // is opened and the queue replayed here.
        startSession();
        sendSavedEvents();

        Log.i("cocos-craft", "Configured analytics session with flurry ID: " + flurryId + ".");
    }

    @Override
    public void mapAttribute(final String attribute, final String value)
    {
       attributes.put(attribute, value);
    }
    
    /**
     * With no active session the send is wrapped for later replay; the log line is written in both
     * cases, so it also appears for queued events.
     */
    @Override
    public void sendEvent(final String event)
    {
        if (active)
            analytics.sendEvent(event);
        else
        	saveEvent(new Runnable(){
        		@Override
        		public void run() {
        			analytics.sendEvent(event);
        		}
        	});
        
        Log.d("cocos-craft", "Sent event: " + event + ".");
    }
    
    @Override
    public void sendEvent(final String event, final Map<String, String> parameters)
    {
        if (active)
            analytics.sendEvent(event, parameters);
        else
        	saveEvent(new Runnable(){
        		@Override
        		public void run() {
        			analytics.sendEvent(event, parameters);
        		}
        	});
        
        Log.d("cocos-craft", "Sent event: " + event + " / " + parameters + ".");
    }
    
    /**
     * Same send-or-queue pattern as sendEvent, but through sendEventOnce.
     */
    @Override
    public void sendOneTimeEvent(final String event)
    {
        if (active)
            analytics.sendEventOnce(event);
        else
        	saveEvent(new Runnable(){
        		@Override
        		public void run() {
        			analytics.sendEventOnce(event);
        		}
        	});
        
        Log.d("cocos-craft", "Sent one time event: " + event + ".");
    }
    
    @Override
    public void sendOneTimeEvent(final String event, final Map<String, String> parameters)
    {
        if (active)
            analytics.sendEventOnce(event, parameters);
        else
        	saveEvent(new Runnable(){
        		@Override
        		public void run() {
        			analytics.sendEventOnce(event, parameters);
        		}
        	});
        
        Log.d("cocos-craft", "Sent one time event: " + event + " / " + parameters + ".");
    }

    /**
     * Goes straight to Adjust with no active check and no queueing, so it does not depend on the
     * analytics session.
     */
    @Override
    public void trackEvent(final String eventToken)
    {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }
    
    public void onActivityResume()
    {
        if (adjustStarted) Adjust.onResume();
    }

    /**
     * Before the first public startSession call, analytics is null and this does nothing; after
     * it, this reopens the session and replays events queued while stopped.
     */
    public void onActivityStart()
    {
    	startSession();
        sendSavedEvents();
    }

    public void onActivityPause()
    {
        if (adjustStarted) Adjust.onPause();
    }

    /**
     * Clears active, so every event sent from now on is queued until the next onActivityStart.
     */
    public void onActivityStop()
    {
    	endSession();
    }
    
    private void saveEvent(Runnable event)
	{
		synchronized (savedEvents) {
			savedEvents.add(event);
		}
		// A session that started while the event was being queued has already checked the queue.
		if (active) sendSavedEvents();
	}
    
    /**
     * Only the emptiness check runs on the caller; the sends run on a new thread. That thread
     * checks active again under the lock, so if the session closed in between, the queue is kept
     * for the next start. Queued runnables run in the order they were added, and the list is
     * cleared after the loop.
     */
    private void sendSavedEvents()
    {
    	boolean empty;
    	synchronized (savedEvents) {
    		empty = savedEvents.isEmpty();
    	}
    	if (!empty) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (savedEvents) {
						if (active) {
							for (Runnable event : savedEvents)
								event.run();
							savedEvents.clear();
						}
					}
				}
			}).start();
		}
    }
    
    /**
     * Skipped while analytics is null or a session is already open, so repeated starts call
     * analytics.startSession only once per open session.
     */
    private void startSession() {
        if (analytics != null && !active) {
            analytics.startSession(activity);
            active = true;
            Log.i("cocos-craft", "Started new analytics session.");
        }
    }

    /**
     * Mirrors startSession: it only closes a session that is open, so repeated stops are harmless.
     */
    private void endSession() {
        if (analytics != null && active) {
            analytics.endSession(activity);
            active = false;
            Log.i("cocos-craft", "Closed current analytics session.");
        }
    }
}
