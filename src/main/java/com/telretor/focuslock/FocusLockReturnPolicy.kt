package com.telretor.focuslock

object FocusLockReturnPolicy {
  /** Minimum time between two auto-return attempts. */
  const val AUTO_RETURN_COOLDOWN_MS = 2_000L

  /** What to do for the current foreground app. */
  enum class ForegroundStep { IDLE, RETURN_IN_FLIGHT, RETURN_NOW, BLOCK }

  /**
   * Uses the same filters as decide but ignores the cooldown and the verify window; keep both in
   * step.
   */
  fun isAutoReturnEligible(
    foreground: String?,
    ownPackage: String,
    essentialPackages: Set<String>,
    blockAllApps: Boolean,
    blockedPackages: Set<String>,
    autoReturnEnabled: Boolean,
    keyguardLocked: Boolean,
  ): Boolean {
    if (!autoReturnEnabled || keyguardLocked) return false
    val packageName = foreground ?: return false
    if (packageName == ownPackage) return false
    if (packageName in essentialPackages) return false
    // Eligible only where blocking applies: all-apps mode or the blocked package list.
    return blockAllApps || packageName in blockedPackages
  }

  /**
   * Decides what to do for the foreground app now.
   *
   * - [ForegroundStep.IDLE]: not a foreground concern (us / essential / not blocked).
   * - [ForegroundStep.RETURN_IN_FLIGHT]: a return was already started and we are
   *   still inside its verification window.
   * - [ForegroundStep.RETURN_NOW]: auto-return allowed and off cooldown.
   * - [ForegroundStep.BLOCK]: blocked app, but auto-return is disabled, the
   *   keyguard is locked, or the cooldown has not elapsed.
   */
  fun decide(
    foreground: String?,
    ownPackage: String,
    essentialPackages: Set<String>,
    blockAllApps: Boolean,
    blockedPackages: Set<String>,
    autoReturnEnabled: Boolean,
    keyguardLocked: Boolean,
    now: Long,
    lastAttemptAt: Long,
    verifyUntil: Long,
    cooldownMs: Long = AUTO_RETURN_COOLDOWN_MS,
  ): ForegroundStep {
    val packageName = foreground ?: return ForegroundStep.IDLE
    // Own and essential packages are never blocked, even in all-apps mode.
    if (packageName == ownPackage || packageName in essentialPackages) return ForegroundStep.IDLE
    val blocked = blockAllApps || packageName in blockedPackages
    if (!blocked) return ForegroundStep.IDLE
    // Disabled auto-return or a locked keyguard blocks before the verify window or cooldown is
    // checked.
    if (!autoReturnEnabled || keyguardLocked) return ForegroundStep.BLOCK
    // Still inside the verification window of a previous return: do not return again.
    if (now < verifyUntil) return ForegroundStep.RETURN_IN_FLIGHT
    if (shouldAttemptReturn(now, lastAttemptAt, cooldownMs)) return ForegroundStep.RETURN_NOW
    return ForegroundStep.BLOCK
  }

  /** Whether a return attempt is allowed now (cooldown since the last attempt). */
  fun shouldAttemptReturn(now: Long, lastAttemptAt: Long, cooldownMs: Long = AUTO_RETURN_COOLDOWN_MS): Boolean {
    // A lastAttemptAt of zero or less means no attempt yet. With a 2_000 cooldown and the last
    // attempt at 10_000: now 11_500 gives false, now 12_000 gives true.
    return lastAttemptAt <= 0L || now - lastAttemptAt >= cooldownMs
  }
}
