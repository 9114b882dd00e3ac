/*
 * Reports whether this device can run the focus lock, and opens the system settings screens it
 * needs. status reads the overlay and usage-access grants, checks whether their settings screens
 * resolve, and checks the app's own manifest setup through isConfigured. It passes these facts to
 * FocusLockDevicePolicy.unavailableReason and adds power, memory and notification facts to the
 * returned map. openSettings works through a fixed chain of fallback screens. Nothing is cached,
 * so every call queries the system again.
 */
package com.telretor.focuslock

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object FocusLockDevice {
    fun overlayIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}")
    )

    fun usageIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    /**
     * Resolves the intent without launching it; a null result means no activity on the device
     * handles it.
     */
    fun canOpen(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    fun openSettings(context: Context, preferred: Intent) {
        // Tried in order: the caller's screen, this app's details page, then the general settings
        // screen; the loop returns at the first one that starts.
        val candidates = listOf(
            preferred,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
            Intent(Settings.ACTION_SETTINGS)
        )
        for (candidate in candidates) {
            try {
                context.startActivity(candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: ActivityNotFoundException) {
                // Try the next platform settings destination.
            } catch (_: SecurityException) {
                // Try the next platform settings destination.
            }
        }
        // Throws IllegalStateException when none of the three screens can be launched, so callers
        // must be ready for it.
        error("FOCUS_LOCK_SETTINGS_UNAVAILABLE")
    }

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Q onward unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow; neither
        // throws, and both only return the current mode.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        }
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // give false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Checks the installed package's declarations rather than runtime grants: every required
     * permission must be requested and the service must be declared as the checks below expect.
     */
    private fun isConfigured(context: Context): Boolean {
        val packageManager = context.packageManager
        val requestedPermissions = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS
        ).requestedPermissions
            ?.toSet()
            .orEmpty()
        val requiredPermissions = buildSet {
            add(Manifest.permission.SYSTEM_ALERT_WINDOW)
            add(Manifest.permission.PACKAGE_USAGE_STATS)
            add(Manifest.permission.FOREGROUND_SERVICE)
            // The special-use foreground permission and service type exist only from API 34, so
            // older versions leave both out of the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
            }
        }
        if (!requestedPermissions.containsAll(requiredPermissions)) return false
        return try {
            val service = packageManager.getServiceInfo(
                ComponentName(context, FocusLockService::class.java),
                0
            )
            // The infix and binds tighter than !=, so this tests the special-use bit in the
            // declared type mask.
            service.enabled &&
                !service.exported &&
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                        service.foregroundServiceType and
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE != 0
                    )
        } catch (_: PackageManager.NameNotFoundException) {
            // A service component that isn't declared counts as not configured rather than as an
            // error.
            false
        }
    }

    fun status(context: Context): Map<String, Any?> {
        val overlayGranted = Settings.canDrawOverlays(context)
        val usageGranted = hasUsageAccess(context)
        val overlayOpenable = canOpen(context, overlayIntent(context))
        val usageOpenable = canOpen(context, usageIntent())
        // Each access counts as reachable if it is already granted or if its settings screen can
        // be opened to grant it; for example, an ungranted overlay whose screen resolves still
        // passes true.
        val unavailableReason = FocusLockDevicePolicy.unavailableReason(
            Build.VERSION.SDK_INT,
            isConfigured(context),
            overlayGranted || overlayOpenable,
            usageGranted || usageOpenable
        )
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return mapOf(
            "supported" to (unavailableReason == null),
            "unavailableReason" to unavailableReason,
            "apiLevel" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "lowRamDevice" to activityManager.isLowRamDevice,
            "overlayGranted" to overlayGranted,
            "usageAccessGranted" to usageGranted,
            "batteryOptimized" to !powerManager.isIgnoringBatteryOptimizations(context.packageName),
            "powerSaveMode" to powerManager.isPowerSaveMode,
            "notificationsEnabled" to NotificationManagerCompat.from(context).areNotificationsEnabled()
        )
    }
}
