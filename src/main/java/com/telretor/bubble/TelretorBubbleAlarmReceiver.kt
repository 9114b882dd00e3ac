/*
 * Handles each scheduled bubble alarm by checking it against the stored run and posting that
 * message's notification. Each alarm carries a run tag and a message index, and both must match
 * the run saved in BubbleAlarmStore, or the broadcast is dropped. The channel is created when
 * needed before BubblePublisher posts, and the stored run is cleared once the last message has
 * been posted.
 */
package com.telretor.bubble

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class TelretorBubbleAlarmReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action != TelretorBubbleService.ACTION_ALARM) return

		val tag = intent.getStringExtra(TelretorBubbleService.EXTRA_TAG) ?: return
		// A missing index becomes -1, which is never in the message indices and so is rejected
		// below.
		val index = intent.getIntExtra(TelretorBubbleService.EXTRA_INDEX, -1)
		val store = BubbleAlarmStore(context)
		val stored = store.load()

		// Ignore alarms left over from an older run or pointing past its messages.
		if (stored?.run?.tag != tag || index !in stored.run.messages.indices) {
			return
		}

		val manager = context.getSystemService(NotificationManager::class.java) ?: return
		if (!manager.areNotificationsEnabled()) return

		ensureChannel(context, stored.run, manager)
		val avatarBitmap = loadBubbleAvatar(context, stored.run.avatarPath)

		try {
			BubblePublisher(
				context = context,
				run = stored.run,
				layout = stored.layout,
				portrait = avatarBitmap,
			).post(manager, index)
		} catch (_: SecurityException) {
			return
		}

		// The store is cleared only after the final index, so every earlier alarm can still load
		// the run; a post that throws returns above without clearing.
		if (index == stored.run.messages.lastIndex) {
			store.clear()
		}
	}

	private fun ensureChannel(context: Context, run: BubbleRun, manager: NotificationManager) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		if (manager.getNotificationChannel(run.mode.channelId) != null) return

		val importance = if (run.mode == BubbleMode.HOME) {
			NotificationManager.IMPORTANCE_HIGH
		} else {
			NotificationManager.IMPORTANCE_DEFAULT
		}
		val channel = NotificationChannel(
			run.mode.channelId,
			context.applicationInfo.loadLabel(context.packageManager).toString(),
			importance,
		).apply {
			setShowBadge(false)
		}
		manager.createNotificationChannel(channel)
	}
}
