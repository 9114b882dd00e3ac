/*
 * Each mode carries a notification channel id and the spacing between message timestamps. from
 * returns CENTER only for "center" and HOME otherwise.
 */
package com.telretor.bubble

enum class BubbleMode(val channelId: String, val intervalMs: Long) {
    HOME("telretor-debug-bubble-home", 1_000L),
    CENTER("telretor-debug-bubble-center", 1_000L);

    companion object {
        fun from(value: String?): BubbleMode = when (value) {
            "center" -> CENTER
            else -> HOME
        }
    }
}
