/*
 * Holds one detected app opening, its timestamps, and the auto-return attempt and outcome.
 */
package com.telretor.focuslock

data class FocusLockReportEvent(
  val eventId: String,
  val packageName: String,
  val openedAt: Long,
  val detectedAt: Long,
  val autoReturnAttempted: Boolean,
  val autoReturnSucceeded: Boolean,
)
