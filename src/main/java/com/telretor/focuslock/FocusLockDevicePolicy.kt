/*
 * Returns the first blocking reason in order (API below 24, incomplete manifest setup, an
 * unreachable access), or null when supported.
 */
package com.telretor.focuslock

object FocusLockDevicePolicy {
    fun unavailableReason(
        apiLevel: Int,
        configured: Boolean,
        overlayAccessible: Boolean,
        usageAccessible: Boolean
    ): String? = when {
        apiLevel < 24 -> "osVersion"
        !configured -> "nativeSetup"
        overlayAccessible && usageAccessible -> null
        else -> "settingsUnavailable"
    }
}
