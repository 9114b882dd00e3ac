/*
 * Holds shared session state and callbacks, plus the status map to report when no session is
 * running.
 */
package com.telretor.desktopdisplay

internal object DesktopDisplayRuntime {
    var active = false
    var onChange: ((Map<String, Any?>) -> Unit)? = null
    var onStart: ((Throwable?) -> Unit)? = null
    var error: String = ""

    fun idle(): Map<String, Any?> =
        mapOf(
            "status" to if (error.isEmpty()) "idle" else "failed",
            "sessionId" to null,
            "kind" to null,
            "title" to null,
            "body" to "",
            "startedAt" to null,
            "expiresAt" to null,
            "error" to error,
        )
}
