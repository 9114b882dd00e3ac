/*
 * Holds one display session and turns it into a status map whose body is either the fixed text or
 * a sample picked by time since start.
 */
package com.telretor.desktopdisplay

data class DesktopDisplayData(
    val sessionId: String,
    val kind: String,
    val language: String,
    val title: String,
    val body: String,
    val startedAt: Long,
    val expiresAt: Long,
    val timerStartedAt: Long,
    val samples: List<String>,
) {
    fun visibleBody(now: Long): String {
        if (samples.isEmpty()) return body
        // Rotates through the samples, advancing one every 6 seconds.
        val elapsedSlots = (now - startedAt).coerceAtLeast(0L) / 6000L
        return samples[(elapsedSlots % samples.size).toInt()]
    }

    fun snapshot(status: String, now: Long = System.currentTimeMillis()): Map<String, Any?> =
        mapOf(
            "status" to status,
            "sessionId" to sessionId,
            "kind" to kind,
            "title" to title,
            "body" to visibleBody(now),
            "startedAt" to startedAt,
            "expiresAt" to expiresAt,
            "error" to "",
        )
}
