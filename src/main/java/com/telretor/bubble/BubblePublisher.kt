/*
 * Posts one MessagingStyle notification per card for a bubble run, all showing the run's sender.
 * post takes a message index and rebuilds the card holding it from that card's first message up to
 * the index. It posts the card under the run's tag and card id, and first posts the group summary
 * when the index starts a group. In HOME mode, each card past visibleSlots cancels an earlier
 * card, which keeps a sliding window of shown cards. Every notification uses the shared builder
 * settings and opens the app's launch activity when tapped.
 */
package com.telretor.bubble

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

class BubblePublisher(
    private val context: Context,
    private val run: BubbleRun,
    private val layout: BubbleLayout,
    portrait: Bitmap?,
) {
    private val appName = context.applicationInfo.loadLabel(context.packageManager)
    /**
     * Falls back to the bundled brand avatar. checkNotNull throws if that resource cannot be
     * decoded.
     */
    private val portrait = portrait ?: checkNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.telretor_bubble_brand_avatar))
    private val sender = Person.Builder()
        .setName(run.name)
        .setKey(run.tag)
        .setIcon(IconCompat.createWithBitmap(this.portrait))
        .build()
    private val me = Person.Builder().setName(appName).build()
    private val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
    }

    fun post(manager: NotificationManager, index: Int) {
        val cardId = layout.cardId(index)
        if (run.mode == BubbleMode.HOME && cardId > layout.visibleSlots) {
            // With visibleSlots 3, posting card 5 cancels card 2.
            manager.cancel(run.tag, cardId - layout.visibleSlots)
        }
        val group = layout.groupIndex(cardId)
        if (group != null && layout.startsGroup(index)) {
            // Each group's summary gets its own timestamp, one millisecond earlier for each later
            // group.
            manager.notify(
                run.tag,
                layout.summaryId(group),
                builder(run.messages[index], group)
                    .setWhen(run.startTime - group)
                    .setGroupSummary(true)
                    .build(),
            )
        }

        val style = NotificationCompat.MessagingStyle(me).setGroupConversation(false)
        // A card is rebuilt with all of its messages so far. With 3 messages per card, index 4
        // shows messages 3 and 4, each timestamped by its index times the interval.
        for (message in layout.firstMessageIndex(index)..index) {
            style.addMessage(run.messages[message], run.startTime + message * run.intervalMs, sender)
        }
        val notification = builder(run.messages[index], group)
            .setWhen(run.startTime + index * run.intervalMs)
            .setSortKey(cardId.toString().padStart(3, '0'))
            .setStyle(style)
            .build()
        manager.notify(run.tag, cardId, notification)
    }

    private fun builder(text: String, group: Int?) = NotificationCompat.Builder(context, run.mode.channelId)
        .setSmallIcon(R.drawable.telretor_bubble_small_icon)
        .setLargeIcon(portrait)
        .setContentTitle(run.name)
        .setContentText(text)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(launch)
        .apply {
            if (run.mode == BubbleMode.HOME) {
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setDefaults(NotificationCompat.DEFAULT_ALL)
            } else {
                // CENTER alerts only on the first post of each id, so later updates to a card stay
                // quiet.
                setOnlyAlertOnce(true)
            }
            group?.let {
                // The group key combines the tag and the group index. For grouped cards, only the
                // summary alerts.
                setGroup("${run.tag}:$it")
                setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            }
        }
}
