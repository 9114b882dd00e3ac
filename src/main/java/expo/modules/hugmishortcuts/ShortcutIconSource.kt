/*
 * Checks a shortcut icon address and turns it into a 192x192 PNG thumbnail request, returning null
 * for anything that fails.
 */
package expo.modules.hugmishortcuts

import java.net.URL

object ShortcutIconSource {
    fun normalizedUrl(value: String): URL? {
        return try {
            val parsed = URL(value)
            // Any existing query or fragment is refused so the appended query is the only one;
            // port -1 means none was given.
            if (parsed.protocol != "https" || parsed.host != "media.cdn.example" || parsed.port !in listOf(-1, 443) || parsed.userInfo != null || parsed.query != null || parsed.ref != null) null
            else URL("${parsed.toExternalForm()}?imageMogr2/auto-orient/thumbnail/192x192%5E/gravity/center/crop/192x192/format/png/strip")
        } catch (_: Exception) { null }
    }
}
