package com.melnerix.helpstack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.melnerix.helpstack.activities.HomeActivity;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.logic.TFGTicketMediator;

import java.io.File;

/**
 * Stand-in for the entry point of the help-desk UI library (the library can't be had here). It
 * keeps the gear that talks to the help desk, the listener told of what the user does there, the
 * request queue over the given HTTP stack and the data source, and opens the help screen.
 */
public class HSHelpStack {
    private static HSHelpStack instance;

    private final Context context;
    private final RequestQueue requestQueue;
    private final HSSource source;
    private HelpStackListener listener = new HelpStackListener() {
    };
    private HSGear gear;
    private boolean showReportIssue = true;

    private HSHelpStack(Context context, HttpStack stack) {
        this.context = context;
        // Built by hand: under Robolectric the Volley class fails to load, even when a stack is
        // given, as its fallback for old platforms names Apache's org.apache.http.client.HttpClient,
        // which the SDK 35 jar lacks (the test class path adds httpcore only). The stacks given
        // here are HurlStacks.
        this.requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork((BaseHttpStack) stack));
        this.requestQueue.start();
        this.source = new HSSource(context, this);
        TFGTicketMediator.init(context, source);
    }

    /**
     * One help stack per application: the stack given on the first call is kept. A new application
     * gets a new one, and the old one's request queue is stopped.
     */
    public static synchronized HSHelpStack getInstance(Context context, HttpStack stack) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            if (instance != null) {
                instance.requestQueue.stop();
            }
            instance = new HSHelpStack(application, stack);
        }
        return instance;
    }

    /**
     * The help stack of the screens; null until getInstance(Context, HttpStack) has run.
     */
    public static synchronized HSHelpStack getInstance() {
        return instance;
    }

    public HSGear getGear() {
        return gear;
    }

    public HelpStackListener getListener() {
        return listener;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public HSSource getSource() {
        return source;
    }

    public boolean isShowReportIssue() {
        return showReportIssue;
    }

    public void setGear(HSGear gear) {
        this.gear = gear;
    }

    public void setListener(HelpStackListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the help screen offers to report an issue (a new ticket).
     */
    public void setShowReportIssue(boolean showReportIssue) {
        this.showReportIssue = showReportIssue;
    }

    public void showHelp(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }
}
