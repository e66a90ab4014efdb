/*
 * Holds the A/B test list read from remote config. The getters treat a null list as empty, and a
 * merge replaces the whole list, keeping nothing local.
 */
package com.eldatec.libs.abtest;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * The TFGABTests entry of the remote config, read with Gson: {"tests": [{"name", "version",
 * "group", "state"}, ...]}.
 */
public class ABTestConfig implements RemoteConfigCustomDataType<ABTestConfig> {

    private List<ABTest> tests = new ArrayList<>();

    public List<ABTest> getTests() {
        return tests == null ? new ArrayList<ABTest>() : tests;
    }

    public boolean hasTests() {
        return tests != null && !tests.isEmpty();
    }

    /**
     * The remote list replaces this one.
     */
    @Override
    public void mergeData(ABTestConfig remoteData) {
        // Going through getTests means a remote list read as null still leaves an empty list here.
        tests = remoteData == null ? new ArrayList<ABTest>() : remoteData.getTests();
    }
}
