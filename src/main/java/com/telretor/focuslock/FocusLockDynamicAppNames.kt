/*
 * Looks up a package's localized display name in a JSON payload whose entries object is keyed by
 * lowercase package name. Each entry holds zh and en strings. Blank, oversized, malformed or
 * missing data gives null.
 */
package com.telretor.focuslock

import org.json.JSONObject
import java.util.Locale

object FocusLockDynamicAppNames {
    private const val MAX_PAYLOAD_BYTES = 65_536

    fun lookup(payload: String?, packageName: String, language: String): String? {
        if (payload.isNullOrBlank()) return null
        // The limit is on UTF-8 bytes, not characters.
        if (payload.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) return null
        val entries = runCatching {
            JSONObject(payload).optJSONObject("entries")
        }.getOrNull() ?: return null
        val item = entries.optJSONObject(packageName.trim().lowercase(Locale.ROOT)) ?: return null
        val field = if (focusLockUsesChinese(language)) "zh" else "en"
        // Keeps at most 32 characters after trimming; an empty result becomes null.
        return item.optString(field).trim().take(32).takeIf(String::isNotEmpty)
    }
}
