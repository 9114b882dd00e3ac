/*
 * Schedules a demo run as a series of exact alarms, one per message, and reports the outcome
 * through an Expo promise. start records a single pending run, starts this service and arms a
 * timeout. onStartCommand takes the pending run if its tag matches, then schedule checks the
 * notification and exact-alarm permissions and sizes a layout from the room left in the drawer. It
 * then stores the run and sets the alarms, after cancelling the previous run's alarms and removing
 * old demo notifications. The pending run lives in the companion object and is shared by start,
 * the timeout and onStartCommand.
 */
package com.telretor.bubble

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class TelretorBubbleService : Service() {
	private val manager by lazy {
		checkNotNull(getSystemService(NotificationManager::class.java))
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Only the run this start was requested for is scheduled.
		val current = pending?.takeIf { it.run.tag == intent?.getStringExtra(EXTRA_RUN_TAG) }
		if (current != null) {
			pending = null
			// Removing the timeout keeps it from rejecting a promise that is settled here.
			handler.removeCallbacks(current.timeout)
			try {
				current.promise.resolve(schedule(current.run))
			} catch (error: CodedException) {
				current.promise.reject(error)
			} catch (error: Exception) {
				current.promise.reject("SCHEDULE_FAILED", error.localizedMessage, error)
			}
		}

		// The service stops after every start, matched or not, because scheduling finishes
		// synchronously; START_NOT_STICKY means the system does not restart it without an intent.
		stopSelf(startId)
		return START_NOT_STICKY
	}

	private fun schedule(run: BubbleRun): Int {
		if (!manager.areNotificationsEnabled()) {
			throw CodedException("NOTIFICATION_PERMISSION_DENIED", "Notifications are disabled for Telretor", null)
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = manager.getNotificationChannel(run.mode.channelId)
			if (channel?.importance == NotificationManager.IMPORTANCE_NONE) {
				throw CodedException(
					"NOTIFICATION_CHANNEL_DISABLED",
					"The demo notification channel is disabled",
					null,
				)
			}
		}

		val alarmManager = checkNotNull(getSystemService(AlarmManager::class.java))
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
			throw CodedException("EXACT_ALARM_PERMISSION_REQUIRED", "Exact alarm permission is required", null)
		}

		val store = BubbleAlarmStore(this)
		// Alarms still set for the previous run are cancelled, so they do not fire later.
		store.previousTag()?.let(::cancelAlarms)

		// Demo notifications get replaced; the others limit the room left for the layout.
		val activeNotifications = manager.activeNotifications
		val activeDemos = activeNotifications.filter { it.tag?.startsWith(TAG_PREFIX) == true }
		val unrelatedNotifications =
			activeNotifications.size - activeDemos.size
		// A null layout becomes an error before any notification is cancelled or anything is
		// saved.
		val layout = BubbleLayout.create(run.mode, run.messages.size, unrelatedNotifications)
			?: throw CodedException(
				"NOTIFICATION_LIMIT_REACHED",
				"There is no room for the demo in the notification drawer",
				null,
			)

		activeDemos.forEach { manager.cancel(it.tag, it.id) }
		// The stored start time is wall-clock time, while the alarm trigger times below use
		// elapsedRealtime.
		val startedRun = run.copy(startTime = System.currentTimeMillis())
		store.save(startedRun, layout)

		val firstTriggerAt = SystemClock.elapsedRealtime() + FIRST_NOTIFICATION_DELAY_MS
		startedRun.messages.indices.forEach { index ->
			val trigger = firstTriggerAt + index * startedRun.intervalMs

			try {
				alarmManager.setExactAndAllowWhileIdle(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					trigger,
					alarmIntent(this, startedRun.tag, index),
				)
			} catch (_: SecurityException) {
				// A failure partway through clears the store and cancels any alarms already set,
				// so no partial run remains.
				store.clear()
				cancelAlarms(startedRun.tag)
				throw CodedException(
					"EXACT_ALARM_PERMISSION_REQUIRED",
					"Exact alarm permission is required",
					null,
				)
			}
		}

		return startedRun.messages.size
	}

	private fun cancelAlarms(tag: String) {
		val alarmManager = getSystemService(AlarmManager::class.java) ?: return
		val context = applicationContext

		repeat(MAX_MESSAGES) { index ->
			val intent = alarmBaseIntent(context, tag, index)
			// The lookup must use the same request code and intent data as alarmIntent;
			// FLAG_NO_CREATE returns null when no such PendingIntent exists.
			val pendingIntent = PendingIntent.getBroadcast(
				context,
				index,
				intent,
				PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
			)

			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent)
				pendingIntent.cancel()
			}
		}
	}

	private class PendingRun(
		val run: BubbleRun,
		val promise: Promise,
	) {
		val timeout = Runnable {
			// The identity check lets a timeout reject only the run it was created for, not a
			// later one.
			if (pending === this) {
				pending = null
				promise.reject("SCHEDULE_FAILED", "The demo service did not start", null)
			}
		}
	}

	companion object {
		const val ACTION_ALARM = "com.telretor.bubble.ALARM"
		const val EXTRA_TAG = "tag"
		const val EXTRA_INDEX = "index"
		const val TAG_PREFIX = "telretor-debug-bubble:"
		private const val EXTRA_RUN_TAG = "runTag"
		private const val MAX_MESSAGES = 60
		private const val FIRST_NOTIFICATION_DELAY_MS = 700L
		private val handler = Handler(Looper.getMainLooper())
		private var pending: PendingRun? = null

		internal fun start(context: Context, run: BubbleRun, promise: Promise) {
			// Only one start may be outstanding; a second call throws until the first is resolved,
			// rejected or timed out.
			check(pending == null) { "The demo is already starting" }
			val currentPending = PendingRun(run, promise)
			pending = currentPending

			try {
				val intent = Intent(context, TelretorBubbleService::class.java).putExtra(EXTRA_RUN_TAG, run.tag)
				// startService returns null if the service cannot be found; checkNotNull turns
				// that into an exception, so pending is reset below.
				checkNotNull(context.startService(intent))
				handler.postDelayed(currentPending.timeout, SERVICE_START_TIMEOUT_MS)
			} catch (error: Exception) {
				pending = null
				throw error
			}
		}

		private const val SERVICE_START_TIMEOUT_MS = 5_000L

		private fun alarmBaseIntent(context: Context, tag: String, index: Int) =
			Intent(context, TelretorBubbleAlarmReceiver::class.java)
				.setAction(ACTION_ALARM)
				.setData(Uri.parse("telretor-bubble://alarm/$tag/$index"))
				.putExtra(EXTRA_TAG, tag)
				.putExtra(EXTRA_INDEX, index)

		internal fun alarmIntent(context: Context, tag: String, index: Int): PendingIntent =
			PendingIntent.getBroadcast(
				context,
				index,
				alarmBaseIntent(context, tag, index),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
			)
	}
}
