package com.telretor.focuslock

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Runs in the foreground while the stored lock lasts. Each tick reads the foreground app from the
 * usage events and asks FocusLockReturnPolicy what to do: block it with an overlay, send the user
 * back to this app, or nothing. Each interruption is queued as a report event and posted while
 * reporting is configured for the lock.
 */
class FocusLockService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private val reporter = Executors.newSingleThreadExecutor()
  private val store by lazy { FocusLockStore(this) }
  private var overlay: View? = null
  private var overlayPackage: String? = null
  private var foreground: String? = null
  private var foregroundAt = 0L
  private var eventsReadUntil = 0L
  /** The blocked app of the current interruption; cleared once an allowed app is in front. */
  private var interrupted: String? = null
  /** An interruption whose auto-return is being verified; it is queued once the window ends. */
  private var returning: FocusLockReportEvent? = null
  private var lastAttemptAt = 0L
  private var verifyUntil = 0L
  @Volatile private var nextReportAt = 0L
  private val tick = object : Runnable {
    override fun run() {
      check()
      if (running) handler.postDelayed(this, TICK_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val lock = store.read()
    val copy = FocusLockLocalizedCopy.forLanguage(lock?.language)
    // A service started with startForegroundService must reach startForeground even when it ends
    // at once.
    val notification = notification(copy, lock)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    running = true
    handler.removeCallbacks(tick)
    handler.post(tick)
    return START_STICKY
  }

  private fun notification(copy: FocusLockLocalizedCopy, lock: StoredFocusLock?): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, copy.channel, NotificationManager.IMPORTANCE_LOW))
    }
    @Suppress("DEPRECATION")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
    return builder.setSmallIcon(applicationInfo.icon)
      .setContentTitle(lock?.title ?: copy.title)
      .setContentText(lock?.subtitle ?: copy.subtitle)
      .setOngoing(true)
      .setContentIntent(openApp(0, null))
      .build()
  }

  /** Ends the lock: no lock, an expired one, or a lost overlay or usage-access permission. */
  private fun end() {
    store.clear()
    running = false
    stopSelf()
  }

  private fun check() {
    val lock = store.read()
    val now = System.currentTimeMillis()
    if (lock == null || lock.expiresAt <= now || !Settings.canDrawOverlays(this) || !FocusLockDevice.hasUsageAccess(this)) {
      end()
      return
    }
    readForeground(now)
    val current = foreground
    returning?.takeIf { now >= verifyUntil }?.let { event ->
      returning = null
      queue(event.copy(autoReturnSucceeded = current == packageName))
    }
    val step = FocusLockReturnPolicy.decide(
      foreground = current,
      ownPackage = packageName,
      essentialPackages = essentialPackages(),
      blockAllApps = lock.blockAllApps,
      blockedPackages = lock.blockedPackages,
      autoReturnEnabled = lock.autoReturnToTelretor,
      keyguardLocked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true,
      now = now,
      lastAttemptAt = lastAttemptAt,
      verifyUntil = verifyUntil,
    )
    if (step == FocusLockReturnPolicy.ForegroundStep.IDLE) {
      interrupted = null
      hideOverlay()
    }
    // An interruption is opened only on a step that queues its event.
    val queues = step == FocusLockReturnPolicy.ForegroundStep.BLOCK || step == FocusLockReturnPolicy.ForegroundStep.RETURN_NOW
    val opened = current != null && queues && current != interrupted
    val event = if (opened) {
      interrupted = current
      FocusLockReportEvent("focus-event-${UUID.randomUUID()}", current!!, foregroundAt, now, false, false)
    } else null
    when (step) {
      FocusLockReturnPolicy.ForegroundStep.BLOCK -> {
        showOverlay(lock, current!!)
        event?.let(::queue)
      }
      FocusLockReturnPolicy.ForegroundStep.RETURN_NOW -> {
        hideOverlay()
        openApp(0, null)?.send()
        store.incrementAutoReturnAttempts()
        lastAttemptAt = now
        verifyUntil = now + VERIFY_MS
        // A return attempt made for an interruption already queued adds no second event.
        event?.let { returning = it.copy(autoReturnAttempted = true) }
      }
      else -> Unit
    }
    if (store.readReportEvents().isNotEmpty() && now >= nextReportAt) report(lock.lockId, lock.title)
  }

  /** Keeps the package of the last app moved to the foreground, from the usage events since the last read. */
  private fun readForeground(now: Long) {
    val usage = getSystemService(UsageStatsManager::class.java) ?: return
    val since = if (eventsReadUntil == 0L) now - LOOKBACK_MS else eventsReadUntil
    val events = usage.queryEvents(since, now) ?: return
    val event = UsageEvents.Event()
    while (events.hasNextEvent()) {
      events.getNextEvent(event)
      @Suppress("DEPRECATION")
      if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
        foreground = event.packageName
        foregroundAt = event.timeStamp
      }
    }
    eventsReadUntil = now
  }

  /** The default home screen, the default phone app and the system UI are never blocked. */
  private fun essentialPackages(): Set<String> = buildSet {
    add("com.android.systemui")
    packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
      ?.activityInfo?.packageName?.let(::add)
    runCatching { getSystemService(TelecomManager::class.java)?.defaultDialerPackage }.getOrNull()?.let(::add)
  }

  private fun appName(lock: StoredFocusLock, packageName: String): String? {
    val label = runCatching { packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString() }.getOrNull()
    val name = FocusLockDynamicAppNames.lookup(store.readAppNames(), packageName, lock.language)
      ?: FocusLockAppAliases.aliasOrNull(packageName, label, lock.language)
      ?: return null
    return lock.appPrefix + name
  }

  private fun showOverlay(lock: StoredFocusLock, blocked: String) {
    if (overlay != null && overlayPackage == blocked) return
    hideOverlay()
    val copy = FocusLockLocalizedCopy.forLanguage(lock.language)
    val label = { value: String, size: Float ->
      TextView(this).apply {
        this.text = value
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, 24)
      }
    }
    val view = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(48, 48, 48, 48)
      setBackgroundColor(Color.rgb(0x39, 0x2F, 0x2D))
      addView(label(lock.title, 24f))
      addView(label(lock.subtitle, 16f))
      addView(label(copy.interruptionLine(appName(lock, blocked)), 18f))
      addView(Button(context).apply {
        text = lock.primaryActionLabel
        setOnClickListener { openApp(0, null)?.send() }
      })
      addView(Button(context).apply {
        text = lock.secondaryActionLabel
        // The early unlock is paid in the app: this only opens it.
        setOnClickListener { openApp(1, Uri.parse("telretor://focus-lock/unlock"))?.send() }
      })
    }
    @Suppress("DEPRECATION")
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      type,
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.OPAQUE,
    )
    runCatching { getSystemService(WindowManager::class.java).addView(view, params) }.onSuccess {
      overlay = view
      overlayPackage = blocked
    }
  }

  private fun hideOverlay() {
    overlay?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
    overlay = null
    overlayPackage = null
  }

  /** Opens this app in front, at its launcher activity or at a link of its own. */
  private fun openApp(requestCode: Int, link: Uri?): PendingIntent? {
    val intent = (if (link == null) packageManager.getLaunchIntentForPackage(packageName) else Intent(Intent.ACTION_VIEW, link).setPackage(packageName))
      ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      ?: return null
    return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun queue(event: FocusLockReportEvent) = store.enqueueReportEvent(event)

  /** Posts the queued events off the main thread while reporting is configured for this lock. */
  private fun report(lockId: String, title: String) {
    val config = store.readReporting()?.takeIf { it.lockId == lockId } ?: return
    nextReportAt = Long.MAX_VALUE
    reporter.execute {
      var retryAt = 0L
      for (event in store.readReportEvents()) {
        val result = FocusLockReportClient.post(config.endpoint, config.token, event)
        if (result == null || (result.statusCode !in 200..299 && !result.dropEvent)) {
          // No answer or a server error: the event stays queued for a later try.
          retryAt = System.currentTimeMillis() + REPORT_RETRY_MS
          break
        }
        if (result.clearReporting) {
          store.clearReporting(lockId)
          break
        }
        if (result.statusCode in 200..299 || result.dropEvent) store.removeReportEvent(event.eventId)
        if (result.statusCode in 200..299) {
          result.line?.let { FocusLockInterruptionNotifier.notify(this, title, it, config.conversationId, result.messageId) }
        }
      }
      nextReportAt = retryAt
    }
  }

  override fun onDestroy() {
    running = false
    handler.removeCallbacks(tick)
    hideOverlay()
    reporter.shutdown()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    /** True while the service runs, so the restriction is in force. */
    @Volatile var running = false
      private set
    private const val CHANNEL_ID = "telretor-focus-lock"
    private const val NOTIFICATION_ID = 2401
    private const val TICK_MS = 1_000L
    /** How long after a return attempt the foreground app tells whether it worked. */
    private const val VERIFY_MS = 1_500L
    private const val REPORT_RETRY_MS = 30_000L
    private const val LOOKBACK_MS = 10 * 60_000L
  }
}
