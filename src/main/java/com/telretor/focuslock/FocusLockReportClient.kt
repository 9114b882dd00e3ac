/*
 * Sends one focus-lock report event as a JSON POST with a bearer token and turns the reply into a
 * FocusLockReportResult. post blocks the calling thread on network I/O and returns null if
 * anything throws while connecting, writing or reading.
 */
package com.telretor.focuslock

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object FocusLockReportClient {
    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 6000

    fun post(
        endpoint: String,
        token: String,
        event: FocusLockReportEvent,
    ): FocusLockReportResult? = runCatching {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            val body = JSONObject()
                .put("eventId", event.eventId)
                .put("packageName", event.packageName)
                .put("openedAt", event.openedAt)
                .put("detectedAt", event.detectedAt)
                .put("autoReturnAttempted", event.autoReturnAttempted)
                .put("autoReturnSucceeded", event.autoReturnSucceeded)
                .toString()

            // The body is written and the stream closed before responseCode is read, and reading
            // responseCode is what completes the request.
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            // On a status outside 200..299 the body is not read, and only the status code is
            // returned.
            if (status !in 200..299) {
                FocusLockReportResult(statusCode = status, delivery = null, line = null, messageId = null)
            } else {
                val text = BufferedReader(
                    InputStreamReader(connection.inputStream, Charsets.UTF_8),
                ).use { it.readText() }
                // A body that is not a JSON object leaves every optional field null rather than
                // failing the call.
                val json = runCatching { JSONObject(text) }.getOrNull()
                // Missing keys give an empty string and a JSON null gives the text null, so both
                // are turned into Kotlin null.
                FocusLockReportResult(
                    statusCode = status,
                    delivery = json?.optString("delivery")?.takeIf { it.isNotBlank() && it != "null" },
                    line = json?.optString("line")?.takeIf { it.isNotBlank() && it != "null" },
                    messageId = json?.optString("messageId")?.takeIf { it.isNotBlank() && it != "null" },
                )
            }
        } finally {
            // Wrapped so that a failure while disconnecting cannot replace the result or exception
            // from the try block.
            runCatching { connection.disconnect() }
        }
    }.getOrNull()
}
