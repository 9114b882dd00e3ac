// Stand-in for the JS app and for the parts of the system that Robolectric leaves out. It creates
// the modules as the app registers them, calls their functions by name with JSON values, and does
// the system's part on request: start the services that were started, fire due alarms, run due
// jobs, move the clock, finish downloads, grant permissions, move the app to the background.
package com.telretor.host

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.AppOpsManager
import android.app.DownloadManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.Surface
import android.view.View
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.telretor.bubble.TelretorBubbleModule
import com.telretor.desktopdisplay.ExpoDesktopDisplayModule
import com.telretor.focuslock.ExpoFocusLockModule
import com.telretor.localnotice.ExpoLocalNoticeModule
import com.telretor.mediatools.TelretorMediaToolsModule
import com.telvidor.app.cn.MainActivity
import com.telvidor.updater.DomesticApkUpdaterPackage
import expo.modules.hugmishortcuts.TelretorShortcutsModule
import expo.modules.hugmiwidgets.TelretorWidgetsModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlin.reflect.KClass
import kotlin.reflect.KType
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

/** What a call gave back: returned (a plain function), resolved or rejected, or still pending. */
data class Outcome(val status: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
  fun toJson(): JSONObject = JSONObject().put("status", status).put("value", value ?: JSONObject.NULL)
    .apply { code?.let { put("code", it) }; message?.let { put("message", it) } }
}

class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /** Each event a module emitted: {module, event, body}. */
  val events = mutableListOf<JSONObject>()
  val expoContext = AppContext(app, activity) { module, event, body ->
    events += JSONObject().put("module", module).put("event", event).put("body", json(body))
  }
  private val expoModules = linkedMapOf<String, ModuleDefinitionData>()
  val reactContext = BridgeReactContext(app)
  private val reactModules: Map<String, NativeModule>
  private val services = linkedMapOf<Class<*>, ServiceController<out Service>>()
  private var startId = 0
  /** Whether the system starts the services that were started; off, a start stays pending. */
  var runsServices = true
  /** How long a call waits for its promise, in real time; then it is reported as pending. */
  var awaitMillis = 30_000L
  /** The last call's outcome, read again later: a pending promise may settle after the call. */
  var lastOutcome: () -> Outcome? = { null }
  val server: StubServer = StubServer.start().apply { reset() }

  init {
    // The previous run's process ends here: its services stop, and their threads with them.
    previous?.services?.values?.forEach { runCatching { it.destroy() } }
    previous = this
    // The app sees today's date: the fake clock starts at the real one.
    ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - System.currentTimeMillis()))
    val thread = MessageQueueThreadImpl.create(MessageQueueThreadSpec.mainThreadSpec()) { throw it }
    reactContext.initializeMessageQueueThreads(object : ReactQueueConfiguration {
      override fun getUIQueueThread() = thread
      override fun getNativeModulesQueueThread() = thread
      override fun getJSQueueThread() = thread
      override fun destroy() {}
    })
    reactContext.onHostResume(activity)
    reactModules = DomesticApkUpdaterPackage().createNativeModules(reactContext).associateBy { it.name }
    for (module in listOf(
      TelretorBubbleModule(), ExpoDesktopDisplayModule(), ExpoFocusLockModule(), ExpoLocalNoticeModule(),
      TelretorMediaToolsModule(), TelretorWidgetsModule(), TelretorShortcutsModule(),
    )) {
      module.appContext = expoContext
      val definition = module.definition()
      expoModules[definition.name] = definition
      definition.lifecycle[ModuleDefinitionBuilder.ON_CREATE]?.invoke()
    }
    // The device's settings app, which the permission screens resolve to; usage access starts off.
    for (screen in listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
      val intent = Intent(screen).apply { if (screen == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) data = Uri.parse("package:${app.packageName}") }
      shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "com.android.settings.Settings" }
      })
    }
    grant("usageAccess", false)
    grant("installPackages", false)
    // FileProvider keeps the roots it found in a static cache, which would outlive this app's folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // An arm64 device, with room on its external storage.
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 1 shl 20, 1 shl 19, 1 shl 19)
    foreground(true)
  }

  /** Makes [apk] the installed app: its path, as applicationInfo.sourceDir gives it, and its signers. */
  fun installApk(apk: File) {
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.signatures = HostPackageManager.signers(apk.path)!!.map { Signature(it) }.toTypedArray()
    info.applicationInfo!!.sourceDir = apk.path
    app.applicationInfo.sourceDir = apk.path
  }

  /** Calls a module's function as the JS app would; async results are awaited. */
  fun call(module: String, function: String, vararg args: Any?): Outcome {
    val outcome = expoModules[module]?.let { definition ->
      val fn = definition.functions[function] ?: error("$module has no function $function")
      val promise = HostPromise()
      val values = fn.parameterTypes.mapIndexed { index, type ->
        if (type.classifier == Promise::class) promise else convert(args.getOrNull(index), type)
      }
      try {
        val result = fn.body(values)
        if (fn.parameterTypes.none { it.classifier == Promise::class }) {
          promise.resolve(result)
          if (!fn.async) return Outcome("returned", json(result)).also { settle() }
        }
      } catch (error: CodedException) {
        promise.reject(error)
      } catch (error: Exception) {
        promise.reject("ERR_UNEXPECTED", error.message, error)
      }
      await { promise.outcome }
    } ?: reactModules[module]?.let { native ->
      val method = native.javaClass.methods.firstOrNull { it.name == function && it.isAnnotationPresent(ReactMethod::class.java) }
        ?: error("$module has no method $function")
      val promise = ReactHostPromise()
      val values = method.parameterTypes.mapIndexed { index, type ->
        if (type == com.facebook.react.bridge.Promise::class.java) promise else args.getOrNull(index)
      }
      method.invoke(native, *values.toTypedArray())
      await { promise.outcome }
    } ?: error("No module $module")
    settle()
    return outcome
  }

  private fun await(outcome: () -> Outcome?): Outcome {
    lastOutcome = outcome
    // Counted in sleeps: the clock the host reads is the fake one, which stands still meanwhile.
    repeat((awaitMillis / 5).toInt()) {
      settle()
      outcome()?.let { return it }
      Thread.sleep(5)
    }
    return Outcome("pending")
  }

  /** Runs what the main looper holds and the services that were started or stopped, until calm. */
  fun settle() {
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      if (!runServices()) return
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun runServices(): Boolean {
    if (!runsServices) return false
    var changed = false
    val shadow = shadowOf(app)
    while (true) {
      val intent = shadow.nextStartedService ?: break
      changed = true
      val type = Class.forName(intent.component!!.className) as Class<Service>
      val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    while (true) {
      val intent = shadow.nextStoppedService ?: break
      services.remove(Class.forName(intent.component!!.className))?.let { it.destroy(); changed = true }
    }
    services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
      services.remove(it.key)
      it.value.destroy()
      changed = true
    }
    return changed
  }

  /** The clock the app reads. */
  fun now() = System.currentTimeMillis()

  /** A running service of that class, if any. */
  fun <T : Service> service(type: Class<T>): T? = type.cast(services[type]?.get())

  /** Moves the clock; the looper runs what falls due on the way. */
  fun advanceClock(millis: Long) {
    var left = millis
    while (left > 0) {
      val step = minOf(left, 1_000L)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      left -= step
      settle()
    }
  }

  /** Fires the alarms that are due, as the alarm service would, and returns how many fired. */
  fun fireAlarms(): Int {
    val manager = app.getSystemService(AlarmManager::class.java)
    val due = shadowOf(manager).scheduledAlarms.filter { it.triggerAtTime <= now(it) }.sortedBy { it.triggerAtTime }
    for (alarm in due) {
      manager.cancel(alarm.operation)
      val intent = shadowOf(alarm.operation).savedIntent
      val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
      receiver.onReceive(app, intent)
      settle()
    }
    return due.size
  }

  private fun now(alarm: ShadowAlarmManager.ScheduledAlarm) =
    if (alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) SystemClock.elapsedRealtime()
    else System.currentTimeMillis()

  /** Runs every pending job once, as JobScheduler does when a job is due, and returns how many ran. */
  @Suppress("UNCHECKED_CAST")
  fun runJobs(): Int {
    val scheduler = app.getSystemService(JobScheduler::class.java)
    val jobs = scheduler.allPendingJobs
    for (job in jobs) {
      scheduler.cancel(job.id)
      val controller = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create()
      controller.get().onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
      settle()
    }
    return jobs.size
  }

  /** Finishes each download that DownloadManager holds, by fetching its URL to its destination. */
  fun finishDownloads(): Int {
    val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
    var finished = 0
    for (id in 0..manager.requestCount.toLong() + 64) {
      val request = shadowOf(manager.getRequest(id) ?: continue)
      if (request.status == DownloadManager.STATUS_SUCCESSFUL) continue
      val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
      val ok = runCatching {
        connection.inputStream.use { input -> File(request.destination.path!!).outputStream().use { input.copyTo(it) } }
      }.isSuccess
      connection.disconnect()
      val size = File(request.destination.path!!).length()
      request.bytesSoFar = size
      request.totalSize = size
      request.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
      finished++
    }
    return finished
  }

  /** Grants or withdraws overlay, usage access, exact alarms, app installs or notifications. */
  fun grant(permission: String, granted: Boolean) {
    when (permission) {
      "overlay" -> ShadowSettings.setCanDrawOverlays(granted)
      "usageAccess" -> shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT,
      )
      "exactAlarm" -> ShadowAlarmManager.setCanScheduleExactAlarms(granted)
      "installPackages" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)
      "notifications" -> shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(granted)
      else -> error("Unknown permission $permission")
    }
    settle()
  }

  /** Puts the app in the foreground or the background, with the JS app's lifecycle hooks. */
  fun foreground(front: Boolean) {
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
      ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName)).apply {
        importance = if (front) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
      },
    ))
    expoContext.currentActivity = if (front) activity else null
    if (front) reactContext.onHostResume(activity) else reactContext.onHostPause()
    val hook = if (front) ModuleDefinitionBuilder.ON_FOREGROUND else ModuleDefinitionBuilder.ON_BACKGROUND
    expoModules.values.forEach { it.lifecycle[hook]?.invoke() }
    settle()
  }

  /** Places a widget of that provider, as the launcher does, and returns its id. */
  fun placeWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int =
    shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout).also { settle() }

  /** Gives a placed widget a new size in dp, as the launcher does when the user resizes it. */
  fun resizeWidget(id: Int, minHeight: Int, maxHeight: Int) {
    val manager = AppWidgetManager.getInstance(app)
    val options = Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight)
    }
    manager.updateAppWidgetOptions(id, options)
    shadowOf(manager).getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, manager.getAppWidgetOptions(id))
    settle()
  }

  /** The sample rate that the app last configured its AAC encoder with. */
  var encoderRate = 0

  /** What a placed widget shows. */
  fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

  /**
   * The device's media stack for [path]: a track declared at [sampleRate] with [channels], whose
   * decoder gives [pcm] (16-bit, interleaved) at the rate and channel count of [decoded], an AAC
   * encoder that hands each input on to [encoded] and keeps its configured rate in [encoderRate],
   * and the duration the device reads back from the .m4a written now.
   */
  fun registerMedia(path: String, pcm: ByteArray, sampleRate: Int, channels: Int, durationMillis: Long, decoded: Pair<Int, Int> = sampleRate to channels, encoded: (ByteArray) -> Unit = {}) {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, sampleRate, channels), pcm)
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, decoded.first)
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, decoded.second)
      }
    }))
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {
        encoded(ByteArray(input.remaining()).also { input.duplicate().get(it) })
        output.put(input)
      }
      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        encoderRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      }
    }))
    val output = File(app.cacheDir, "telretor-media-tools/clone_audio_${now()}.m4a")
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(output.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis.toString())
  }

  /** Moves another app to the foreground, as a usage event says. */
  fun openApp(packageName: String) {
    @Suppress("DEPRECATION")
    shadowOf(app.getSystemService(UsageStatsManager::class.java))
      .addEvent(packageName, System.currentTimeMillis(), android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND)
  }

  /** Values from the results so far, by key, for the {{key}} marks of later lines. */
  private val vars = mutableMapOf<String, String>()

  /** Runs one line of a calls file: a module function with its arguments, or a host step. */
  fun run(text: String): JSONObject {
    val line = JSONObject(vars.entries.fold(text) { line, (key, value) -> line.replace("{{$key}}", value) })
    val result = JSONObject().put("line", line)
    val step = line.optString("step")
    if (step.isEmpty()) {
      val args = line.optJSONArray("args") ?: JSONArray()
      val before = events.size
      val outcome = call(line.getString("module"), line.getString("function"), *Array(args.length()) { args.get(it) })
      (outcome.value as? JSONObject)?.let { value -> value.keys().forEach { key -> (value.get(key) as? String)?.let { vars[key] = it } } }
      result.put("result", outcome.toJson())
      if (events.size > before) result.put("events", JSONArray(events.subList(before, events.size)))
      return result
    }
    val value: Any? = when (step) {
      "advanceClock" -> advanceClock(line.getLong("millis"))
      "wait" -> repeat((line.getLong("millis") / 50).toInt()) { settle(); Thread.sleep(50) }
      "fireAlarms" -> fireAlarms()
      "runJobs" -> runJobs()
      "finishDownloads" -> finishDownloads()
      "grant" -> grant(line.getString("permission"), line.optBoolean("granted", true))
      "background" -> foreground(false)
      "foreground" -> foreground(true)
      "openApp" -> openApp(line.getString("packageName"))
      "serve" -> File(server.files, line.getString("path")).apply { parentFile?.mkdirs() }.writeBytes(
        if (line.has("base64")) Base64.getDecoder().decode(line.getString("base64")) else line.getString("text").toByteArray(),
      )
      "backend" -> backend(line.getString("method"), line.getString("path"), line.optJSONObject("body"))
      "notifications" -> JSONArray(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.map {
        JSONObject().put("title", it.extras.getCharSequence("android.title")?.toString()).put("text", it.extras.getCharSequence("android.text")?.toString())
      })
      else -> error("Unknown step $step")
    }
    return result.put("result", if (value is Unit) JSONObject.NULL else value)
  }

  /** What the chat's users and characters do on the backend: a request to the stand-in's routes. */
  fun backend(method: String, path: String, body: JSONObject? = null): JSONObject {
    val connection = URL("https://api.chat.example$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    if (body != null) {
      connection.doOutput = true
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val status = connection.responseCode
    val text = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }.orEmpty()
    connection.disconnect()
    return JSONObject().put("status", status).put("body", if (text.startsWith("{")) JSONObject(text) else JSONObject.NULL)
  }

  private class HostPromise : Promise {
    @Volatile var outcome: Outcome? = null

    override fun resolve(value: Any?) { if (outcome == null) outcome = Outcome("resolved", json(value)) }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (outcome == null) outcome = Outcome("rejected", null, code, message)
    }
  }

  private class ReactHostPromise : com.facebook.react.bridge.Promise {
    @Volatile var outcome: Outcome? = null

    override fun resolve(value: Any?) { if (outcome == null) outcome = Outcome("resolved", json(value)) }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
      if (outcome == null) outcome = Outcome("rejected", null, code, message ?: throwable?.message)
    }
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("as in React Native") override fun reject(message: String) = reject(null, message, null, null)
  }

  companion object {
    private var previous: Host? = null

    /** Turns a JS value into the declared Kotlin type: JS numbers arrive as doubles, objects as maps. */
    fun convert(value: Any?, type: KType): Any? {
      if (value == null || value == JSONObject.NULL) return null
      val target = (type.classifier as KClass<*>).javaObjectType
      return when {
        target == java.lang.Integer::class.java -> (value as Number).toInt()
        target == java.lang.Long::class.java -> (value as Number).toLong()
        target == java.lang.Double::class.java -> (value as Number).toDouble()
        Record::class.java.isAssignableFrom(target) -> record(target, value as JSONObject)
        else -> plain(value)
      }
    }

    private fun record(type: Class<*>, value: JSONObject): Any =
      type.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { record ->
        for (field in type.declaredFields) {
          val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
          if (!value.has(key)) continue
          field.isAccessible = true
          field.set(record, value.get(key).takeIf { it != JSONObject.NULL }?.let { if (field.type == String::class.java) it.toString() else plain(it) })
        }
      }

    private fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is Int, is Long -> (value as Number).toDouble()
      else -> value
    }

    fun json(value: Any?): Any? = when (value) {
      null, is Unit -> null
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), json(v) ?: JSONObject.NULL) } }
      is Iterable<*> -> JSONArray(value.map { json(it) ?: JSONObject.NULL })
      is Array<*> -> json(value.toList())
      else -> value
    }
  }
}
