/*
 * Routes analytics calls to one shared LocalyticsSession through static methods, so callers never
 * hold the session themselves. Creating the session is deferred: init posts a runnable to the main
 * looper, and every other call made while the session is still null is posted the same way. Posted
 * runnables run in posting order, so calls posted after init's runnable find the session in place.
 * Calls posted before any init find it null and are dropped. Once the session exists, calls go
 * straight to it on the caller's thread.
 */
package com.localytics.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Static entry point to the {@code LocalyticsSession} used by Topaz.
 * Calls made before the session exists are queued on the main thread.
 */
public final class TopazClient
{
    /**
     * Null until the runnable posted by init has run on the main thread; every forwarding method
     * branches on this value.
     */
    private static LocalyticsSession session;

    /**
     * Holds the application context rather than the caller's context, and is overwritten on every
     * init call.
     */
    private static Context appContext;

    /**
     * Only stored and returned here; nothing in this class reads it otherwise.
     */
    private static SessionHeaderCreator sessionHeaderCreator;

    /**
     * Defers work to the main looper's queue, behind anything already posted there, including
     * init's session-creating runnable.
     */
    private static void addToUiThreadQueue(Runnable runnable)
    {
        // A fresh Handler on the main looper can be created from any thread, so queuing works
        // whether or not the caller is on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Each queued body runs under the class lock, so two queued bodies never overlap
                // on it.
                synchronized (TopazClient.class)
                {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Close the session.
     */
    public static void close()
    {
        // Passes null dimensions; what null means is left to the session.
        TopazClient.close(null);
    }

    /**
     * Close the session.
     *
     * @param customDimensions A List<String> containing any custom dimension that should be provided in the session events.
     */
    public static void close(final List<String> customDimensions)
    {
        // When the session is missing, the call is deferred and the null check is repeated at run
        // time, because without a prior init the session is still null and the close is silently
        // dropped.
        if (session == null)
            addToUiThreadQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    if (session != null)
                        session.close(customDimensions);
                }
            });
        else
            session.close(customDimensions);
    }


    /**
     * Asks the {@code LocalyticsSession} for the data stored under the given identifier.
     *
     * @param identifier name of the data we expect to have.
     * @return The data stored under the given identifier, or null if the identifier is empty or the client is not initialized
     */
    public static String getInfo(String identifier)
    {
        // Unlike the other methods, this one cannot defer, because it must return a value now, so
        // it answers null until the session exists.
        if (TextUtils.isEmpty(identifier) || session == null)
            return null;

        return session.getInfo(identifier);
    }

    /**
     * Getter of {@code TopazClient.sessionHeaderCreator}
     *
     * @return the current initialized SessionHeaderCreator
     */
    public static SessionHeaderCreator getSessionHeaderCreator()
    {
        return sessionHeaderCreator;
    }

    /**
     * Initialize Topaz Client.
     * Assumes the app is single activity.
     *
     * @param appContext      the application context.
     * @param platform        the platform the app is distributed on.
     */
    public static void init(Context appContext, SupportedPlatforms platform)
    {
        // Defaults to treating the app as single activity.
        TopazClient.init(appContext, true, platform);
    }

    /**
     * Initialize Topaz Client.
     *
     * @param appContext          the application context.
     * @param isSingleActivityApp true if client app is single activity, false if app implements multiple activities
     *                            ensure that if false, the Localytics Activity Resuming or Pausing methods are added to each activity
     * @param platform            the platform the app is distributed on.
     */
    public static void init(Context appContext, final boolean isSingleActivityApp, final SupportedPlatforms platform)
    {
        // Runs before the session check, so a repeated init still replaces the stored context,
        // while an existing session keeps the one it was built with.
        TopazClient.appContext = appContext.getApplicationContext();

        // The check runs on the caller's thread, but creation waits for the main thread, so
        // isInitialized stays false until the posted runnable has run.
        if (session == null)
        {
            addToUiThreadQueue(new Runnable()
            {

                @Override
                public void run()
                {
                    // The app's package name is passed as the second constructor argument.
                    session = new LocalyticsSession(TopazClient.appContext, TopazClient.appContext.getPackageName(), platform);
                    session.setIsSingleActivityApp(isSingleActivityApp);
                    // Opens immediately after creation; the session is now non-null, so open goes
                    // straight to it with null dimensions.
                    TopazClient.open();
                }
            });
        }
    }


    /**
     * Initialize Topaz Client for the Amazon platform. The app is always treated as single activity.
     *
     * @param appContext          the application context.
     * @param isSingleActivityApp ignored
     */
    public static void initForAmazon(Context appContext, final boolean isSingleActivityApp)
    {
        // The isSingleActivityApp argument is not forwarded; true is always passed.
        TopazClient.init(appContext, true, SupportedPlatforms.AMAZON);
    }

    /**
     * Initialize Topaz Client for the Google platform. The app is always treated as single activity.
     *
     * @param appContext          the application context.
     * @param isSingleActivityApp ignored
     */
    public static void initForGoogle(Context appContext, final boolean isSingleActivityApp)
    {
        // Same as the Amazon variant, apart from the platform value.
        TopazClient.init(appContext, true, SupportedPlatforms.GOOGLE);
    }

    /**
     * Asks if the client has been initialized already
     *
     * @return true if the session exists, false otherwise
     */
    public static boolean isInitialized()
    {
        // Called on the main thread right after init, this is still false, because the creation
        // runnable is queued behind the current message.
        return session != null;
    }

    /**
     * Open and resume the session.
     */
    public static void open()
    {
        // Delegates with null dimensions, the same path init uses after creating the session.
        TopazClient.open(null);
    }

    /**
     * Open and resume the session.
     *
     * @param customDimensions A List<String> containing the values for dimensions that should be sent with the events
     */
    public static void open(final List<String> customDimensions)
    {
        // Same defer-and-recheck pattern as close: calls queued without a prior init are
        // discarded.
        if (session == null)
            addToUiThreadQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    if (session != null)
                        session.open(customDimensions);
                }
            });
        else
            session.open(customDimensions);
    }

    /**
     * Sets the creator of session headers
     *
     * @param creator SessionHeaderCreator to use
     */
    public static void setSessionHeaderCreator(SessionHeaderCreator creator)
    {
        // No null check, so passing null clears the creator.
        sessionHeaderCreator = creator;
    }

    /**
     * Sets the customer data for a given identifier
     *
     * @param identifier name of the data we want to save
     * @param value      the data we want to store
     */
    public static void setValueForIdentifier(final String identifier, final String value)
    {
        // Both arguments are captured as finals so the deferred runnable forwards the exact values
        // given.
        if (session == null)
            addToUiThreadQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    if (session != null)
                        session.setCustomerData(identifier, value);
                }
            });
        else
            session.setCustomerData(identifier, value);
    }

    /**
     * Tag an event.
     *
     * @param event           a {@code String} that identifies the event that is measured and reported.
     * @param customersValues a Map<String, String> of user-defined attributes specific to the event, represented as key-value pairs.
     */
    public static void tagEvent(final String event, final Map<String, String> customersValues)
    {
        // Adds null custom dimensions and hands off to the three-argument overload.
        TopazClient.tagEvent(event, customersValues, null);
    }

    /**
     * Tag an event.
     *
     * @param event a {@code String} that identifies the event.
     */
    public static void tagEvent(final String event)
    {
        // Start of the overload chain: tagEvent(e) becomes (e, null), then (e, null, null), then
        // (e, null, null, 0L).
        TopazClient.tagEvent(event, null);
    }

    /**
     * Tag an event.
     *
     * @param event            a {@code String} that identifies the event that is measured and reported.
     * @param customersValues  a Map<String, String> of user-defined attributes specific to the event, represented as key-value pairs.
     * @param customDimensions A List<String> containing any custom dimension that should be provided in the session event.
     */
    public static void tagEvent(final String event, final Map<String, String> customersValues, final List<String> customDimensions)
    {
        // A zero increase is passed when the caller gives none.
        TopazClient.tagEvent(event, customersValues, customDimensions, 0L);
    }

    /**
     * Tag an event.
     *
     * @param event               a {@code String} that identifies the event that is measured and reported.
     * @param attributes          a Map<String, String> of user-defined attributes specific to the event, represented as key-value pairs.
     * @param customDimensions    a List<String> containing any custom dimension that should be provided in the session event.
     * @param customerValueIncrease the increase of the customer value caused by this event
     */
    public static void tagEvent(final String event, final Map<String, String> attributes, final List<String> customDimensions, final long customerValueIncrease)
    {
        // All tagEvent overloads end here, so the defer logic exists once for events.
        if (session == null)
            addToUiThreadQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    if (session != null)
                        session.tagEvent(event, attributes, customDimensions, customerValueIncrease);
                }
            });
        else
            session.tagEvent(event, attributes, customDimensions, customerValueIncrease);
    }

    /**
     * Tag the current screen the user is on.
     *
     * @param screen a {@code String} that represent the screen name to be tracked
     */
    public static void tagScreen(final String screen)
    {
        // Screen tags follow the same pattern and are lost if no init has been queued first.
        if (session == null)
            addToUiThreadQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    if (session != null)
                        session.tagScreen(screen);
                }
            });
        else
            session.tagScreen(screen);
    }
}
