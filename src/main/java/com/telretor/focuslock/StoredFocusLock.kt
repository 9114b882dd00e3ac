/*
 * Immutable snapshot of one focus lock as FocusLockStore saves and reads it, with both times in
 * epoch milliseconds.
 */
package com.telretor.focuslock

data class StoredFocusLock(
  val lockId: String,
  val startedAt: Long,
  val expiresAt: Long,
  val blockedPackages: Set<String>,
  val blockAllApps: Boolean,
  val title: String,
  val subtitle: String,
  val appPrefix: String,
  val primaryActionLabel: String,
  val secondaryActionLabel: String,
  val language: String,
  val autoReturnToTelretor: Boolean,
)
