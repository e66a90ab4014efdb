/*
 * Notification settings carried as a remote-config custom type. A local instance is built with the
 * chained setters, and mergeData overlays values received in another instance. Flags are stored as
 * Boolean so that an unset value can be told apart from false during a merge, while the is-methods
 * read unset as false. The two should-methods combine the fields into the feature switches used
 * for retention scheduling and by GcmMessageListenerService.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

public class NotificationConfig implements RemoteConfigCustomDataType<NotificationConfig> {

    public static final String CONFIG_TAG = "TFGNotifications";

    /**
     * Null means not set; isEnabled and isRemoteEnabled treat null as false.
     */
    private Boolean enabled;
    private String retentionTitle;
    private int[] retentionDays;
    private String[] retentionMessages;
    private String gcmProjectNumber;
    private String gcmAppName;
    private Integer defaultIcon;
    private String defaultTitle;
    private Boolean remoteEnabled;

    public Integer getDefaultIcon() {
        return defaultIcon;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public String getGcmAppName() {
        return gcmAppName;
    }

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public int[] getRetentionDays() {
        return retentionDays;
    }

    public String[] getRetentionMessages() {
        return retentionMessages;
    }

    public String getRetentionTitle() {
        return retentionTitle;
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public boolean isRemoteEnabled() {
        return Boolean.TRUE.equals(remoteEnabled);
    }

    /**
     * Only non-null fields of other overwrite this instance, so a partial update leaves the rest
     * in place. defaultIcon and defaultTitle are never taken from other, so the locally set values
     * are kept. Arrays are assigned by reference, not copied.
     */
    @Override
    public void mergeData(NotificationConfig other) {
        if (other.enabled != null) enabled = other.enabled;
        if (other.retentionTitle != null) retentionTitle = other.retentionTitle;
        if (other.retentionDays != null) retentionDays = other.retentionDays;
        if (other.retentionMessages != null) retentionMessages = other.retentionMessages;
        if (other.remoteEnabled != null) remoteEnabled = other.remoteEnabled;
        if (other.gcmProjectNumber != null) gcmProjectNumber = other.gcmProjectNumber;
        if (other.gcmAppName != null) gcmAppName = other.gcmAppName;
    }

    public NotificationConfig setDefaultIcon(Integer defaultIcon) {
        this.defaultIcon = defaultIcon;
        return this;
    }

    public NotificationConfig setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
        return this;
    }

    public NotificationConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public NotificationConfig setGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
        return this;
    }

    public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    public NotificationConfig setRemoteEnabled(boolean enabled) {
        this.remoteEnabled = enabled;
        return this;
    }

    public NotificationConfig setRetentionDays(int[] retentionDays) {
        this.retentionDays = retentionDays;
        return this;
    }

    public NotificationConfig setRetentionMessages(String[] retentionMessages) {
        this.retentionMessages = retentionMessages;
        return this;
    }

    public NotificationConfig setRetentionTitle(String retentionTitle) {
        this.retentionTitle = retentionTitle;
        return this;
    }

    /**
     * All five conditions must hold. For example, enabled true, title "Come back", days {1, 3},
     * messages {"m"} and a default icon give true; the same values with defaultIcon null give
     * false. The lengths of days and messages are not compared here.
     */
    public boolean shouldScheduleRetentionNotifications() {
        return isEnabled()
                && !TextUtils.isEmpty(this.retentionTitle)
                && this.retentionDays != null && this.retentionDays.length > 0
                && this.retentionMessages != null && this.retentionMessages.length > 0
                && this.defaultIcon != null;
    }

    /**
     * Both flags must be explicitly true; if either is unset, remote display is off.
     */
    public boolean shouldShowRemoteNotifications() {
        return isEnabled() && isRemoteEnabled();
    }

    @Override
    public String toString() {
        // Renders the config as JSON through the shared Gson instance, mainly for log output.
        return NotificationManager.GSON.toJson(this);
    }

}
