/*
 * Holds one A/B test's name, version, group and state. Identity rests on the name alone. The
 * getters substitute fallback text for an empty group or state, and the version's sign and the raw
 * state string decide whether the test counts as joined, finished or trackable.
 */
package com.eldatec.libs.abtest;

import android.text.TextUtils;

public class ABTest {

    private String name;
    private int version;
    private String group;
    private String state;

    /**
     * Equality and hash use only the name, so entries for the same test with different versions
     * are equal; ABTestState's removeAll depends on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ABTest abTest = (ABTest) o;

        return name != null ? name.equals(abTest.name) : abTest.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    public String getGroup() {
        return TextUtils.isEmpty(group) ? "undef" : group;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return TextUtils.isEmpty(state) ? "default" : state;
    }

    public int getVersion() {
        return version;
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isJoined() {
        // Skipped tests are stored with negated versions, so a negative version means not joined;
        // zero counts as joined.
        return version >= 0;
    }

    public boolean isTrackable() {
        return !"noanalytics".equals(state) && !"finished".equals(state);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return name + "{" + version + "/" + group + "/" + state + "}";
    }
}
