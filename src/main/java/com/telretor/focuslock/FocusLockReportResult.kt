/*
 * Wraps a report response; its status code decides whether to drop the event or clear reporting.
 */
package com.telretor.focuslock

data class FocusLockReportResult(
  val statusCode: Int,
  val delivery: String?,
  val line: String?,
  val messageId: String?,
) {
  val dropEvent: Boolean
    get() = statusCode in 400..499

  /**
   * Each of these three codes also makes dropEvent true, since all lie within 400..499.
   */
  val clearReporting: Boolean
    get() = statusCode == 401 || statusCode == 404 || statusCode == 409
}
