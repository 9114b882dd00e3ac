/*
 * A foreground service that waits up to two minutes for one conversation turn's reply while the
 * app is in the background, and then posts a single high-priority message notification. start
 * checks the package, the ids and an exact HTTPS endpoint, creates the notification channels,
 * stores the request in the companion's pending field and launches the service. onStartCommand
 * shows an ongoing status notification, then arms a deadline, a wake lock, a stop timer and a
 * fixed-delay poller. poll fetches and normalizes the server status on the worker thread, then
 * hands the result to the main thread to post the reply or stop. The app's lifecycle calls
 * (enteredBackground, enteredForeground, complete, cancel) and onDestroy all coordinate through
 * pending, so each of them must leave it consistent.
 */
package com.telretor.localnotice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Instance fields exist only while the service runs; start, the lifecycle calls and the running
 * instance share state only through the companion's pending and background fields.
 */
class DomesticReplyNoticeService : Service() {

    companion object {
        /**
         * Only these application ids can use the service; isAvailable returns false for any other
         * package.
         */
        private val SUPPORTED_PACKAGES = setOf("com.telvidor.app.cn", "com.telvidor.app.dev")
        /**
         * Turn mode is accepted only when running under this package.
         */
        private const val DEBUG_PACKAGE = "com.telvidor.app.dev"
        /**
         * One window serves four purposes: the polling deadline, the self-stop timer, the wake
         * lock timeout and the expiry of a delivery claim.
         */
        private const val WINDOW_MS = 120_000L
        /**
         * Base delay between polls; poll shifts it left as failures grow.
         */
        private const val POLL_SECONDS = 8L
        private const val STATUS_ID = 707_380
        /**
         * Reply notifications are tagged with the conversation id, so each conversation keeps at
         * most one, and cancel can clear them all by this id.
         */
        private const val REPLY_ID = 707_381
        private const val WAITING_CHANNEL = "telretor-domestic-chat-waiting"
        private const val MODE_NOTICE = "notice"
        private const val MODE_TURN = "turn"
        /**
         * Both limits count characters, not bytes, because readBody measures decoded text.
         */
        private const val TURN_BODY_LIMIT = 256 * 1024
        private const val NOTICE_BODY_LIMIT = 4096
        private const val MESSAGE_CHANNEL = "telretor-domestic-chat-replies"
        private const val DELIVERY_PREFERENCES = "telretor_domestic_reply_deliveries"
        private const val STOP = "com.telretor.localnotice.STOP_REPLY"
        /**
         * Maps sound pack names to raw resource names; any unknown pack falls back to "cat".
         */
        private val NOTIFY_SOUNDS = mapOf(
            "cat" to "telretor_reply_cat",
            "bubble" to "telretor_reply_bubble",
            "wood" to "telretor_reply_wood",
            "chime" to "telretor_reply_chime",
            "drop" to "telretor_reply_drop",
            "sparkle" to "telretor_reply_sparkle",
        )
        private fun soundResource(pack: String?) = NOTIFY_SOUNDS[pack] ?: NOTIFY_SOUNDS.getValue("cat")
        /**
         * For example, "wood" gives "telretor-domestic-chat-replies-wood" and an unknown "x" gives
         * "...-cat". Each sound has its own channel because, on Android O and later, a channel's
         * sound cannot change once the channel is created.
         */
        private fun messageChannel(pack: String?) = "$MESSAGE_CHANNEL-${soundResource(pack).removePrefix("telretor_reply_")}"
        /**
         * Joins the non-blank parts, so "Replies" and "Wood" give "Replies · Wood". If both parts
         * are blank, it falls back to messageChannelName.
         */
        private fun messageChannelName(request: DomesticReplyNoticeRequest) =
            listOf(request.messageChannelName, request.soundPackName).filter { it.isNotBlank() }.joinToString(" · ")
                .ifBlank { request.messageChannelName }
        /**
         * Both the conversation id and the turn id must be exactly 24 hex characters, because they
         * are placed directly into the expected URL path.
         */
        private val HEX_ID = Regex("^[0-9a-fA-F]{24}$")

        /**
         * Holds the one request being waited for. It is volatile because the poll worker thread
         * reads it while the main thread and callers write it.
         */
        @Volatile private var pending: DomesticReplyNoticeRequest? = null
        /**
         * True while the app is backgrounded. start refuses to begin in this state, and poll only
         * fetches while it is true.
         */
        @Volatile private var background = false

        /**
         * Requires a supported package and an enabled service component in the manifest; a missing
         * component counts as unavailable.
         */
        fun isAvailable(context: Context): Boolean {
            if (context.packageName !in SUPPORTED_PACKAGES) return false
            return try {
                context.packageManager.getServiceInfo(
                    ComponentName(context, DomesticReplyNoticeService::class.java),
                    0,
                ).enabled
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Returns false on any rejected input or failed launch. It returns true when the service
         * starts or when the same turn is already pending.
         */
        fun start(context: Context, request: DomesticReplyNoticeRequest): Boolean {
            if (!isAvailable(context) || background || request.accessToken.isBlank() ||
                !HEX_ID.matches(request.conversationId) || !HEX_ID.matches(request.turnId)
            ) {
                return false
            }
            // A blank mode is treated as notice mode.
            val mode = request.mode.ifBlank { MODE_NOTICE }
            if (mode != MODE_NOTICE && mode != MODE_TURN) return false
            if (mode == MODE_TURN && context.packageName != DEBUG_PACKAGE) return false
            val endpoint = runCatching { URL(request.endpoint) }.getOrNull() ?: return false
            val expectedPath = if (mode == MODE_TURN) {
                "/v1/conversations/${request.conversationId}/messages/after/${request.turnId}"
            } else {
                "/v1/conversations/${request.conversationId}/turns/${request.turnId}/reply-notice"
            }
            // The endpoint must be HTTPS with no user info, no fragment and exactly the expected
            // path. Turn mode also needs the query "afterId=<turnId>&limit=10", while notice mode
            // forbids any query, because fetchStatus sends the access token to this URL.
            if (endpoint.protocol != "https" || endpoint.userInfo != null || endpoint.ref != null ||
                endpoint.path != expectedPath ||
                if (mode == MODE_TURN) endpoint.query != "afterId=${request.turnId}&limit=10" else endpoint.query != null
            ) {
                return false
            }
            // A repeated start for the same turn counts as success and does not restart anything.
            if (pending?.turnId == request.turnId) return true
            (context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).also { manager ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists is harmless and does not reset the
                    // importance or sound the user has chosen.
                    manager.createNotificationChannel(
                        NotificationChannel(
                            WAITING_CHANNEL,
                            request.waitingChannelName,
                            NotificationManager.IMPORTANCE_LOW,
                        ),
                    )
                    manager.createNotificationChannel(
                        NotificationChannel(
                            messageChannel(request.soundPack),
                            messageChannelName(request),
                            NotificationManager.IMPORTANCE_HIGH,
                        ).apply {
                            // The channel sound is the raw resource for the chosen pack inside
                            // this app.
                            setSound(
                                Uri.parse(
                                    "android.resource://${context.packageName}/raw/${soundResource(request.soundPack)}",
                                ),
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build(),
                            )
                            enableVibration(true)
                        },
                    )
                }
            }
            // Checked after the channels are created, so a channel the user has disabled blocks
            // the start.
            if (!canShow(context, messageChannel(request.soundPack))) return false
            // Set before the service is launched, because onStartCommand reads pending instead of
            // intent extras.
            pending = request
            val intent = Intent(context, DomesticReplyNoticeService::class.java)
                .putExtra("waitingTitle", request.waitingTitle)
                .putExtra("stopLabel", request.stopLabel)
            return try {
                // On O and later, a service started this way must call startForeground promptly,
                // which onStartCommand does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
                true
            } catch (_: IllegalStateException) {
                pending = null
                false
            } catch (_: SecurityException) {
                pending = null
                false
            }
        }

        fun enteredBackground() { background = true }

        fun enteredForeground(context: Context) {
            val wasBackground = background
            background = false
            // Only an actual background-to-foreground transition with a pending request stops the
            // service; reply notifications already posted stay visible.
            if (wasBackground && pending != null) cancel(context, clearNotifications = false)
        }

        fun complete(context: Context, turnId: String) {
            // Ignores completions for any other turn.
            if (pending?.turnId == turnId) cancel(context, clearNotifications = false)
        }

        fun cancel(context: Context, clearNotifications: Boolean) {
            if (!isAvailable(context)) return
            if (pending != null) {
                pending = null
                context.stopService(Intent(context, DomesticReplyNoticeService::class.java))
            }
            // Clears every reply notification, whatever its conversation tag.
            if (clearNotifications) {
                val manager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.activeNotifications.forEach {
                    if (it.id == REPLY_ID) manager.cancel(it.tag, it.id)
                }
            }
        }

        private fun canShow(context: Context, messageChannel: String): Boolean {
            val manager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Before O only the app-wide switch is checked. From O on, both channels must exist
            // and must not be set to IMPORTANCE_NONE; a missing channel counts as blocked.
            if (!manager.areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return listOf(messageChannel, WAITING_CHANNEL).all {
                    manager.getNotificationChannel(it)
                        ?.let { channel -> channel.importance != NotificationManager.IMPORTANCE_NONE } == true
                }
            }
            return true
        }

        // Claims the turn for WINDOW_MS so its reply is posted only once, and prunes expired claims.
        private fun claimNotification(context: Context, turnId: String): Boolean {
            val preferences = context.getSharedPreferences(DELIVERY_PREFERENCES, MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // The stored value is a wall-clock expiry, and 0 means unclaimed. For example, a claim
            // at 1,000,000 stores 1,120,000, so a second claim at 1,050,000 is refused.
            if (preferences.getLong(turnId, 0) > now) return false
            preferences.edit().apply {
                // Every expired claim in the file is removed in the same commit that writes the
                // new claim.
                preferences.all.forEach { (key, value) -> if (value is Long && value <= now) remove(key) }
                putLong(turnId, now + WINDOW_MS)
                apply()
            }
            return true
        }

        /**
         * Before O there are no channels, so priority comes from the channel id: reply channels
         * get high priority and the waiting channel gets low.
         */
        private fun builder(context: Context, channel: String): Notification.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel)
            else Notification.Builder(context).setPriority(
                if (channel.startsWith(MESSAGE_CHANNEL)) Notification.PRIORITY_HIGH
                else Notification.PRIORITY_LOW,
            )
    }

    /**
     * Results and the stop timer run on the main thread, so pending and the notifications are
     * changed there.
     */
    private val main = Handler(Looper.getMainLooper())
    private var worker: ScheduledExecutorService? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The request this instance serves; onDestroy clears pending only if it still holds this
     * request.
     */
    private var owned: DomesticReplyNoticeRequest? = null
    /**
     * Compared by identity, so a new request resets the backoff even when it has the same turn.
     */
    private var lastPolled: DomesticReplyNoticeRequest? = null
    /**
     * Ranges from 0 to 2 and sets the backoff shift in poll.
     */
    private var failures = 0
    /**
     * An elapsedRealtime value; polls before it are skipped.
     */
    private var nextAttemptAt = 0L
    /**
     * Volatile because the worker thread reads it while the main thread sets it and onDestroy
     * resets it.
     */
    @Volatile private var deadline = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val request = pending
        // A null intent (a system restart) or the status notification's stop action ends the wait.
        if (intent == null || intent.action == STOP) {
            pending = null
            stopSelf()
            return START_NOT_STICKY
        }
        owned = request
        // If the service is already polling, a new start only updates owned and keeps running
        // while the reply can still be shown.
        if (worker != null) {
            if (request != null && canShow(this, messageChannel(request.soundPack))) return START_NOT_STICKY
            stopSelf()
            return START_NOT_STICKY
        }
        // The stop button sends STOP back to this service through an immutable PendingIntent.
        val stop = PendingIntent.getService(
            this,
            STATUS_ID,
            Intent(this, DomesticReplyNoticeService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val status = builder(this, WAITING_CHANNEL)
            .setSmallIcon(brandIcon())
            .setContentTitle(intent.getStringExtra("waitingTitle"))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(null, intent.getStringExtra("stopLabel"), stop)
                    .build(),
            )
            .build()
        val started = runCatching {
            // On API 34 and later, the short-service type lets the system limit how long the
            // service runs and then call onTimeout. Any refusal from startForeground is caught as
            // a failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    STATUS_ID,
                    status,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
                )
            } else startForeground(STATUS_ID, status)
        }
        if (started.isFailure || request == null ||
            !canShow(this, messageChannel(request.soundPack))
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The deadline, the stop timer below and the wake lock timeout all use the same window.
        deadline = SystemClock.elapsedRealtime() + WINDOW_MS
        // If the wake lock cannot be taken, the wait still goes ahead.
        runCatching { keepAwake() }
        main.postDelayed({ stopSelf() }, WINDOW_MS)
        worker = Executors.newSingleThreadScheduledExecutor().also {
            // The first poll runs at once. After that, each run starts 8 s after the previous one
            // ends, so slow requests never overlap.
            it.scheduleWithFixedDelay({ poll() }, 0, POLL_SECONDS, TimeUnit.SECONDS)
        }
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int) {
        // Called when the short-service time limit runs out; the service stops itself.
        stopSelf(startId)
    }

    private fun keepAwake() {
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:replyNotice",
        ).apply { acquire(WINDOW_MS) }
    }

    /**
     * Runs on the worker thread.
     */
    private fun poll() {
        val request = pending ?: return
        val now = SystemClock.elapsedRealtime()
        // While the app is in the foreground, polls are skipped without counting as failures.
        if (!background || now >= deadline) return
        if (lastPolled !== request) {
            lastPolled = request
            failures = 0
            nextAttemptAt = 0L
        }
        if (now < nextAttemptAt) return
        val payload = runCatching { fetchStatus(request) }.getOrNull()
        val status = payload?.optString("status")
        // Anything else, such as a network error, a parse error or an empty object, counts as a
        // failure. One failure waits 8 shl 1 = 16 s and two or more wait 32 s, rounded up to the
        // next scheduled run.
        if (status != "waiting" && status != "ready" && status != "stopped") {
            failures = (failures + 1).coerceAtMost(2)
            nextAttemptAt = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(POLL_SECONDS shl failures)
            return
        }
        failures = 0
        nextAttemptAt = 0L
        val roleName = payload?.optString("roleName").orEmpty().ifBlank { request.roleName }
        // The avatar is decoded on the worker thread, and only for a ready reply.
        val avatar = if (status == "ready") request.avatarPath?.let { loadNoticeAvatar(this, it) } else null
        main.post {
            // These checks run again on the main thread because cancel, a new start or the
            // deadline may have changed things during the fetch.
            if (pending !== request || !background || SystemClock.elapsedRealtime() >= deadline) return@post
            when (status) {
                "ready" -> {
                    // Cleared before posting, so a later start is not taken for a duplicate and
                    // onDestroy has nothing left to clear. A "waiting" status leaves everything as
                    // it is.
                    pending = null
                    // The claim stops the same turn from being posted twice within the window.
                    if (canShow(this, messageChannel(request.soundPack)) &&
                        claimNotification(this, request.turnId)
                    ) {
                        runCatching { postReply(request, roleName, avatar) }
                    }
                    stopSelf()
                }
                "stopped" -> stopSelf()
            }
        }
    }

    @Suppress("MissingPermission")
    private fun postReply(request: DomesticReplyNoticeRequest, roleName: String, avatar: Bitmap?) {
        // The deep link is limited to this app's own package.
        val open = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("telretor:///chat/${Uri.encode(request.conversationId)}"),
        ).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The conversation URI is part of the intent's identity, so different conversations get
        // separate PendingIntents despite the shared request code.
        val intent = PendingIntent.getActivity(
            this,
            REPLY_ID,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val channel = messageChannel(request.soundPack)
        // The public version leaves out the role name and the avatar but keeps the message text.
        val publicReply = builder(this, channel)
            .setSmallIcon(brandIcon())
            .setContentTitle(request.appName)
            .setContentText(request.message)
            .build()
        val notification = builder(this, channel)
            .setSmallIcon(brandIcon())
            .setContentTitle(roleName.ifBlank { request.appName })
            .setContentText(request.message)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicReply)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .also { if (avatar != null) it.setLargeIcon(avatar) }
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(
            request.conversationId,
            REPLY_ID,
            notification,
        )
    }

    private fun fetchStatus(request: DomesticReplyNoticeRequest): JSONObject {
        val connection = (URL(request.endpoint).openConnection() as HttpURLConnection).apply {
            // A redirect falls through to the else branch and counts as a failure, so the token is
            // never sent to another location.
            instanceFollowRedirects = false
            connectTimeout = 4000
            readTimeout = 4000
            setRequestProperty("Authorization", "Bearer ${request.accessToken}")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // A 200 response is parsed. 401, 429, 403 and 404 end the wait as "stopped", and other
            // codes give an empty object, which poll treats as a failure. An oversized body also
            // gives an empty object, and malformed JSON throws, which poll catches.
            when (connection.responseCode) {
                200 -> {
                    val isTurn = request.mode == MODE_TURN
                    val body = connection.readBody(if (isTurn) TURN_BODY_LIMIT else NOTICE_BODY_LIMIT)
                        ?: return JSONObject()
                    if (isTurn) turnStatus(JSONObject(body), request) else JSONObject(body)
                }
                401, 429 -> JSONObject().put("status", "stopped")
                403, 404 -> JSONObject().put("status", "stopped")
                else -> JSONObject()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.readBody(limit: Int): String? =
        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
            val buffer = CharArray(2048)
            val body = StringBuilder()
            var read = reader.read(buffer)
            while (read >= 0) {
                // Stops as soon as the total would pass the limit. With the 4096 limit, two full
                // 2048-character reads fill it, and any further character returns null.
                if (body.length + read > limit) return null
                body.appendRange(buffer, 0, read)
                read = reader.read(buffer)
            }
            body.toString()
        }

    private fun turnStatus(turn: JSONObject, request: DomesticReplyNoticeRequest): JSONObject {
        // Reports ready on the first assistant message whose replyToMessageId is empty or equals
        // the turn id. A missing items array, or no such message, means waiting.
        val messages = turn.optJSONArray("items") ?: return JSONObject().put("status", "waiting")
        for (index in 0 until messages.length()) {
            val message = messages.optJSONObject(index) ?: continue
            if (message.optString("role") != "assistant") continue
            val linked = message.optString("replyToMessageId")
            if (linked.isEmpty() || linked == request.turnId) return JSONObject().put("status", "ready")
        }
        return JSONObject().put("status", "waiting")
    }

    private fun brandIcon(): Int {
        // Falls back to the app's launcher icon when there is no notification_icon drawable.
        val branded = resources.getIdentifier("notification_icon", "drawable", packageName)
        return if (branded != 0) branded else applicationInfo.icon
    }

    override fun onDestroy() {
        // A newer request owned by another start stays pending.
        if (pending === owned) pending = null
        // Zeroing the deadline makes any result still queued or in flight exit before it posts.
        deadline = 0L
        main.removeCallbacksAndMessages(null)
        worker?.shutdownNow()
        wakeLock?.takeIf { it.isHeld }?.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
