/*
 * Exposes an Expo module that shows a desktop display as an overlay, run by a foreground service.
 * Every function runs on the main queue. startAsync saves the arguments to DesktopDisplayStore,
 * starts DesktopDisplayService and waits until DesktopDisplayRuntime.onStart is invoked, or until
 * a 5-second timeout posted on the main-looper handler fires. DesktopDisplayRuntime holds the
 * state shared with the service: active, error, onStart and onChange. stopAsync and module
 * destruction stop the service and clear the store.
 */
package com.telretor.desktopdisplay

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoDesktopDisplayModule : Module() {
  private val handler = Handler(Looper.getMainLooper())

  /**
   * requireNotNull throws if the React context is gone, so every function that uses context fails
   * rather than running without one.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext?.applicationContext)

  private fun enabled(): Boolean {
    val metadata =
      context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
    // A missing meta-data bundle or a missing key both give false.
    return metadata?.getBoolean("com.telretor.DESKTOP_DISPLAY_ENABLED", false) == true
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoDesktopDisplay")
    Events("onStateChange")
    // Forwards each runtime change to JavaScript as an onStateChange event.
    OnCreate { DesktopDisplayRuntime.onChange = { sendEvent("onStateChange", it) } }
    OnDestroy {
      // Posted to the main looper so that stopping and clearing run on the same thread as the
      // functions, which all use Queues.MAIN.
      handler.post {
        context.stopService(Intent(context, DesktopDisplayService::class.java))
        DesktopDisplayStore(context).clear()
        DesktopDisplayRuntime.onChange = null
      }
    }

    AsyncFunction("getCapabilitiesAsync") {
      mapOf(
        "available" to true,
        "enabled" to enabled(),
        "mechanism" to "overlay",
        "overlayGranted" to Settings.canDrawOverlays(context),
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openOverlaySettingsAsync") {
      if (enabled()) {
        context.startActivity(
          Intent(
              Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:${context.packageName}"),
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getStateAsync") { state() }.runOnQueue(Queues.MAIN)

    AsyncFunction("startAsync") { args: Map<String, Any?>, promise: Promise ->
      val copy = DesktopDisplayCopy.forLanguage(args["language"] as? String)
      // Checks run in this order: disabled, then missing overlay permission, then a start already
      // pending.
      if (!enabled()) {
        promise.reject("DESKTOP_DISPLAY_DISABLED", copy.disabled, null)
        return@AsyncFunction
      }
      if (!Settings.canDrawOverlays(context)) {
        promise.reject("DESKTOP_DISPLAY_PERMISSION", copy.permission, null)
        return@AsyncFunction
      }
      // Only one start may be pending at a time; a second call fails with the starting message
      // until the first settles, and leaves the pending start and its session as they are.
      if (DesktopDisplayRuntime.onStart != null) {
        promise.reject("DESKTOP_DISPLAY_START_FAILED", copy.starting, IllegalStateException(copy.starting))
        return@AsyncFunction
      }
      val store = DesktopDisplayStore(context)
      try {
        DesktopDisplayRuntime.error = ""
        store.save(args)
        // Fails the pending start if the service has not reported back in time.
        val timeout = Runnable {
          // onStart is cleared before it is invoked, so a later startAsync is not rejected as
          // pending.
          val start = DesktopDisplayRuntime.onStart
          DesktopDisplayRuntime.onStart = null
          start?.invoke(IllegalStateException(copy.timeout))
        }
        // This callback never clears onStart itself, so whoever invokes it must clear it. On
        // failure it stops the service and clears the saved arguments, leaving no session behind.
        DesktopDisplayRuntime.onStart = { error ->
          handler.removeCallbacks(timeout)
          if (error == null) {
            promise.resolve(state())
          } else {
            context.stopService(Intent(context, DesktopDisplayService::class.java))
            store.clear()
            promise.reject("DESKTOP_DISPLAY_START_FAILED", error.message, error)
          }
        }
        // If startForegroundService throws, the catch clears onStart, so this timeout later finds
        // null and invokes nothing.
        handler.postDelayed(timeout, 5000)
        ContextCompat.startForegroundService(
          context,
          Intent(context, DesktopDisplayService::class.java),
        )
      } catch (error: Throwable) {
        DesktopDisplayRuntime.onStart = null
        store.clear()
        promise.reject("DESKTOP_DISPLAY_START_FAILED", error.message, error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("updateAsync") { args: Map<String, Any?> ->
        if (DesktopDisplayRuntime.active) DesktopDisplayStore(context).update(args)
        state()
      }
      .runOnQueue(Queues.MAIN)

    AsyncFunction("stopAsync") {
        val store = DesktopDisplayStore(context)
        // The session is read before it is cleared so that the cancellation message uses its
        // language.
        val current = store.read()
        val copy = DesktopDisplayCopy.forLanguage(current?.language)
        store.clear()
        DesktopDisplayRuntime.active = false
        DesktopDisplayRuntime.error = ""
        val start = DesktopDisplayRuntime.onStart
        DesktopDisplayRuntime.onStart = null
        // Rejects a pending startAsync with the cancelled message. Its callback also stops the
        // service and clears the store.
        start?.invoke(IllegalStateException(copy.cancelled))
        context.stopService(Intent(context, DesktopDisplayService::class.java))
        // Returns the idle state and also pushes it to JavaScript through onChange.
        DesktopDisplayRuntime.idle().also { DesktopDisplayRuntime.onChange?.invoke(it) }
      }
      .runOnQueue(Queues.MAIN)
  }

  private fun state(): Map<String, Any?> {
    val store = DesktopDisplayStore(context)
    val current = store.read()
    // For example, if expiresAt is 1000 and now is 2000, the session is cleared, active is reset
    // and idle is returned. An unexpired session while active is false still gives idle, but it
    // stays stored.
    val session =
      current?.takeIf { it.expiresAt > System.currentTimeMillis() }
        ?: run {
          if (current != null) store.clear()
          DesktopDisplayRuntime.active = false
          return DesktopDisplayRuntime.idle()
        }
    return if (DesktopDisplayRuntime.active) session.snapshot("active")
    else DesktopDisplayRuntime.idle()
  }
}
