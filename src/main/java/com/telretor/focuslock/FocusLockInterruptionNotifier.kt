package com.telretor.focuslock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

object FocusLockInterruptionNotifier {
    const val CHANNEL_ID = "telretor-focus-lock-nudge"
    private const val NOTIFICATION_ID = 2402

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val copy = FocusLockLocalizedCopy.forLanguage(FocusLockStore(context).read()?.language)
        val channel = NotificationChannel(
            CHANNEL_ID,
            copy.nudgeChannel,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(true)
        }
        // Creating a channel that already exists only updates its name; the importance the user
        // chose is kept.
        manager.createNotificationChannel(channel)
    }

    fun notify(context: Context, title: String, body: String, conversationId: String, messageId: String?) {
        ensureChannel(context)
        val deepLink = Uri.parse("telretor://chat/$conversationId")
        val intent = Intent(Intent.ACTION_VIEW, deepLink).apply {
            // Restricts the view intent to this app, so no other app can claim the deep link.
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            conversationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .build()
        // Without a notification manager the notification is silently dropped.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.notify("focus-lock:$conversationId", NOTIFICATION_ID, notification)
    }
}
