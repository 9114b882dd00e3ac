/*
 * Exposes the "ExpoFocusLock" native module to JavaScript through Expo Modules. Its async
 * functions report capabilities and permissions, open system settings screens, and start, resume,
 * query and stop a focus lock. Lock data is persisted in FocusLockStore, and enforcement runs in
 * FocusLockService. Starting a lock saves it before the service is started, and clears the store
 * again if starting the service throws. Reporting can only be configured while a stored lock
 * exists whose lockId matches the one passed in.
 */
package com.telretor.focuslock

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoFocusLockModule : Module() {
  /**
   * Resolved on every access, so a lost React context raises ReactContextLost when a function runs
   * rather than when the module is built.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("ExpoFocusLock")

    AsyncFunction("getCapabilitiesAsync") {
      // Only "available" depends on the device; every other entry is a fixed value for this
      // platform.
      mapOf(
        "available" to (FocusLockDevice.status(context)["supported"] == true),
        "platform" to "android",
        "nativeVersion" to NATIVE_VERSION,
        "supportsPaidUnlock" to true,
        "supportsFamilyControls" to false,
        "supportsUsageStats" to true,
        "supportsOverlay" to true
      )
    }

    AsyncFunction("getDeviceStatusAsync") {
      FocusLockDevice.status(context)
    }

    AsyncFunction("getPermissionStatusAsync") {
      permissionStatus(context)
    }

    // Shows no prompt and returns the same value as getPermissionStatusAsync; the user grants
    // access through the open*SettingsAsync screens.
    AsyncFunction("requestPermissionsAsync") {
      permissionStatus(context)
    }

    AsyncFunction("openOverlaySettingsAsync") {
      FocusLockDevice.openSettings(context, FocusLockDevice.overlayIntent(context))
    }

    AsyncFunction("openUsageStatsSettingsAsync") {
      FocusLockDevice.openSettings(context, FocusLockDevice.usageIntent())
    }

    AsyncFunction("openBatterySettingsAsync") {
      FocusLockDevice.openSettings(
        context,
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      )
    }

    AsyncFunction("setAppNamesAsync") { json: String ->
      FocusLockStore(context).writeAppNames(json)
    }

    // App selection happens on the JS side on Android.
    AsyncFunction("selectAppsAsync") {
      false
    }

    AsyncFunction("getSelectedAppCountAsync") {
      // Returns 0 when no lock is stored.
      FocusLockStore(context).read()?.blockedPackages?.size ?: 0
    }

    AsyncFunction("startLockAsync") { options: Map<String, Any?> ->
      val durationSeconds = (options["durationSeconds"] as? Number)?.toInt()
        ?: throw IllegalArgumentException("durationSeconds is required")
      // Values 0 and 7201 both throw. A fractional value such as 90.7 has already been truncated
      // to 90 by toInt.
      require(durationSeconds in 1..7200) { "durationSeconds must be between 1 and 7200" }
      val status = FocusLockDevice.status(context)
      if (status["supported"] != true) {
        throw IllegalStateException("FOCUS_LOCK_DEVICE_UNAVAILABLE")
      }
      // Both permissions are needed; having only one still throws.
      if (status["overlayGranted"] != true || status["usageAccessGranted"] != true) {
        throw IllegalStateException("Overlay and usage access permissions are required before starting a focus lock")
      }

      // Non-string and blank entries are dropped and duplicates collapse, so ["a", "", 3, "a"]
      // becomes {"a"}. A missing or non-list value gives an empty set.
      val blocked = (options["blockedPackages"] as? List<*>)
        ?.filterIsInstance<String>()
        ?.filter { it.isNotBlank() }
        ?.toSet()
        .orEmpty()
      val blockAllApps = options["blockAllApps"] as? Boolean ?: false
      // A requested auto-return is kept only when autoReturnAllowed is true; otherwise it is
      // stored as false.
      val autoReturn = options["autoReturnToTelretor"] == true && autoReturnAllowed(context)
      val localizedCopy = FocusLockLocalizedCopy.forLanguage(options["language"] as? String)
      // Blank or missing strings fall back to the localized defaults, and the same applies to both
      // action labels below.
      val title = (options["title"] as? String)?.takeIf { it.isNotBlank() } ?: localizedCopy.title
      val subtitle = (options["subtitle"] as? String)?.takeIf { it.isNotBlank() } ?: localizedCopy.subtitle
      // Unlike the other texts, appPrefix has no localized fallback and is trimmed, defaulting to
      // "".
      val appPrefix = (options["appPrefix"] as? String)?.trim().orEmpty()
      val primaryLabel = (options["primaryActionLabel"] as? String)?.takeIf { it.isNotBlank() }
        ?: localizedCopy.primary
      val secondaryLabel = (options["secondaryActionLabel"] as? String)?.takeIf { it.isNotBlank() }
        ?: localizedCopy.secondary
      // The lock is written before the service starts, so that a failed start can be undone by the
      // clear in the catch block.
      val store = FocusLockStore(context)
      val lock = store.save(
        durationSeconds,
        blocked,
        blockAllApps,
        title,
        subtitle,
        appPrefix,
        localizedCopy.language,
        primaryLabel,
        secondaryLabel,
        autoReturn,
      )
      val serviceIntent = Intent(context, FocusLockService::class.java)
        .putExtra("durationSeconds", durationSeconds)
      try {
        // With a current activity, a plain startService is used. Without one, API 26+ needs
        // startForegroundService, because background starts of ordinary services are restricted
        // there.
        if (appContext.currentActivity != null) {
          context.startService(serviceIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent)
        } else {
          context.startService(serviceIntent)
        }
      } catch (error: Throwable) {
        FocusLockStore(context).clear()
        throw error
      }
      stateToMap(lock)
    }

    AsyncFunction("resumeLockAsync") {
      val store = FocusLockStore(context)
      val lock = store.read()
      // Only an unexpired lock restarts the service. Unlike startLockAsync, this intent carries no
      // durationSeconds extra.
      if (lock != null && lock.expiresAt > System.currentTimeMillis()) {
        val serviceIntent = Intent(context, FocusLockService::class.java)
        if (appContext.currentActivity != null) {
          context.startService(serviceIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent)
        } else {
          context.startService(serviceIntent)
        }
        stateToMap(lock)
      } else {
        // An expired lock is removed from the store. The service is not stopped here.
        if (lock != null) store.clear()
        emptyState()
      }
    }

    AsyncFunction("stopLockAsync") {
      // The service is stopped before the store is cleared.
      context.stopService(Intent(context, FocusLockService::class.java))
      FocusLockStore(context).clear()
      emptyState()
    }

    AsyncFunction("getStateAsync") {
      val store = FocusLockStore(context)
      val lock = store.read()
      // A lock also counts as ended if overlay or usage access has been revoked. In every ended
      // case the service is stopped, even when nothing was stored.
      if (lock == null || lock.expiresAt <= System.currentTimeMillis() ||
        !Settings.canDrawOverlays(context) || !FocusLockDevice.hasUsageAccess(context)
      ) {
        if (lock != null) store.clear()
        context.stopService(Intent(context, FocusLockService::class.java))
        emptyState()
      } else {
        stateToMap(lock)
      }
    }

    AsyncFunction("configureReportingAsync") { options: Map<String, Any?> ->
      val lockId = (options["lockId"] as? String)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("lockId is required")
      val reportToken = (options["reportToken"] as? String)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("reportToken is required")
      val endpoint = (options["endpoint"] as? String)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("endpoint is required")
      val conversationId = (options["conversationId"] as? String)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("conversationId is required")
      val store = FocusLockStore(context)
      // The stored lock is read without an expiry check. A lockId from an earlier session fails
      // with FOCUS_LOCK_SESSION_CHANGED.
      val activeLock = store.read() ?: throw IllegalStateException("FOCUS_LOCK_NOT_ACTIVE")
      check(activeLock.lockId == lockId) { "FOCUS_LOCK_SESSION_CHANGED" }
      store.saveReporting(lockId, reportToken, endpoint, conversationId)
      true
    }

    AsyncFunction("clearReportingAsync") { lockId: String? ->
      FocusLockStore(context).clearReporting(lockId)
      true
    }
  }

  private fun autoReturnAllowed(context: Context): Boolean {
    // Parses as (flags and FLAG_DEBUGGABLE) != 0, because the infix "and" binds tighter than "!=".
    val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val internalTrack = context.packageName == "com.example.app.cn" ||
      context.packageName == "com.example.app.dev"
    // True for debuggable builds or for either of the two listed package names.
    return debuggable || internalTrack
  }

  private fun permissionStatus(context: Context): String {
    val overlay = Settings.canDrawOverlays(context)
    val usage = FocusLockDevice.hasUsageAccess(context)
    // Both granted gives "authorized", neither gives "notDetermined", and exactly one gives
    // "denied".
    return when {
      overlay && usage -> "authorized"
      !overlay && !usage -> "notDetermined"
      else -> "denied"
    }
  }

  /**
   * autoReturnAttempts and restrictionActive are read live at call time, not taken from the stored
   * lock.
   */
  private fun stateToMap(lock: StoredFocusLock): Map<String, Any?> =
    mapOf(
      "active" to true,
      "lockId" to lock.lockId,
      "startedAt" to lock.startedAt,
      "expiresAt" to lock.expiresAt,
      "blockedPackages" to lock.blockedPackages.toList(),
      "blockAllApps" to lock.blockAllApps,
      "autoReturnToTelretor" to lock.autoReturnToTelretor,
      "autoReturnAttempts" to FocusLockStore(context).autoReturnAttempts(),
      "restrictionActive" to FocusLockService.running
    )

  /**
   * Uses the same keys as stateToMap, with inactive defaults, so callers always receive one map
   * shape.
   */
  private fun emptyState(): Map<String, Any?> =
    mapOf(
      "active" to false,
      "lockId" to null,
      "startedAt" to null,
      "expiresAt" to null,
      "blockedPackages" to emptyList<String>(),
      "blockAllApps" to false,
      "autoReturnToTelretor" to false,
      "autoReturnAttempts" to 0,
      "restrictionActive" to false
    )

  companion object {
    // Reported to JavaScript as "nativeVersion" by getCapabilitiesAsync.
    private const val NATIVE_VERSION = "0.3.0"
  }
}
