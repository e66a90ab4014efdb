/*
 * Connects persisted A/B test state to remote config and analytics. The constructor loads the
 * saved ABTestState and registers a default value, a fetch callback, an update listener and an
 * analytics header modifier. Before each fetch the callback sends the versions of joined and
 * skipped tests as request parameters. While updates are disallowed, an incoming config with tests
 * is recorded as skipped and rejected, which starts retry mode. A finished update joins the tests,
 * saves them, sends one attribution event per distinct name/version/group and reports the outcome
 * to the listener.
 */
package com.eldatec.libs.abtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateCallback;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ABTestManager {

    static final Gson GSON = new Gson();

    private final Context context;
    private final ABTestListener listener;
    private final AnalyticsManager analyticsManager;
    private final RemoteConfig remoteConfig;

    private ABTestState state;
    private boolean retryModeEnabled;
    private boolean updatesAllowed;

    ABTestManager(@NonNull Context context, @NonNull AnalyticsManager analyticsManager, @NonNull RemoteConfig remoteConfig, @NonNull ABTestListener listener) {
        this.context = context.getApplicationContext();
        this.state = ABTestState.load(context);
        this.updatesAllowed = true;
        this.listener = listener;
        this.analyticsManager = analyticsManager;
        this.analyticsManager.addHeaderModifier(new ABTestAnalyticsHeaderModifier());
        this.remoteConfig = remoteConfig;
        // onUpdateFinished reads the tests only when a default is registered for this key, so this
        // registration enables that path.
        this.remoteConfig.defineDefaultValue("TFGABTests", new ABTestConfig());
        this.remoteConfig.registerCallback(new ABTestUpdateCallback());
        this.remoteConfig.registerListener(new ABTestUpdateListener(this.context));
    }

    public static ABTestManagerBuilder init(Context context) {
        return new ABTestManagerBuilder(context);
    }

    ABTestState getState() {
        return state;
    }

    public boolean isUpdatesAllowed() {
        return updatesAllowed;
    }

    public void setUpdatesAllowed(boolean updatesAllowed) {
        this.updatesAllowed = updatesAllowed;
    }

    private class ABTestUpdateCallback extends UpdateCallback {

        @Override
        public Map<String, String> retrieveAdditionalParams() {

            // Joined tests send their version and skipped tests send their negated one, e.g. a
            // skipped test at version 3 sends "abt[name]" with "-3".
            List<ABTest> list = new ArrayList<>();
            list.addAll(state.getJoinedTests());
            list.addAll(state.getSkippedTests());

            Map<String, String> result = new HashMap<>();

            for (ABTest test : list) {
                result.put("abt[" + test.getName() + "]", String.valueOf(test.getVersion()));
            }

            Logger.log(ABTestManager.this, "Remote config params set: %s", result);

            return result;
        }

        @Override
        public boolean shouldAcceptConfig(JSONObject result) {
            // A config is rejected only when updates are disallowed, no retry is under way, and it
            // carries tests. Its tests are then saved as skipped, and retry mode makes the next
            // result for this key be accepted. A JSON error reading the key is rethrown unchecked.
            if (!updatesAllowed && !retryModeEnabled && result.has("TFGABTests")) {
                String testsString;
                try {
                    testsString = result.getString("TFGABTests");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                ABTestConfig config = GSON.fromJson(testsString, ABTestConfig.class);

                boolean hasTests = config.hasTests();

                if (hasTests) {
                    state.handleIntermediateConfig(config);
                    ABTestState.save(context, state);
                    retryModeEnabled = true;
                    return false;
                }
            }

            return true;
        }
    }

    private class ABTestUpdateListener implements UpdateListener {

        private static final String SHARED_PREFS_NAME = "com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener";
        private final Gson GSON = new Gson();
        private final SharedPreferences sharedPrefs;

        /**
         * In retry mode each failure decrements this counter: 3→2 and 2→1 force another update,
         * and 1→0 ends retry mode and reports false. The counter is not reset afterwards.
         */
        private int retryCount = 3;

        private ABTestUpdateListener(Context context) {
            this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        }

        private boolean eventAlreadySent(String event, Map<String, String> attributes) {
            String key = getSerializedEvent(event, attributes);
            return sharedPrefs.getBoolean(key, false);
        }

        /**
         * The dedup key is the event name followed by the attributes as Gson JSON. A true flag
         * stored under it in private preferences keeps that combination from being sent again,
         * even across restarts.
         */
        private String getSerializedEvent(String event, Map<String, String> attributes) {
            return event + GSON.toJson(attributes);
        }

        private void recordEventSent(String event, Map<String, String> attributes) {
            String key = getSerializedEvent(event, attributes);
            sharedPrefs.edit().putBoolean(key, true).apply();
        }

        @Override
        public void onUpdateFailed() {
            // Failures outside retry mode are ignored and nothing is reported to the listener.
            if (retryModeEnabled) {
                retryCount--;

                if (retryCount <= 0) {
                    retryModeEnabled = false;
                    listener.onTestsHandled(false);
                } else {
                    remoteConfig.forceUpdate();
                }
            }
        }

        @Override
        public void onUpdateFinished() {
            // Clearing retry mode lets a later config be rejected again while updates are
            // disallowed.
            retryModeEnabled = false;

            ABTestConfig config = null;
            if (remoteConfig.hasDefaultValue("TFGABTests")) {
                config = remoteConfig.getData("TFGABTests");
            }

            if (config != null && config.hasTests()) {
                // All listed tests become joined and are saved, including non-trackable ones.
                state.handleFinalConfig(config);
                ABTestState.save(context, state);

                for (ABTest abt : config.getTests()) {
                    String name = abt.getName();
                    int version = abt.getVersion();
                    String group = abt.getGroup();

                    // Tests whose state is "noanalytics" or "finished" are joined but send no
                    // attribution event.
                    if (abt.isTrackable()) {
                        HashMap<String, String> parameters = new HashMap<>();
                        //noinspection ConstantConditions
                        parameters.put("name", name == null ? "(undef)" : name);
                        parameters.put("version", Integer.toString(version));
                        //noinspection ConstantConditions
                        parameters.put("group", group == null ? "(undef)" : group);

                        // A changed version or group gives a new key and so a new event; the same
                        // combination is sent once.
                        if (!eventAlreadySent("ABTestAttribution", parameters)) {
                            analyticsManager.sendEvent("ABTestAttribution", parameters);
                            recordEventSent("ABTestAttribution", parameters);
                        }
                    }
                }

                listener.onTestsHandled(true);
            } else {
                Logger.log(ABTestManager.this, "No tests to handle");
                // Having no tests is still reported as success.
                listener.onTestsHandled(true);
            }
        }

        @Override
        public void onUpdateStarted() {
        }

        @Override
        public void onUpdateUnnecessary() {
            // An unnecessary update also counts as handled successfully.
            listener.onTestsHandled(true);
        }
    }

    private class ABTestAnalyticsHeaderModifier implements AnalyticsHeaderModifier {

        @Override
        public void editHeader(Map<String, String> header) {
            for (ABTest abt : state.getJoinedTests()) {
                if (abt.isTrackable()) {
                    // Each trackable joined test adds an entry keyed by its name with value
                    // version#group, e.g. version 2 in group B gives "2#B"; an empty group shows
                    // as "undef".
                    header.put(abt.getName(), abt.getVersion() + "#" + abt.getGroup());
                }
            }
        }
    }
}
