package com.eldatec.libs.notifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class to represent a notification and its contents. You should create
 * instances of this class and pass it to {@link NotificationManager#notify(NotificationInfo)}.
 */
public class NotificationInfo implements Serializable {

    /**
     * Tag used to refer to this {@link NotificationInfo} instance in bundles and other
     * data objects.
     */
    public static final String TAG = "com.eldatec.libs.notifications.extra.notification_info";

    private static final Gson GSON = new Gson();

    private String code;

    private Integer bigPicture;
    private String bigPictureText;
    private String bigPictureTitle;
    private String bigPictureUrl;
    private Integer colorArgb;
    private Map<String, Object> extras;
    private String group;
    private int largeIcon;
    private int smallIcon;
    private String targetActivity;
    /**
     * Defaults used when withPriority and withVisibility are never called.
     */
    private int priority = Notification.PRIORITY_DEFAULT;
    private int visibility = Notification.VISIBILITY_PRIVATE;
    private String text;
    private String title;

    /**
     * Transient, so Gson leaves it out of toJson. prepareForDisplay must pick the text before the
     * info is serialized, because a copy read back from JSON has no random texts.
     */
    private transient String[] randomTexts;

    // Set by default
    private boolean autoCancel = true;
    private boolean targetMain = true;

    // Set by wither methods
    private transient List<Long> delayInMillis = new ArrayList<>();

    /**
     * Zero until prepareForDisplay assigns an id.
     */
    private int id;
    private boolean remote;
    /**
     * Absolute wall-clock time in milliseconds, set only for delayed copies and null for immediate
     * ones.
     */
    private Long schedule;
    private String ticker;

    /**
     * Reads the {@link NotificationInfo} in a bundle.
     *
     * @see #fromIntent(Intent)
     */
    public static NotificationInfo fromBundle(Bundle bundle) {
        // A bundle without the TAG entry also gives null.
        return bundle == null ? null : fromJson(bundle.getString(TAG));
    }

    /**
     * Reads the {@link NotificationInfo} in an intent.
     *
     * @see #fromBundle(Bundle)
     */
    public static NotificationInfo fromIntent(Intent intent) {
        return intent == null ? null : fromBundle(intent.getExtras());
    }

    /**
     * Recreates the NotificationInfo given a JSON string.
     */
    public static NotificationInfo fromJson(String json) {
        // Null or empty input returns null instead of reaching Gson.
        return TextUtils.isEmpty(json) ? null : GSON.fromJson(json, NotificationInfo.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NotificationInfo info = (NotificationInfo) o;
        // Equality and hashCode use only the assigned id. Every instance that has not been through
        // prepareForDisplay has id 0, so all such instances compare equal.
        return id == info.id;
    }

    /**
     * Returns the big picture resource ID to use in the notification.
     * See {@link #withBigPicture(Integer)}.
     */
    public Integer getBigPicture() {
        return bigPicture;
    }

    /**
     * Returns the big picture text to use in the notification.
     * See {@link #withBigPictureText(String)}.
     */
    public String getBigPictureText() {
        return bigPictureText;
    }

    /**
     * Returns the big picture title to use in the notification.
     * See {@link #withBigPictureTitle(String)}.
     */
    public String getBigPictureTitle() {
        return bigPictureTitle;
    }

    /**
     * Returns the big picture url to use in the notification.
     * See {@link #withBigPictureUrl(String)}.
     */
    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    /**
     * Returns the code associated with this notification.
     * See {@link #withCode(String)}.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the color to use in this notification.
     * See {@link #withColorArgb(Integer)}.
     */
    public Integer getColorArgb() {
        return colorArgb;
    }

    /**
     * Returns the time delay (in milliseconds) to use when scheduling this notification.
     * See {@link #withDelayInDays(int...)}, {@link #withDelayInHours(long...)},
     * {@link #withDelayInMillis(long...)} and {@link #withDelayInSeconds(long...)}.
     */
    public List<Long> getDelayInMillis() {
        return delayInMillis;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public double getExtra(String key, double defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            // Gson reads every JSON number inside a Map<String, Object> as a Double, so after a
            // round trip an extra stored as 3 comes back as 3.0. Accepting any Number lets the
            // same key be read through every numeric overload.
            if (extra instanceof Number) {
                return ((Number) extra).doubleValue();
            }
        }

        return defaultValue;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public float getExtra(String key, float defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            if (extra instanceof Number) {
                return ((Number) extra).floatValue();
            }
        }

        return defaultValue;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public int getExtra(String key, int defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            if (extra instanceof Number) {
                // intValue truncates toward zero, so 2.9 gives 2.
                return ((Number) extra).intValue();
            }
        }

        return defaultValue;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public long getExtra(String key, long defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            if (extra instanceof Number) {
                return ((Number) extra).longValue();
            }
        }

        return defaultValue;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public Object getExtra(String key, Object defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            // A key that is present with a null value also yields the default.
            if (extra != null) {
                return extra;
            }
        }

        return defaultValue;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public String getExtra(String key, String defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            // Only real String values count. A number stored under the key yields the default, not
            // its text.
            if (extra instanceof String) {
                return (String) extra;
            }
        }

        return defaultValue;
    }

    /**
     * Gets an extra parameter previously configured with
     * {@link #withExtra(String, Object)}.
     *
     * @param key The key of the extra.
     * @param defaultValue Value to return if the key isn't found.
     */
    public boolean getExtra(String key, boolean defaultValue) {
        if (extras != null) {
            Object extra = extras.get(key);

            // Only Boolean values count. The string "true" yields the default.
            if (extra instanceof Boolean) {
                return (Boolean) extra;
            }
        }

        return defaultValue;
    }

    /**
     * Gets all the extras configured with {@link #withExtras(Map)}.
     */
    public Map<String, Object> getExtras() {
        // May be null when no extra was ever set. It is the stored map itself, so changes made
        // through it are seen by this instance.
        return extras;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Gets the ID assigned to this notification.
     */
    public int getId() {
        return id;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public int getPriority() {
        return priority;
    }

    public String[] getRandomTexts() {
        return randomTexts;
    }

    Long getSchedule() {
        return schedule;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    /**
     * Gets the notification text, even if it was picked from the
     * texts passed to {@link #withRandomTexts(String[])}.
     * <p>
     * If the goal is to get the notification texts that were set with
     * {@link #withRandomTexts(String[])}, call {@link #getRandomTexts()}.
     */
    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public int getVisibility() {
        return visibility;
    }

    public boolean hasExtra(String key) {
        // True even when the key maps to null.
        return extras != null && extras.containsKey(key);
    }

    public boolean hasRequiredElements() {
        // A small icon of 0 means none was set.
        return smallIcon != 0 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text);
    }

    @Override
    public int hashCode() {
        // Identity is the assigned id, not the code (which could be repeated over time).
        return id;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    /**
     * Returns whether the notification was flagged as remote.
     */
    public boolean isRemote() {
        return remote;
    }

    /**
     * Returns whether the notification should target the app main launcher activity.
     */
    public boolean isTargetMain() {
        return targetMain;
    }

    /**
     * Returns whether the notification is timestamped (i.e. has been associated
     * with one or more delays through {@link #withDelayInDays(int...)},
     * {@link #withDelayInHours(long...)}, {@link #withDelayInMillis(long...)} or
     * {@link #withDelayInSeconds(long...)}).
     */
    public boolean isTimestamped() {
        // An empty delay list means the notification is shown at once. Calling any withDelayIn
        // method with no arguments clears the list and so makes the notification immediate.
        return !delayInMillis.isEmpty();
    }

    /**
     * Called once for an immediate display and once per delay. Each call takes a fresh id, so
     * every scheduled copy gets its own id, which the manager also uses as the alarm request code.
     * Defaults are filled only where the field is unset.
     */
    public void prepareForDisplay(NotificationState state) {
        // Assign ID
        setId(state.getNextId());

        // Set defaults if necessary
        if (smallIcon == 0 && state.getConfig().getDefaultIcon() != null) {
            withSmallIcon(state.getConfig().getDefaultIcon());
        }

        // Only a null title is replaced; an empty string is kept.
        if (title == null && state.getConfig().getDefaultTitle() != null) {
            withTitle(state.getConfig().getDefaultTitle());
        }

        // Resolve random texts if needed
        if (randomTexts != null && randomTexts.length > 0) {
            // Math.random() is in [0, 1), so the index runs from 0 to length - 1: with 3 texts,
            // 0.7 gives index 2. The pick overrides any text set with withText and is made again
            // on every call, so each delayed copy may show a different text.
            withText(randomTexts[(int) (Math.random() * randomTexts.length)]);
        }

        // Saves the state after getNextId, so the id just taken is persisted.
        state.save();
    }

    void setId(int id) {
        this.id = id;
    }

    void setSchedule(Long schedule) {
        this.schedule = schedule;
    }

    /**
     * Generates a JSON representation of this object.
     */
    public String toJson() {
        // The transient fields randomTexts and delayInMillis are not included.
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "NotificationInfo[id=%d]", id);
    }

    /**
     * Automatically clears the notification when the user taps on it.
     * This option is enabled by default.
     */
    public NotificationInfo withAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    /**
     * Displays a big picture in the notification using the provided
     * local resource. To display a remote image use {@link #withBigPictureUrl(String)}.
     *
     * @see #withBigPictureText(String)
     * @see #withBigPictureTitle(String)
     */
    public NotificationInfo withBigPicture(@DrawableRes Integer bigPicture) {
        this.bigPicture = bigPicture;
        return this;
    }

    /**
     * Sets the notification text when the big picture is expanded.
     *
     * @see #withBigPicture(Integer)
     * @see #withBigPictureUrl(String)
     * @see #withBigPictureTitle(String)
     */
    public NotificationInfo withBigPictureText(String bigPictureText) {
        this.bigPictureText = bigPictureText;
        return this;
    }

    /**
     * Sets the notification title when the big picture is expanded.
     *
     * @see #withBigPicture(Integer)
     * @see #withBigPictureUrl(String)
     * @see #withBigPictureText(String)
     */
    public NotificationInfo withBigPictureTitle(String bigPictureTitle) {
        this.bigPictureTitle = bigPictureTitle;
        return this;
    }

    /**
     * Displays a big picture in the notification using an image from
     * the provided URL. To display a local image use {@link #withBigPicture(Integer)}.
     *
     * @see #withBigPictureText(String)
     * @see #withBigPictureTitle(String)
     */
    public NotificationInfo withBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    /**
     * Sets a code associated with this notification. A code is required
     * for the notification to be shown.
     *
     * @param code A code that identifies this notification's context, i.e.
     *             what part of the app triggered it. Example: "wallpapers".
     */
    public NotificationInfo withCode(String code) {
        this.code = code;
        return this;
    }

    /**
     * Configures the color to use in the notification.
     *
     * @see #withSmallIcon(int)
     */
    public NotificationInfo withColorArgb(@ColorInt Integer colorArgb) {
        this.colorArgb = colorArgb;
        return this;
    }

    /**
     * Sets day delays to use when scheduling this notification. For each
     * delay, the notification gets its own ID and is scheduled for display
     * through an {@link android.app.AlarmManager}.
     */
    public NotificationInfo withDelayInDays(int... delayInDays) {
        // Each withDelayIn method replaces the previous delays instead of adding to them, so only
        // the last call counts. Two days become 172800000 ms, and TimeUnit saturates at
        // Long.MAX_VALUE instead of overflowing.
        delayInMillis.clear();

        for (int days : delayInDays) {
            delayInMillis.add(TimeUnit.DAYS.toMillis(days));
        }
        return this;
    }

    /**
     * Sets hour delays to use when scheduling this notification.
     * For more information on this mechanism, see {@link #withDelayInDays(int...)}.
     */
    public NotificationInfo withDelayInHours(long... delayInHours) {
        delayInMillis.clear();

        for (long hours : delayInHours) {
            // Three hours become 10800000 ms.
            delayInMillis.add(TimeUnit.HOURS.toMillis(hours));
        }
        return this;
    }

    /**
     * Sets millisecond delays to use when scheduling this notification.
     * For more information on this mechanism, see {@link #withDelayInDays(int...)}.
     */
    public NotificationInfo withDelayInMillis(long... delayInMillis) {
        this.delayInMillis.clear();

        for (long millis : delayInMillis) {
            // Values are taken as given and are added to the current time when the notification is
            // scheduled.
            this.delayInMillis.add(millis);
        }
        return this;
    }

    /**
     * Sets second delays to use when scheduling this notification.
     * For more information on this mechanism, see {@link #withDelayInDays(int...)}.
     */
    public NotificationInfo withDelayInSeconds(long... delayInSeconds) {
        delayInMillis.clear();

        for (long seconds : delayInSeconds) {
            // Thirty seconds become 30000 ms.
            delayInMillis.add(TimeUnit.SECONDS.toMillis(seconds));
        }
        return this;
    }

    /**
     * Adds an extra parameter to this notification.
     *
     * @param key The key to store the extra.
     * @param value The value of the extra.
     */
    public NotificationInfo withExtra(String key, Object value) {
        // The map is created on first use. After withExtras it is the caller's map, so entries
        // added here also appear in that map. withExtras(null) makes the next call start a fresh
        // map.
        if (extras == null) {
            extras = new HashMap<>();
        }

        extras.put(key, value);
        return this;
    }

    /**
     * Replaces the extra parameters (in key-value format) of this notification,
     * along the same lines as {@link #withExtra(String, Object)}.
     */
    public NotificationInfo withExtras(Map<String, Object> extras) {
        this.extras = extras;
        return this;
    }

    /**
     * Specifies the notification's group.
     */
    public NotificationInfo withGroup(String group) {
        this.group = group;
        return this;
    }

    /**
     * Specifies the resource ID to use as the notification's large icon.
     */
    public NotificationInfo withLargeIcon(@DrawableRes int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    /**
     * Sets the notification priority in the range [-2,2].
     * The higher the priority, the more intrusive the notification
     * is on the notification area.
     *
     * @see NotificationCompat#PRIORITY_MIN
     * @see NotificationCompat#PRIORITY_LOW
     * @see NotificationCompat#PRIORITY_DEFAULT
     * @see NotificationCompat#PRIORITY_HIGH
     * @see NotificationCompat#PRIORITY_MAX
     */
    public NotificationInfo withPriority(int priority) {
        // Clamped to [-2, 2], so 5 becomes 2 and -7 becomes -2.
        this.priority = Math.min(Notification.PRIORITY_MAX, Math.max(Notification.PRIORITY_MIN, priority));
        return this;
    }

    /**
     * Sets an array of random texts to use for the notification message.
     * If this is set, the resulting notification's text will be one of
     * the random texts provided here, selected at runtime.
     * <p>
     * If you only need to show a single text, use {@link #withText(String)}.
     *
     * @see #withTitle(String)
     * @see #withText(String)
     */
    public NotificationInfo withRandomTexts(String[] randomTexts) {
        this.randomTexts = randomTexts;
        return this;
    }

    /**
     * Flags this notification as one that was received through a push notification.
     *
     * @param remote Whether this notification should be flagged as "remote".
     */
    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    /**
     * Sets the resource ID to use as the notification's small icon.
     */
    public NotificationInfo withSmallIcon(@DrawableRes int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /**
     * Sets the target activity to launch on notification tap.
     * This also disables {@link #withTargetMain(boolean)}.
     */
    public NotificationInfo withTargetActivity(Class<? extends Activity> targetActivity) {
        // Only the class name is kept, so it survives the JSON round trip. A null class throws
        // NullPointerException.
        this.targetActivity = targetActivity.getName();
        // A later withTargetMain(true) turns the main target back on, so call order matters.
        this.targetMain = false;
        return this;
    }

    /**
     * Asks the library to launch the main launcher activity on notification
     * tap. This flag is enabled by default, unless a different
     * target activity is specified through
     * {@link #withTargetActivity(Class)}.
     */
    public NotificationInfo withTargetMain(boolean targetMain) {
        this.targetMain = targetMain;
        return this;
    }

    /**
     * Sets the notification text.
     *
     * @see #withTitle(String)
     * @see #withRandomTexts(String[])
     */
    public NotificationInfo withText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Sets the string to show briefly in the notification area when the
     * notification is originally received.
     */
    public NotificationInfo withTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    /**
     * Sets the notification title.
     *
     * @see #withText(String)
     * @see #withRandomTexts(String[])
     */
    public NotificationInfo withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Sets the notification visibility in the range [-1,1].
     * The higher the visibility, the more likely that the notification
     * will be visible on the lock screen.
     *
     * @see NotificationCompat#VISIBILITY_PRIVATE
     * @see NotificationCompat#VISIBILITY_PUBLIC
     * @see NotificationCompat#VISIBILITY_SECRET
     */
    public NotificationInfo withVisibility(int visibility) {
        // Clamped to [-1, 1], so 3 becomes 1.
        this.visibility = Math.min(Notification.VISIBILITY_PUBLIC, Math.max(Notification.VISIBILITY_SECRET, visibility));
        return this;
    }
}
