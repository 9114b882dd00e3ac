/*
 * Drives the display from onStartCommand. That method posts the foreground notification, shows the
 * window once, answers the waiting start callback and starts the refresh loop. The refresh
 * runnable calls update about once a second, and update rewrites the three labels or hands off to
 * end. The stop action, the close button and each failed update all go through end. end removes
 * the window, reports idle through onChange and stops the service, and onDestroy then drops the
 * notification. All view and window work runs on the main thread.
 */
package com.telretor.desktopdisplay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Shows the stored session in a floating window over other apps, refreshed each second, and keeps
 * a foreground notification with a stop action. It reports its start through
 * DesktopDisplayRuntime.onStart and each state through onChange.
 */
class DesktopDisplayService : Service() {
  /**
   * Runs refresh on the main thread, the thread onStartCommand creates the views on, so update can
   * touch them directly.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Lazy, so the store is built on first use, once the service's context is attached.
   */
  private val store by lazy { DesktopDisplayStore(this) }
  /**
   * Non-null only while the view is added to the WindowManager. onStartCommand skips show when it
   * is set, so a repeated start keeps the same window.
   */
  private var window: View? = null
  private var title: TextView? = null
  private var body: TextView? = null
  private var timer: TextView? = null
  /**
   * A self-rescheduling loop. When update returns false it has already called end, so no further
   * post is made and the chain stops.
   */
  private val refresh = object : Runnable {
    override fun run() {
      if (update()) handler.postDelayed(this, REFRESH_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification's stop action and a user stop share this path, which clears the stored
    // session.
    if (intent?.action == ACTION_STOP) {
      end(byUser = true)
      return START_NOT_STICKY
    }
    val session = store.read()
    // The session may be null here. A copy is still picked, because the notification and the
    // failure message both need one.
    val copy = DesktopDisplayCopy.forLanguage(session?.language)
    // startForegroundService requires startForeground, even when the start then fails.
    val notification = notification(copy)
    // On Android 14 and later the call names the special-use foreground service type. Older
    // versions take the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // Fails when there is no session, or when no window exists yet and show returns false. A
    // repeat start with the window already up skips show and takes the success path.
    if (session == null || (window == null && !show(copy))) {
      // onStart is cleared before it is invoked, so each waiting start is answered only once. A
      // start with no caller waiting invokes nothing.
      val start = DesktopDisplayRuntime.onStart
      DesktopDisplayRuntime.onStart = null
      start?.invoke(IllegalStateException(copy.startFailed))
      stopSelf()
      return START_NOT_STICKY
    }
    // Marked active before the callbacks run, so anything reading the runtime from inside them
    // already sees the display as active.
    DesktopDisplayRuntime.active = true
    val start = DesktopDisplayRuntime.onStart
    DesktopDisplayRuntime.onStart = null
    start?.invoke(null)
    DesktopDisplayRuntime.onChange?.invoke(session.snapshot("active"))
    // Removing before posting keeps a single refresh chain across repeated starts. The first
    // update runs on the next loop pass, not a second later.
    handler.removeCallbacks(refresh)
    handler.post(refresh)
    return START_NOT_STICKY
  }

  private fun notification(copy: DesktopDisplayCopy): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, copy.channel, NotificationManager.IMPORTANCE_LOW))
    }
    // Tapping the notification opens the app's launcher activity. When the package has no launch
    // intent, the content intent is null and the tap does nothing.
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    // Targets this service with ACTION_STOP, which onStartCommand sends to end(byUser = true).
    val stop = PendingIntent.getService(
      this,
      0,
      Intent(this, DesktopDisplayService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE,
    )
    @Suppress("DEPRECATION")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
    return builder.setSmallIcon(applicationInfo.icon)
      .setContentTitle(copy.notificationTitle)
      .setContentText(copy.notificationBody)
      .setOngoing(true)
      .setContentIntent(open)
      .addAction(Notification.Action.Builder(null, copy.stop, stop).build())
      .build()
  }

  /** Adds the floating window; false when it can't be shown. */
  private fun show(copy: DesktopDisplayCopy): Boolean {
    // Without the overlay permission no window is attempted, and onStartCommand reports the start
    // as failed.
    if (!Settings.canDrawOverlays(this)) return false
    val label = { size: Float -> TextView(this).apply { textSize = size; setTextColor(Color.WHITE) } }
    title = label(15f)
    body = label(13f)
    timer = label(13f)
    val close = TextView(this).apply {
      text = "×"
      textSize = 18f
      setTextColor(Color.WHITE)
      contentDescription = copy.closeDescription
      setOnClickListener { end(byUser = true) }
    }
    // Children are added in the order close, title, body, timer.
    val view = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(24, 16, 24, 16)
      setBackgroundColor(Color.argb(0xE6, 0x39, 0x2F, 0x2D))
      addView(close)
      addView(title)
      addView(body)
      addView(timer)
    }
    @Suppress("DEPRECATION")
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    // The window wraps its content in the top end corner. FLAG_NOT_FOCUSABLE keeps key input with
    // the app underneath.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.END }
    // addView can throw. The failure becomes false, and window is set only on success, so
    // removeWindow only removes a view that was actually added.
    return runCatching { getSystemService(WindowManager::class.java).addView(view, params) }
      .onSuccess { window = view }
      .isSuccess
  }

  /** Shows the current session; false once the display has ended. */
  private fun update(): Boolean {
    val session = store.read() ?: return false.also { end(byUser = false) }
    val now = System.currentTimeMillis()
    // The bound is inclusive: at exactly expiresAt the display ends.
    if (now >= session.expiresAt) return false.also { end(byUser = false) }
    if (!Settings.canDrawOverlays(this)) {
      // The localized message is stored in DesktopDisplayRuntime.error before end reports the
      // change.
      DesktopDisplayRuntime.error = DesktopDisplayCopy.forLanguage(session.language).permissionClosed
      return false.also { end(byUser = false) }
    }
    title?.text = session.title
    body?.text = session.visibleBody(now)
    timer?.visibility = if (session.kind == "call") View.VISIBLE else View.GONE
    if (session.kind == "call") {
      // Elapsed whole seconds, floored at zero when the start time lies ahead. Example: started 66
      // 000 ms ago gives 66, shown as "01:06". At 3725 s the text is "1:02:05".
      val seconds = ((now - session.timerStartedAt) / 1000).coerceAtLeast(0)
      timer?.text = if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
      else "%02d:%02d".format(seconds / 60, seconds % 60)
    }
    return true
  }

  private fun removeWindow() {
    // A failed removeView is ignored and window is cleared anyway, so a second call does nothing.
    window?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
    window = null
  }

  /** Ends the display; the user's stop also clears the stored session and says so. */
  private fun end(byUser: Boolean) {
    // The loop stops before the window is removed, so no update is queued against views that are
    // gone.
    handler.removeCallbacks(refresh)
    removeWindow()
    DesktopDisplayRuntime.active = false
    if (byUser) {
      // The language is read before clear, because the session that holds it is gone afterwards.
      val copy = DesktopDisplayCopy.forLanguage(store.read()?.language)
      store.clear()
      Toast.makeText(this, copy.stopped, Toast.LENGTH_SHORT).show()
    }
    // Idle is reported on every end, whether the user stopped the display or not.
    DesktopDisplayRuntime.onChange?.invoke(DesktopDisplayRuntime.idle())
    stopSelf()
  }

  override fun onDestroy() {
    // Also covers a destruction that never went through end.
    handler.removeCallbacks(refresh)
    removeWindow()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL_ID = "telretor-desktop-display"
    const val NOTIFICATION_ID = 2501
    const val ACTION_STOP = "com.telretor.desktopdisplay.STOP"
    const val REFRESH_MS = 1_000L
  }
}
