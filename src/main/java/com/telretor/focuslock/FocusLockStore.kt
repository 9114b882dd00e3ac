/*
 * Keeps one focus lock, its reporting settings and a queue of report events in one private
 * SharedPreferences file, with every write going through apply(). save() replaces the lock and
 * wipes any reporting state and queued events, so reporting for a new lock must be set up after
 * save(). read() rebuilds the lock, falling back to localized copy for missing text and returning
 * null when the timestamps are inconsistent. The event queue is a JSON array string, read and
 * rewritten whole on each change. clear() wipes the file except for the app-names payload.
 */
package com.telretor.focuslock

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class FocusLockStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /**
   * Builds the lock with a fresh random id and the expiry time. It then writes all fields in one
   * edit, resets the auto-return counter to 0 and removes every reporting key. The `1000L` makes
   * the product a Long, so large durations do not overflow Int: durationSeconds 90 with now 1_000
   * gives expiresAt 91_000. A duration of zero or less gives expiresAt <= startedAt, which read()
   * rejects.
   */
  fun save(
    durationSeconds: Int,
    blockedPackages: Set<String>,
    blockAllApps: Boolean,
    title: String,
    subtitle: String,
    appPrefix: String = "",
    language: String = FocusLockLocalizedCopy.forLanguage().language,
    primaryActionLabel: String = FocusLockLocalizedCopy.forLanguage(language).primary,
    secondaryActionLabel: String = FocusLockLocalizedCopy.forLanguage(language).secondary,
    autoReturnToTelretor: Boolean = false,
    now: Long = System.currentTimeMillis(),
  ): StoredFocusLock {
    val lock = StoredFocusLock(
      lockId = "focus-${UUID.randomUUID()}",
      startedAt = now,
      expiresAt = now + durationSeconds * 1000L,
      blockedPackages = blockedPackages,
      blockAllApps = blockAllApps,
      title = title,
      subtitle = subtitle,
      appPrefix = appPrefix,
      primaryActionLabel = primaryActionLabel,
      secondaryActionLabel = secondaryActionLabel,
      language = language,
      autoReturnToTelretor = autoReturnToTelretor,
    )
    // One editor, so all these keys are applied together, and old reporting data is never left
    // beside a new lock.
    preferences.edit()
      .putString(KEY_LOCK_ID, lock.lockId)
      .putLong(KEY_STARTED_AT, lock.startedAt)
      .putLong(KEY_EXPIRES_AT, lock.expiresAt)
      .putStringSet(KEY_BLOCKED_PACKAGES, lock.blockedPackages)
      .putBoolean(KEY_BLOCK_ALL_APPS, lock.blockAllApps)
      .putString(KEY_TITLE, lock.title)
      .putString(KEY_SUBTITLE, lock.subtitle)
      .putString(KEY_APP_PREFIX, lock.appPrefix)
      .putString(KEY_PRIMARY_ACTION, lock.primaryActionLabel)
      .putString(KEY_SECONDARY_ACTION, lock.secondaryActionLabel)
      .putString(KEY_LANGUAGE, lock.language)
      .putBoolean(KEY_AUTO_RETURN, lock.autoReturnToTelretor)
      .putInt(KEY_AUTO_RETURN_ATTEMPTS, 0)
      .remove(KEY_REPORT_LOCK_ID)
      .remove(KEY_REPORT_TOKEN)
      .remove(KEY_REPORT_ENDPOINT)
      .remove(KEY_REPORT_CONVERSATION_ID)
      .remove(KEY_REPORT_QUEUE)
      .apply()
    return lock
  }

  fun read(): StoredFocusLock? {
    // The copy is resolved before the lock id is checked, because every text field below falls
    // back to it.
    val fallbackCopy = FocusLockLocalizedCopy.forLanguage(preferences.getString(KEY_LANGUAGE, null))
    val lockId = preferences.getString(KEY_LOCK_ID, null) ?: return null
    val startedAt = preferences.getLong(KEY_STARTED_AT, 0L)
    val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
    // Treats a missing start time or a non-positive duration as no lock.
    if (startedAt <= 0L || expiresAt <= startedAt) return null

    return StoredFocusLock(
      lockId = lockId,
      startedAt = startedAt,
      expiresAt = expiresAt,
      blockedPackages = preferences.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()).orEmpty().toSet(),
      blockAllApps = preferences.getBoolean(KEY_BLOCK_ALL_APPS, false),
      title = preferences.getString(KEY_TITLE, fallbackCopy.title) ?: fallbackCopy.title,
      subtitle = preferences.getString(KEY_SUBTITLE, fallbackCopy.subtitle) ?: fallbackCopy.subtitle,
      appPrefix = preferences.getString(KEY_APP_PREFIX, "") ?: "",
      primaryActionLabel = preferences.getString(KEY_PRIMARY_ACTION, fallbackCopy.primary) ?: fallbackCopy.primary,
      secondaryActionLabel = preferences.getString(KEY_SECONDARY_ACTION, fallbackCopy.secondary) ?: fallbackCopy.secondary,
      language = fallbackCopy.language,
      autoReturnToTelretor = preferences.getBoolean(KEY_AUTO_RETURN, false),
    )
  }

  /**
   * Returns the count after this call, so the first call after save() returns 1.
   */
  fun incrementAutoReturnAttempts(): Int {
    val next = preferences.getInt(KEY_AUTO_RETURN_ATTEMPTS, 0) + 1
    preferences.edit().putInt(KEY_AUTO_RETURN_ATTEMPTS, next).apply()
    return next
  }

  fun autoReturnAttempts(): Int = preferences.getInt(KEY_AUTO_RETURN_ATTEMPTS, 0)

  /**
   * Overwrites any earlier reporting settings. The lockId is stored as given and is not checked
   * against the current lock.
   */
  fun saveReporting(lockId: String, token: String, endpoint: String, conversationId: String) {
    preferences.edit()
      .putString(KEY_REPORT_LOCK_ID, lockId)
      .putString(KEY_REPORT_TOKEN, token)
      .putString(KEY_REPORT_ENDPOINT, endpoint)
      .putString(KEY_REPORT_CONVERSATION_ID, conversationId)
      .apply()
  }

  /**
   * Needs all four values to be present. Token, endpoint and conversation id must also be
   * non-blank, but a blank lockId is accepted.
   */
  fun readReporting(): FocusLockReportConfig? {
    val lockId = preferences.getString(KEY_REPORT_LOCK_ID, null) ?: return null
    val token = preferences.getString(KEY_REPORT_TOKEN, null) ?: return null
    val endpoint = preferences.getString(KEY_REPORT_ENDPOINT, null) ?: return null
    val conversationId = preferences.getString(KEY_REPORT_CONVERSATION_ID, null) ?: return null
    if (token.isBlank() || endpoint.isBlank() || conversationId.isBlank()) return null
    return FocusLockReportConfig(lockId, token, endpoint, conversationId)
  }

  /**
   * With a lockId, this does nothing when a different lock's settings are stored. Without one, or
   * when nothing is stored, it always clears. The event queue is removed along with the settings.
   */
  fun clearReporting(lockId: String? = null) {
    val storedLockId = preferences.getString(KEY_REPORT_LOCK_ID, null)
    if (lockId != null && storedLockId != null && storedLockId != lockId) return
    preferences.edit()
      .remove(KEY_REPORT_LOCK_ID)
      .remove(KEY_REPORT_TOKEN)
      .remove(KEY_REPORT_ENDPOINT)
      .remove(KEY_REPORT_CONVERSATION_ID)
      .remove(KEY_REPORT_QUEUE)
      .apply()
  }

  /**
   * Events are deduplicated by eventId. Past the cap the oldest are dropped: with 20 already
   * queued, adding one removes index 0.
   */
  fun enqueueReportEvent(event: FocusLockReportEvent) {
    val queue = readReportEvents().toMutableList()
    if (queue.any { it.eventId == event.eventId }) return
    queue += event
    while (queue.size > MAX_QUEUED_REPORT_EVENTS) queue.removeAt(0)
    writeReportEvents(queue)
  }

  /**
   * Malformed JSON gives an empty list. Entries that lack a non-blank eventId or packageName are
   * skipped, and missing numbers or flags read as 0 or false.
   */
  fun readReportEvents(): List<FocusLockReportEvent> {
    val raw = preferences.getString(KEY_REPORT_QUEUE, null) ?: return emptyList()
    return runCatching {
      val array = JSONArray(raw)
      buildList {
        for (index in 0 until array.length()) {
          val item = array.optJSONObject(index) ?: continue
          val eventId = item.optString("eventId").takeIf { it.isNotBlank() } ?: continue
          val packageName = item.optString("packageName").takeIf { it.isNotBlank() } ?: continue
          add(
            FocusLockReportEvent(
              eventId = eventId,
              packageName = packageName,
              openedAt = item.optLong("openedAt"),
              detectedAt = item.optLong("detectedAt"),
              autoReturnAttempted = item.optBoolean("autoReturnAttempted"),
              autoReturnSucceeded = item.optBoolean("autoReturnSucceeded"),
            ),
          )
        }
      }
    }.getOrDefault(emptyList())
  }

  /**
   * Rewrites the whole queue; removing the last event deletes the key.
   */
  fun removeReportEvent(eventId: String) {
    writeReportEvents(readReportEvents().filterNot { it.eventId == eventId })
  }

  /**
   * An empty queue removes the key instead of storing "[]", so readReportEvents() takes its early
   * return.
   */
  private fun writeReportEvents(events: List<FocusLockReportEvent>) {
    if (events.isEmpty()) {
      preferences.edit().remove(KEY_REPORT_QUEUE).apply()
      return
    }
    val array = JSONArray()
    events.forEach { event ->
      array.put(
        JSONObject()
          .put("eventId", event.eventId)
          .put("packageName", event.packageName)
          .put("openedAt", event.openedAt)
          .put("detectedAt", event.detectedAt)
          .put("autoReturnAttempted", event.autoReturnAttempted)
          .put("autoReturnSucceeded", event.autoReturnSucceeded),
      )
    }
    preferences.edit().putString(KEY_REPORT_QUEUE, array.toString()).apply()
  }

  /**
   * The size is checked in UTF-8 bytes, not characters. An oversized payload is dropped silently
   * and the previous value is kept.
   */
  fun writeAppNames(payload: String) {
    val bytes = payload.toByteArray(Charsets.UTF_8)
    if (bytes.size > MAX_APP_NAMES_BYTES) return
    preferences.edit().putString(KEY_APP_NAMES, payload).apply()
  }

  fun readAppNames(): String? = preferences.getString(KEY_APP_NAMES, null)

  /**
   * App names are read first and written back after the wipe. An empty string is not restored.
   */
  fun clear() {
    val preservedAppNames = readAppNames()
    preferences.edit().clear().apply()
    if (!preservedAppNames.isNullOrEmpty()) {
      preferences.edit()
        .putString(KEY_APP_NAMES, preservedAppNames)
        .apply()
    }
  }

  companion object {
    private const val PREFERENCES_NAME = "telretor-focus-lock"
    private const val KEY_LOCK_ID = "lockId"
    private const val KEY_STARTED_AT = "startedAt"
    private const val KEY_EXPIRES_AT = "expiresAt"
    private const val KEY_BLOCKED_PACKAGES = "blockedPackages"
    private const val KEY_BLOCK_ALL_APPS = "blockAllApps"
    private const val KEY_TITLE = "title"
    private const val KEY_SUBTITLE = "subtitle"
    private const val KEY_APP_PREFIX = "appPrefix"
    private const val KEY_PRIMARY_ACTION = "primaryActionLabel"
    private const val KEY_SECONDARY_ACTION = "secondaryActionLabel"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_AUTO_RETURN = "autoReturnToTelretor"
    private const val KEY_AUTO_RETURN_ATTEMPTS = "autoReturnAttempts"
    private const val KEY_REPORT_LOCK_ID = "reportLockId"
    private const val KEY_REPORT_TOKEN = "reportToken"
    private const val KEY_REPORT_ENDPOINT = "reportEndpoint"
    private const val KEY_REPORT_CONVERSATION_ID = "reportConversationId"
    private const val KEY_REPORT_QUEUE = "reportQueue"
    /**
     * The queue holds at most this many events; see enqueueReportEvent().
     */
    private const val MAX_QUEUED_REPORT_EVENTS = 20
    private const val KEY_APP_NAMES = "appNames"
    /**
     * 65,536 bytes, the most writeAppNames() will store.
     */
    private const val MAX_APP_NAMES_BYTES = 64 * 1024
  }
}
