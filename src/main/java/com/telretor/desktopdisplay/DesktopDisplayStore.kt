/*
 * Persists one desktop display session in a private SharedPreferences file, storing one key per
 * field and the samples as a JSON array string. save builds a fresh record from a loosely typed
 * options map, checking the duration and session id and capping text lengths, then overwrites
 * every key. update reads the stored record and changes a few fields only when the session id
 * matches. read rebuilds the record with defaults for missing keys, and clear wipes it.
 */
package com.telretor.desktopdisplay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class DesktopDisplayStore(context: Context) {
    private val preferences =
        context.getSharedPreferences("telretor-desktop-display", Context.MODE_PRIVATE)

    fun read(): DesktopDisplayData? {
        // A missing sessionId means nothing was saved or clear ran, so the result is null instead
        // of a record built from defaults.
        val sessionId = preferences.getString("sessionId", null) ?: return null
        // Malformed stored samples JSON yields an empty list instead of throwing.
        val samples = runCatching { JSONArray(preferences.getString("samples", "[]")) }
            .getOrElse { JSONArray() }
        // A record saved without timerStartedAt falls back to its startedAt value.
        return DesktopDisplayData(
            sessionId = sessionId,
            kind = preferences.getString("kind", "chat") ?: "chat",
            language = preferences.getString("language", "zh-CN") ?: "zh-CN",
            title = preferences.getString("title", "Telretor") ?: "Telretor",
            body = preferences.getString("body", "") ?: "",
            startedAt = preferences.getLong("startedAt", 0),
            expiresAt = preferences.getLong("expiresAt", 0),
            timerStartedAt = preferences.getLong("timerStartedAt", preferences.getLong("startedAt", 0)),
            samples = (0 until samples.length()).map { samples.optString(it) },
        )
    }

    fun save(options: Map<String, Any?>): DesktopDisplayData {
        val now = System.currentTimeMillis()
        // A missing or non-numeric duration becomes 300 seconds. Example: 7200 passes the check
        // below and gives expiresAt = now + 7,200,000 ms, while 0 or 7201 throws.
        val durationSeconds = (options["durationSeconds"] as? Number)?.toLong() ?: 300
        val language = options["language"] as? String ?: "zh-CN"
        // The copy is looked up before validation so that both error messages come in the
        // requested language.
        val copy = DesktopDisplayCopy.forLanguage(language)
        if (durationSeconds < 1 || durationSeconds > 7200) {
            throw IllegalArgumentException(copy.invalidDuration)
        }

        val sessionId = options["sessionId"] as? String
            ?: throw IllegalArgumentException(copy.missingSessionId)
        // Any kind other than "call" becomes "chat". Non-string samples are dropped, each sample
        // is cut to 160 characters, and at most 8 are kept, so 10 strings keep the first 8.
        val data = DesktopDisplayData(
            sessionId = sessionId,
            kind = if (options["kind"] == "call") "call" else "chat",
            language = language,
            title = (options["title"] as? String ?: "Telretor").take(80),
            body = (options["body"] as? String ?: "").take(160),
            startedAt = now,
            expiresAt = now + durationSeconds * 1000,
            timerStartedAt = (options["timerStartedAt"] as? Number)?.toLong() ?: now,
            samples = (options["samples"] as? List<*>)
                ?.mapNotNull { (it as? String)?.take(160) }
                ?.take(8)
                ?: emptyList(),
        )
        write(data)
        return data
    }

    fun update(options: Map<String, Any?>): DesktopDisplayData? {
        val current = read() ?: return null
        // A different or missing session id leaves storage untouched and returns the stored
        // record.
        if (options["sessionId"] != current.sessionId) return current

        // language, startedAt and expiresAt are kept, and an unknown kind is ignored. Samples are
        // always emptied.
        val updated = current.copy(
            title = (options["title"] as? String)?.take(80) ?: current.title,
            body = (options["body"] as? String)?.take(160) ?: current.body,
            kind = (options["kind"] as? String)
                ?.takeIf { it == "chat" || it == "call" }
                ?: current.kind,
            timerStartedAt = (options["timerStartedAt"] as? Number)?.toLong() ?: current.timerStartedAt,
            samples = emptyList(),
        )
        write(updated)
        return updated
    }

    private fun write(data: DesktopDisplayData) {
        // Every key is rewritten and commit runs synchronously, so a read right after sees the new
        // values.
        preferences.edit()
            .putString("sessionId", data.sessionId)
            .putString("kind", data.kind)
            .putString("language", data.language)
            .putString("title", data.title)
            .putString("body", data.body)
            .putLong("startedAt", data.startedAt)
            .putLong("expiresAt", data.expiresAt)
            .putLong("timerStartedAt", data.timerStartedAt)
            .putString("samples", JSONArray(data.samples).toString())
            .commit()
    }

    fun clear() {
        // After this, read returns null until save runs again.
        preferences.edit().clear().commit()
    }
}
