/*
 * Runs a short foreground service. It first shows a low-importance ongoing status notification
 * with a stop action, and after PREVIEW_DELAY_MS it posts a high-importance message notification
 * built from the start intent's extras. The avatar is loaded on a background thread and handed to
 * the delayed callback through the volatile avatar field, so a slow load means the message is
 * posted without it. Both the callback and the stop action end in stopSelf, and onDestroy then
 * cancels pending callbacks, releases the wake lock and removes the status notification.
 */
package com.telretor.localnotice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/** Foreground service that posts a message notification preview after a 15-second delay. */
class LocalNoticeService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var wakeLock: PowerManager.WakeLock? = null
  @Volatile private var avatar: Bitmap? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or the stop action from the status notification ends the service, and
    // onDestroy does the cleanup.
    if (intent == null || intent.action == STOP) { stopSelf(); return START_NOT_STICKY }
    // The wake lock is set once per service instance, so a second start while a preview is pending
    // is ignored along with its extras.
    if (wakeLock != null) return START_NOT_STICKY // a preview is already pending
    val smallIcon = brandIcon()
    createChannels(this, intent.getStringExtra("channel").orEmpty())
    val stop = PendingIntent.getService(this, 0,
      Intent(this, LocalNoticeService::class.java).setAction(STOP),
      PendingIntent.FLAG_IMMUTABLE)
    val status = Notification.Builder(this, STATUS_CHANNEL).setSmallIcon(smallIcon)
      .setContentTitle(intent.getStringExtra("running")).setOngoing(true)
      .addAction(Notification.Action.Builder(null, intent.getStringExtra("stop"), stop).build())
      .build()
    // Android 14 and later require a foreground service type here; the short-service type has a
    // limited run time that the delay stays within.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(STATUS_ID, status, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
    else startForeground(STATUS_ID, status)
    // Keep the CPU awake through the preview delay.
    keepAwakeForPreview()
    // When the avatar extra is missing or empty, no load is started and the preview uses the small
    // icon.
    intent.getStringExtra("avatar")?.takeIf(String::isNotEmpty)?.let { path ->
      thread(name = "TelretorNoticeAvatar") { avatar = loadNoticeAvatar(this, path) }
    }
    // The finally block makes sure the service stops even if building or posting the message
    // throws.
    handler.postDelayed({ try { showMessage(intent, smallIcon) } finally { stopSelf() } }, PREVIEW_DELAY_MS)
    return START_NOT_STICKY
  }

  private fun keepAwakeForPreview() {
    // The lock times out after 20,000 ms (15,000 + 5,000), so it is released even if onDestroy
    // never runs.
    wakeLock = getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:noticePreview")
      .apply { acquire(PREVIEW_DELAY_MS + 5_000L) }
  }

  private fun showMessage(intent: Intent, smallIcon: Int) {
    val role = intent.getStringExtra("role").orEmpty()
    val body = intent.getStringExtra("body").orEmpty()
    // The field is read once, so the large icon and the sender icon use the same bitmap even if
    // the load finishes meanwhile.
    val bitmap = avatar
    val builder = Notification.Builder(this, MESSAGE_CHANNEL).setSmallIcon(smallIcon)
      .setColor(0xFF392F2D.toInt()).setContentTitle(role).setContentText(body).setCategory(Notification.CATEGORY_MESSAGE)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(openChat(intent.getStringExtra("conversation"))).setAutoCancel(true)
      .apply { bitmap?.let { setLargeIcon(it) } }
    // On API 28 and later, the notification uses a messaging style with a Person as the sender.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val sender = Person.Builder().setName(role).setIcon(bitmap?.let(Icon::createWithAdaptiveBitmap) ?: Icon.createWithResource(this, smallIcon)).build()
      builder.setStyle(Notification.MessagingStyle(Person.Builder().setName(getString(android.R.string.untitled)).build())
        .setGroupConversation(false).addMessage(body, System.currentTimeMillis(), sender))
    }
    // When notifications are disabled, nothing is posted or logged.
    getSystemService(NotificationManager::class.java).let { manager ->
      if (manager.areNotificationsEnabled()) { manager.notify(MESSAGE_ID, builder.build()); Log.i("TelretorLocalNotice", "preview posted avatar=${bitmap != null}") }
    }
  }

  private fun openChat(conversationId: String?): PendingIntent? {
    val target = if (conversationId.isNullOrBlank()) packageManager.getLaunchIntentForPackage(packageName)
      else Intent(Intent.ACTION_VIEW, Uri.parse("telretor:///chat/${Uri.encode(conversationId)}")).setPackage(packageName)
    // With no target, no content intent is set, and tapping the notification only dismisses it.
    val intent = target?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ?: return null
    return PendingIntent.getActivity(this, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun brandIcon(): Int {
    // getIdentifier returns 0 when the drawable is missing, so the app's launcher icon is used.
    val id = resources.getIdentifier("notification_icon", "drawable", packageName)
    return if (id != 0) id else applicationInfo.icon
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    // The timed lock may already have expired, and releasing a lock that is not held would throw.
    wakeLock?.takeIf { it.isHeld }?.release()
    // This removes only the status notification, which has its own id, so a posted message stays
    // visible.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    const val MESSAGE_CHANNEL = "telretor-debug-role-message"
    private const val STATUS_CHANNEL = "telretor-debug-role-message-status"
    private const val STATUS_ID = 707374
    private const val MESSAGE_ID = 707375
    private const val STOP = "com.telretor.localnotice.STOP"
    private const val PREVIEW_DELAY_MS = 15_000L

    /**
     * Both channels share one display name; the status channel is quiet, and the message channel
     * is high importance with vibration.
     */
    fun createChannels(context: Context, channelName: String) {
      val manager = context.getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(
        NotificationChannel(STATUS_CHANNEL, channelName, NotificationManager.IMPORTANCE_LOW),
      )
      manager.createNotificationChannel(
        NotificationChannel(MESSAGE_CHANNEL, channelName, NotificationManager.IMPORTANCE_HIGH)
          .apply { enableVibration(true) },
      )
    }
  }
}

/** Loads an avatar from the app cache only, downsampled and center-cropped to 144x144. */
fun loadNoticeAvatar(context: Context, path: String): Bitmap? = runCatching {
  val file = File(path).canonicalFile
  // The path is canonicalised first, so ".." and links cannot move it out of the cache. The
  // appended separator also rejects sibling directories whose names merely start with the same
  // text.
  if (!file.path.startsWith(context.cacheDir.canonicalPath + File.separator)) return@runCatching null
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // This decode reads only the dimensions. If they cannot be read, the loop below never runs and
  // the full decode returns null.
  BitmapFactory.decodeFile(file.path, bounds)
  var sample = 1
  // This picks a power-of-two sample so the longer side is at most 512. For example, 3000x2000
  // needs a sample of 8 and decodes to 375x250.
  while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
  val raw = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@runCatching null
  // Center-crop to a square before scaling.
  val side = min(raw.width, raw.height)
  // For 375x250 the side is 250, so the crop starts at x=62, y=0.
  val square = Bitmap.createBitmap(raw, (raw.width - side) / 2, (raw.height - side) / 2, side, side)
  // Any exception along the way becomes null through getOrNull.
  Bitmap.createScaledBitmap(square, 144, 144, true)
}.getOrNull()
