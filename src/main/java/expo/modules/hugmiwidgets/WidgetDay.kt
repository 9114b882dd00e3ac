package expo.modules.hugmiwidgets

// Pure widget logic, kept free of Android framework types. All inputs are
// injected (now/end/completed) so every edge is deterministic.
internal data class WidgetDay(
    val days: Int,
    val completed: Boolean,
    /** Epoch millis when the next day flip happens; null = static. */
    val nextChange: Long?,
) {
    companion object {
        // Epoch-millis day length.
        private const val DAY_MS = 86_400_000L

        fun at(
            now: Long,
            end: Long?,
            days: Int,
            completed: Boolean,
        ): WidgetDay {
            // No end or not yet reached: inputs pass through, flipping at end. now == end already
            // counts as ended.
            if (end == null || now < end) return WidgetDay(days, completed, end)
            // The cached run has ended locally.
            val grace = end + DAY_MS
            // Only a completed run keeps its count, until end + 86,400,000 ms; e.g. end 1,000
            // gives grace 86,401,000.
            return if (completed && now < grace) {
                // Keep the day count for one more day, then reset at the
                // next day boundary.
                WidgetDay(days, completed = false, nextChange = grace)
            } else {
                // Incomplete, or past grace: reset to 0 with no further flip.
                WidgetDay(0, completed = false, nextChange = null)
            }
        }
    }
}

/**
 * Number of inbox rows that fully fit in a widget of [height] px, given
 * [chrome] px of non-row content and [row] px per row. Floors (a
 * partially-cut row is not counted) and clamps the result to 0..7.
 */
internal fun inboxRowCount(
    height: Int,
    chrome: Int,
    row: Int,
): Int =
    ((height - chrome) / row.coerceAtLeast(1))
        .coerceAtLeast(0)
        .coerceAtMost(7)
