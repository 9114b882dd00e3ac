/*
 * Stores one bubble run and its layout as a single JSON string in private shared preferences. The
 * run's tag is also kept under its own key, so it can be read without parsing the payload. save
 * overwrites both keys and clear removes both. load rebuilds a Stored pair, or returns null when
 * the payload is missing, cannot be parsed or holds no non-empty message.
 */
package com.telretor.bubble

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class BubbleAlarmStore(context: Context) {
    data class Stored(val run: BubbleRun, val layout: BubbleLayout)

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Uses commit, which writes synchronously, so a load straight after save sees the new payload.
     * A null avatar is written as JSON null, so load can tell it apart from a string.
     */
    fun save(run: BubbleRun, layout: BubbleLayout) {
        val payload = JSONObject()
            .put("tag", run.tag)
            .put("name", run.name)
            .put("messages", JSONArray(run.messages))
            .put("avatarPath", run.avatarPath ?: JSONObject.NULL)
            .put("mode", run.mode.name)
            .put("intervalMs", run.intervalMs)
            .put("startTime", run.startTime)
            .put("visibleSlots", layout.visibleSlots)
            .put("messagesPerCard", layout.messagesPerCard)
            .put("cardCount", layout.cardCount)
            .put("cardsPerGroup", layout.cardsPerGroup)
        prefs.edit()
            .putString(KEY_PAYLOAD, payload.toString())
            .putString(KEY_TAG, run.tag)
            .commit()
    }

    /**
     * Reads only the separate tag key, so it can return a value even when the payload cannot be
     * parsed.
     */
    fun previousTag(): String? = prefs.getString(KEY_TAG, null)

    /**
     * runCatching turns parse errors, such as a missing tag or name or an unknown mode name, into
     * null. Because runCatching is inline, the early returns leave load directly with null.
     */
    fun load(): Stored? = runCatching {
        val json = prefs.getString(KEY_PAYLOAD, null)?.let(::JSONObject) ?: return null
        val array = json.optJSONArray("messages") ?: return null
        if (array.length() == 0) return null
        val messages = buildList {
            for (i in 0 until array.length()) add(array.optString(i))
        }.filter { it.isNotEmpty() }
        if (messages.isEmpty()) return null
        // A blank stored avatar path is treated like null. A missing interval or start time falls
        // back to HOME's interval and the current time.
        val run = BubbleRun(
            tag = json.getString("tag"),
            name = json.getString("name"),
            messages = messages,
            avatarPath = if (json.isNull("avatarPath")) null else json.optString("avatarPath").takeIf { it.isNotBlank() },
            mode = BubbleMode.valueOf(json.getString("mode")),
            intervalMs = json.optLong("intervalMs", BubbleMode.HOME.intervalMs),
            startTime = json.optLong("startTime", System.currentTimeMillis()),
        )
        // Older payloads without layout keys get one message per card, one card per message and no
        // grouping.
        val layout = BubbleLayout(
            visibleSlots = json.optInt("visibleSlots", 1),
            messagesPerCard = json.optInt("messagesPerCard", 1),
            cardCount = json.optInt("cardCount", messages.size),
            cardsPerGroup = json.optInt("cardsPerGroup", 1),
        )
        Stored(run, layout)
    }.getOrNull()

    fun clear() {
        prefs.edit().remove(KEY_PAYLOAD).remove(KEY_TAG).commit()
    }

    private companion object {
        const val PREFS = "telretor_bubble_alarm_v1"
        const val KEY_PAYLOAD = "payload"
        const val KEY_TAG = "tag"
    }
}
