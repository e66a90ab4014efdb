/*
 * Keeps the notification library's state (config, debug flag, push token, toggle status, id
 * counter, pending events, schedules, registration time, user id) as one process-wide instance
 * stored as JSON in SharedPreferences. load must run first: it restores or creates the instance
 * and attaches the preferences that save writes to. Mutators are synchronized and return this so
 * calls can be chained before a save. Getters are unsynchronized and hand out the live lists.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eldatec.libs.core.EventManager;

import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class NotificationState {

  private static final String PREF_CONTENT = "NotificationState";

  private static NotificationState instance;

  private NotificationConfig config;
  private boolean debug;
  private String gcmToken;
  private Boolean lastToggleStatus;
  private int nextId;
  private List<NotificationEvent> pendingEvents = new LinkedList<>();
  private List<NotificationInfo> schedules = new LinkedList<>();
  /**
   * Marked transient so Gson neither writes nor restores it, which is why load sets it after
   * deserializing.
   */
  private transient SharedPreferences sharedPrefs;
  private long tfgRegTimestamp;
  private String userId;

  /**
   * Only the first call reads the "NotificationManager" preferences file, and later calls ignore
   * the context and return the cached instance.
   */
  static synchronized NotificationState load(final Context context) {
    if (instance == null) {
      final SharedPreferences prefs = context.getSharedPreferences("NotificationManager", Context.MODE_PRIVATE);
      if (prefs.contains(PREF_CONTENT)) {
        final String json = prefs.getString(PREF_CONTENT, null);
        instance = NotificationManager.GSON.fromJson(json, NotificationState.class);
      } else {
        instance = new NotificationState();
      }
      // Must follow fromJson, because the transient field comes back null from deserialization.
      instance.sharedPrefs = prefs;
    }
    return instance;
  }

  synchronized NotificationState addPendingEvent(final NotificationEvent event) {
    pendingEvents.add(event);
    EventManager.get().fire(new NotificationEventAddedEvent());
    return this;
  }

  synchronized NotificationState addSchedule(final NotificationInfo info) {
    // The JSON round trip stores a separate object, so later changes to the caller's info do not
    // reach the saved schedule.
    NotificationInfo copy = NotificationManager.GSON.fromJson(NotificationManager.GSON.toJson(info), NotificationInfo.class);
    schedules.add(copy);
    return this;
  }

  synchronized NotificationState clearPendingEvents() {
    pendingEvents.clear();
    return this;
  }

  NotificationConfig getConfig() {
    return config;
  }

  String getGcmToken() {
    return gcmToken;
  }

  Boolean getLastToggleStatus() {
    return lastToggleStatus;
  }

  synchronized int getNextId() {
    // Pre-increment means a fresh state, where nextId is 0, hands out 1 first; the counter
    // persists only once save runs.
    return ++nextId;
  }

  List<NotificationEvent> getPendingEvents() {
    return pendingEvents;
  }

  List<NotificationInfo> getSchedules() {
    return schedules;
  }

  public String getUserId() {
    return userId;
  }

  public boolean isDebug() {
    return debug;
  }

  boolean isRegistered() {
    return isRegisteredOnGoogle() && isRegisteredOnTfg();
  }

  boolean isRegisteredOnGoogle() {
    return !TextUtils.isEmpty(gcmToken);
  }

  boolean isRegisteredOnTfg() {
    // A timestamp set 8 days ago exceeds the 7-day window (604,800,000 ms), so this and
    // isRegistered return false, as does an unset value of 0.
    return tfgRegTimestamp > 0 && System.currentTimeMillis() - tfgRegTimestamp <= TimeUnit.DAYS.toMillis(7);
  }

  synchronized NotificationState removeSchedule(final NotificationInfo info) {
    schedules.remove(info);
    return this;
  }

  synchronized void save() {
    try {
      // The whole object is serialized, and apply writes it to disk asynchronously.
      sharedPrefs.edit().putString(PREF_CONTENT, NotificationManager.GSON.toJson(this)).apply();
    } catch (ConcurrentModificationException e) {
      // The lists may change while being serialized; this save is skipped.
    }
  }

  synchronized NotificationState setConfig(final NotificationConfig config) {
    this.config = config;
    return this;
  }

  public synchronized void setDebug(final boolean debug) {
    this.debug = debug;
  }

  synchronized NotificationState setGcmToken(final String token) {
    gcmToken = token;
    return this;
  }

  synchronized NotificationState setLastToggleStatus(final Boolean enabled) {
    lastToggleStatus = enabled;
    return this;
  }

  synchronized NotificationState setRegisteredOnTfg(final long timestamp) {
    tfgRegTimestamp = timestamp;
    return this;
  }

  public synchronized void setUserId(final String userId) {
    this.userId = userId;
  }

  /**
   * Carries no data, so receivers have to read the pending events from the state itself.
   */
  static class NotificationEventAddedEvent {}
}
