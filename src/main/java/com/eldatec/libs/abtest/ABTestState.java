/*
 * Tracks, by test name, which tests were joined and which were skipped, and persists the whole
 * object as Gson JSON under one key in private preferences. An intermediate config records tests
 * not already joined as skipped, with negated versions. A final config joins every test it lists
 * and removes it from the skipped set.
 */
package com.eldatec.libs.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ABTestState {

    public static final String PREFS_NAME = "ABTestState";
    private static final String CONTENT_PREF = "content";
    private Map<String, ABTest> joinedTests;
    private Map<String, ABTest> skippedTests;

    static ABTestState load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Without saved content a fresh, empty state is returned; otherwise Gson rebuilds the
        // object from the stored JSON.
        if (prefs.contains(CONTENT_PREF)) {
            return ABTestManager.GSON.fromJson(prefs.getString(CONTENT_PREF, null), ABTestState.class);
        } else {
            return new ABTestState();
        }
    }

    static void save(Context context, ABTestState state) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(CONTENT_PREF, ABTestManager.GSON.toJson(state)).apply();
    }

    {
        joinedTests = new HashMap<>();
        skippedTests = new HashMap<>();
    }

    public Collection<ABTest> getJoinedTests() {
        return joinedTests.values();
    }

    public Collection<ABTest> getSkippedTests() {
        return skippedTests.values();
    }

    /**
     * The joined map is checked first, so a name found in both maps resolves to the joined entry.
     */
    public ABTest getTest(String name) {
        ABTest test = joinedTests.get(name);

        if (test == null) {
            test = skippedTests.get(name);
        }

        return test;
    }

    void handleFinalConfig(ABTestConfig config) {
        List<ABTest> tests = config.getTests();

        Logger.log(this, "Joining: %s", tests);

        for (ABTest test : tests) {
            joinedTests.put(test.getName(), test);
            skippedTests.remove(test.getName());
        }
    }

    void handleIntermediateConfig(ABTestConfig config) {
        List<ABTest> allTests = new ArrayList<>(config.getTests());

        Logger.log(this, "Checking: %s", allTests);

        // Removal matches by name through ABTest.equals, so a joined test is never marked as
        // skipped, whatever its version.
        allTests.removeAll(getJoinedTests());

        Logger.log(this, "Skipping: %s", allTests);

        for (ABTest test : allTests) {
            // Negating the absolute value gives a negative result for a positive or negative
            // input, e.g. 4 and -4 both become -4. The config's own ABTest objects are changed
            // here, not copies.
            test.setVersion(-Math.abs(test.getVersion()));
            skippedTests.put(test.getName(), test);
        }
    }
}
