/*
 * Bundles a lock's ID, token, endpoint and conversation ID.
 */
package com.telretor.focuslock

data class FocusLockReportConfig(
    val lockId: String,
    val token: String,
    val endpoint: String,
    val conversationId: String,
)
