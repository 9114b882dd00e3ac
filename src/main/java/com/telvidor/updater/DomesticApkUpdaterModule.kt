/*
 * Bridges JavaScript calls to a DomesticApkUpdater engine, running each call on one background
 * thread and settling its promise either with the engine's JSON result as a string or with an
 * APK_UPDATE rejection. Calls that open a screen build an Intent on that thread, then start it on
 * the UI queue thread only if a live current activity exists and the process is in the foreground.
 * Installing needs prepareInstall first, then one install call within five seconds.
 */
package com.telvidor.updater

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DomesticApkUpdaterModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val engine = DomesticApkUpdater(context)
    /**
     * A single-thread executor runs tasks in submission order, and the install lambda runs on it
     * too, so every read and write of prepared and preparedAt happens on this thread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var prepared: Intent? = null
    private var preparedAt = 0L
    override fun getName() = "TelretorApkUpdater"
    override fun getConstants(): Map<String, Any> = mapOf("packageName" to context.packageName)
    private fun run(promise: Promise, task: () -> JSONObject) {
        worker.execute { try { promise.resolve(task().toString()) } catch (error: Exception) { promise.reject("APK_UPDATE", error.message ?: "failed") } }
    }
    @ReactMethod fun status(promise: Promise) = run(promise) { engine.status() }
    @ReactMethod fun check(manual: Boolean, promise: Promise) = run(promise) { engine.checkUpdate(manual) }
    @ReactMethod fun download(metered: Boolean, promise: Promise) = run(promise) { engine.startDownload(metered) }
    @ReactMethod fun cancel(promise: Promise) = run(promise) { engine.cancel() }
    @ReactMethod fun postpone(promise: Promise) = run(promise) { engine.postpone() }
    @ReactMethod fun openPermission(promise: Promise) = launch(promise) { engine.permissionIntent() }
    @ReactMethod fun openBrowser(promise: Promise) = launch(promise) { engine.browserIntent() }
    /**
     * Clears prepared before asking the engine, so a failed prepare leaves no older intent usable;
     * preparedAt is updated only on success.
     */
    @ReactMethod fun prepareInstall(promise: Promise) = worker.execute { try { prepared = null; prepared = engine.prepareInstall(); preparedAt = SystemClock.elapsedRealtime(); promise.resolve(null) } catch (error: Exception) { promise.reject("APK_UPDATE", error.message ?: "install") } }
    // A prepared install intent is single-use and only valid for five seconds.
    @ReactMethod fun install(promise: Promise) = launch(promise) {
        val intent = prepared ?: throw IllegalStateException("unavailable"); prepared = null
        // The intent was already cleared above, so a late call cannot retry it; for example,
        // prepared at 10000 ms, a call at 14999 passes and one at 15000 rejects.
        if (SystemClock.elapsedRealtime() - preparedAt >= 5000) throw IllegalStateException("unavailable")
        // The request is recorded before the foreground check, so it is counted even if the launch
        // is then rejected as background.
        engine.recordInstallRequested(); intent
    }
    // Starts the intent only while the app has a live activity in the foreground.
    private fun launch(promise: Promise, create: () -> Intent) = worker.execute {
        try {
            val intent = create()
            // The outer try has returned by the time this runs, so failures here need the inner
            // catch to settle the promise.
            context.runOnUiQueueThread {
                try {
                    val activity: Activity = context.currentActivity ?: throw IllegalStateException("background")
                    // getMyMemoryState fills in this process's importance; any value other than
                    // IMPORTANCE_FOREGROUND rejects with background.
                    val process = ActivityManager.RunningAppProcessInfo(); ActivityManager.getMyMemoryState(process)
                    if (activity.isFinishing || activity.isDestroyed || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) throw IllegalStateException("background")
                    activity.startActivity(intent); promise.resolve(null)
                } catch (error: Exception) { promise.reject("APK_UPDATE", error.message ?: "install") }
            }
        } catch (error: Exception) { promise.reject("APK_UPDATE", error.message ?: "install") }
    }
    /**
     * Shutdown lets queued tasks finish but accepts no new ones.
     */
    override fun invalidate() { worker.shutdown(); super.invalidate() }
}
