/*
 * Exposes a JavaScript-callable native module that prepares notification channels, opens system
 * settings screens, schedules a bubble run and sends the user to the home screen. The settings and
 * home functions run on the main queue and fall back to a broader screen when the specific
 * activity is missing. schedule validates its input, checks exact-alarm permission where required,
 * builds a BubbleRun and posts it to TelretorBubbleService.start on the main looper, leaving the
 * promise open for the service to settle.
 */
package com.telretor.bubble

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID

class TelretorBubbleModule : Module() {
  /**
   * Lets schedule, which is not pinned to the main queue, hand its work to the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Throws IllegalStateException when no React context is attached, and returns the application
   * context so nothing here holds an activity.
   */
  private val context: Context
    get() = checkNotNull(appContext.reactContext).applicationContext

  override fun definition() = ModuleDefinition {
    Name("TelretorBubble")

    AsyncFunction("prepareAndroidChannel") { modeValue: String, channelName: String ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val mode = BubbleMode.from(modeValue)
        // Only HOME mode gets high importance; every other mode uses default importance.
        val importance = if (mode == BubbleMode.HOME) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
        val manager = checkNotNull(context.getSystemService(NotificationManager::class.java))
        val channel = NotificationChannel(mode.channelId, channelName, importance).apply { setShowBadge(false) }
        manager.createNotificationChannel(channel)
      }
    }

    AsyncFunction("openAndroidNotificationSettings") { channel: String? ->
      val activity = checkNotNull(appContext.currentActivity)
      val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
      // The channel argument is a mode string mapped through BubbleMode.from, not a raw channel
      // id; a null argument opens the app-level notification page.
      val target = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) settings else {
        Intent(if (channel == null) Settings.ACTION_APP_NOTIFICATION_SETTINGS else Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          .apply { if (channel != null) putExtra(Settings.EXTRA_CHANNEL_ID, BubbleMode.from(channel).channelId) }
      }
      // The fallback launch is not caught, so if it also fails the exception rejects the call.
      try { activity.startActivity(target) } catch (_: ActivityNotFoundException) { activity.startActivity(settings) }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openExactAlarmSettings") {
      // Below API 31 exact alarms need no user grant, so the call resolves with null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@AsyncFunction null
      val activity = checkNotNull(appContext.currentActivity)
      val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
      val target = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
      try { activity.startActivity(target) } catch (_: ActivityNotFoundException) { activity.startActivity(fallback) }
      null
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("schedule") { input: Map<String, Any?>, promise: Promise ->
      val senderName = (input["name"] as? String).orEmpty().trim()
      // Non-string and blank entries are dropped, so [" hi ", 3, " "] becomes ["hi"].
      val items = (input["messages"] as? List<*>).orEmpty().mapNotNull { (it as? String)?.trim() }.filter { it.isNotEmpty() }
      if (senderName.isEmpty()) throw CodedException("INVALID_NAME", "A sender name is required", null)
      if (items.isEmpty()) throw CodedException("INVALID_MESSAGES", "At least one message is required", null)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val allowed = checkNotNull(context.getSystemService(AlarmManager::class.java)).canScheduleExactAlarms()
        if (!allowed) throw CodedException("EXACT_ALARM_PERMISSION_REQUIRED", "Exact alarm permission is required", null)
      }
      val mode = BubbleMode.from(input["mode"] as? String)
      // A custom interval in seconds overrides the mode's default, clamped to 0.8..10 s.
      val customSeconds = (input["intervalSeconds"] as? Number)?.toDouble()?.takeIf { it.isFinite() }
      // For example, 0.5 gives 800 ms, 2.345 gives 2345 ms and 12 gives 10000 ms; NaN or infinite
      // values fall back to the mode's interval.
      val intervalMs = if (customSeconds == null) mode.intervalMs else ((customSeconds.coerceIn(0.8, 10.0) * 1000).toLong())
      // A random UUID after the service prefix makes each run's tag unique.
      val run = BubbleRun(
        tag = "${TelretorBubbleService.TAG_PREFIX}${UUID.randomUUID()}",
        name = senderName,
        messages = items,
        avatarPath = input["avatarPath"] as? String,
        mode = mode,
        intervalMs = intervalMs,
        startTime = 0
      )
      // The service starts on the main looper and settles the promise once it runs. A failure to
      // start rejects here, and non-coded failures are wrapped as BUBBLE_SCHEDULE_FAILED.
      main.post {
        try {
          TelretorBubbleService.start(context, run, promise)
        } catch (error: Exception) {
          promise.reject(error as? CodedException ?: CodedException("BUBBLE_SCHEDULE_FAILED", error.message, error))
        }
      }
    }

    AsyncFunction("exitToHome") {
      val activity = checkNotNull(appContext.currentActivity)
      val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Without a home activity the task is moved back instead, and check throws when that returns
      // false, rejecting the call.
      try { activity.startActivity(intent) } catch (_: ActivityNotFoundException) { check(activity.moveTaskToBack(true)) }
    }.runOnQueue(Queues.MAIN)
  }
}
