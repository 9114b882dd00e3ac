/*
 * Drives the focus-lock module through the host's call bridge under Robolectric. It checks
 * permission answers, settings intents, app naming, the overlay drawn over blocked apps,
 * auto-return, lock expiry and interruption reporting. Most tests begin with start(), which grants
 * both permissions before asking for a lock. They then move the foreground app with openApp and
 * advance the clock so the service's checks run. The overlay is read back from the shadow window
 * manager's views, and queued report events from a FocusLockStore built on the same application,
 * so the test sees what the module wrote.
 */
package com.telretor.focuslock

import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.telretor.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FocusLockTest {
  private val host = Host()
  /**
   * Built on this host's application, so its reads show the report events and lock the module
   * under test has saved.
   */
  private val store = FocusLockStore(host.app)

  /**
   * Reads the lock state the module reports, used below for flags such as active,
   * restrictionActive and autoReturnAttempts.
   */
  private fun state() = host.call("ExpoFocusLock", "getStateAsync").value as JSONObject

  /**
   * Grants overlay and usage access, then starts a 60-second English lock on one blocked package.
   * Each extra pair adds or overwrites one option before the call, so start("durationSeconds" to
   * 5) replaces the 60. A start that does not resolve fails here with the outcome printed; the
   * resolved value is the lock description, which carries the lockId.
   */
  private fun start(vararg extra: Pair<String, Any>): JSONObject {
    host.grant("overlay", true)
    host.grant("usageAccess", true)
    val options = JSONObject().put("durationSeconds", 60).put("blockedPackages", listOf("com.tencent.mm")).put("language", "en")
    extra.forEach { options.put(it.first, it.second) }
    val outcome = host.call("ExpoFocusLock", "startLockAsync", options)
    assertEquals(outcome.toString(), "resolved", outcome.status)
    return outcome.value as JSONObject
  }

  /**
   * Collects the text of every TextView that is a direct child of a view added to the window
   * manager. Each added view is cast to ViewGroup and nested children are not walked; an empty
   * list means no overlay is shown.
   */
  private fun overlayTexts(): List<String> = Shadow.extract<ShadowWindowManagerImpl>(host.app.getSystemService(WindowManager::class.java)).views
    .flatMap { view: View -> (0 until (view as ViewGroup).childCount).map { view.getChildAt(it) } }
    .filterIsInstance<TextView>().map { it.text.toString() }

  @Test
  fun capabilitiesAndPermissions() {
    val capabilities = host.call("ExpoFocusLock", "getCapabilitiesAsync").value as JSONObject
    assertEquals(true, capabilities.get("available"))
    assertEquals(false, (host.call("ExpoFocusLock", "getDeviceStatusAsync").value as JSONObject).get("usageAccessGranted"))
    assertEquals("notDetermined", host.call("ExpoFocusLock", "getPermissionStatusAsync").value)
    host.grant("overlay", true)
    // With only the overlay granted the request answers denied, so both grants are needed; adding
    // usage access turns the status to authorized.
    assertEquals("denied", host.call("ExpoFocusLock", "requestPermissionsAsync").value)
    host.grant("usageAccess", true)
    assertEquals("authorized", host.call("ExpoFocusLock", "getPermissionStatusAsync").value)
  }

  @Test
  fun opensTheSettingsScreens() {
    // Each open call starts one activity and nextStartedActivity consumes it, so the three checks
    // read the intents in the order they were started.
    host.call("ExpoFocusLock", "openOverlaySettingsAsync")
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.app).nextStartedActivity.action)
    host.call("ExpoFocusLock", "openUsageStatsSettingsAsync")
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
    host.call("ExpoFocusLock", "openBatterySettingsAsync")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
  }

  @Test
  fun appNamesAndSelection() {
    // Names are given per language; the lock below runs in English, so the game is shown by its en
    // name.
    host.call("ExpoFocusLock", "setAppNamesAsync", """{"entries":{"com.example.game":{"en":"Tower Game","zh":"塔游戏"}}}""")
    // Before any lock the selection is empty: selectAppsAsync answers false and the count is 0.
    assertEquals(false, host.call("ExpoFocusLock", "selectAppsAsync").value)
    assertEquals(0, host.call("ExpoFocusLock", "getSelectedAppCountAsync").value)
    // Four entries go in but the count is 3, because the whitespace-only entry is not counted.
    start("blockedPackages" to listOf("com.example.game", "com.tencent.mm", " ", "com.example.sky"))
    assertEquals(3, host.call("ExpoFocusLock", "getSelectedAppCountAsync").value)
    host.openApp("com.example.game")
    host.advanceClock(1_000)
    // The overlay line names the blocked app by its registered English name, not by its package.
    assertTrue(overlayTexts().toString(), "Don't go to Tower Game - come back!" in overlayTexts())
    // An unlisted app's own label keeps a word that merely ends in "lite" or "app".
    shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.example.sky"
      applicationInfo = ApplicationInfo().apply { packageName = "com.example.sky"; nonLocalizedLabel = "Satellite" }
    })
    host.openApp("com.example.sky")
    host.advanceClock(1_000)
    assertTrue(overlayTexts().toString(), "Don't go to Satellite - come back!" in overlayTexts())
  }

  @Test
  fun aBlockedAppIsCoveredUntilTheLockIsStopped() {
    // A custom title and an app prefix; the prefix is put directly before the app's display name
    // in the overlay line.
    start("title" to "Stay with me", "appPrefix" to "@")
    assertEquals(true, state().get("restrictionActive"))
    assertTrue(FocusLockService.running)
    host.openApp("com.tencent.mm")
    host.advanceClock(1_000)
    // Five texts in this order: the given title, the English subtitle, the prefixed don't-go line,
    // the return action and the early-unblock action.
    assertEquals(listOf("Stay with me", FocusLockLocalizedCopy.forLanguage("en").subtitle, "Don't go to @WeChat - come back!", "Back to Telretor", "Unblock early · 100 Telretor coins"), overlayTexts())
    // Four seconds in total with the blocked app in front still give exactly one event.
    host.advanceClock(3_000)
    assertEquals("one interruption, one event", 1, store.readReportEvents().size)
    assertEquals("com.tencent.mm", store.readReportEvents().single().packageName)
    // Bringing the host app itself to the front removes the overlay but leaves the lock active
    // until stopLockAsync.
    host.openApp(host.app.packageName)
    host.advanceClock(1_000)
    assertEquals(emptyList<String>(), overlayTexts())
    assertEquals(true, state().get("active"))
    // Stopping answers a state with active false and stops the service; the next state read
    // agrees.
    assertEquals(false, (host.call("ExpoFocusLock", "stopLockAsync").value as JSONObject).get("active"))
    assertFalse(FocusLockService.running)
    assertEquals(false, state().get("active"))
  }

  @Test
  fun autoReturnOnADebuggableBuild() {
    // Marks the app debuggable; without this flag the same option is answered false, as
    // autoReturnIsRefusedOnAReleaseBuild shows.
    host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    assertEquals(true, start("autoReturnToTelretor" to true, "blockedPackages" to listOf("com.tencent.mm", "com.example.game")).get("autoReturnToTelretor"))
    host.openApp("com.tencent.mm")
    // With auto-return on, no overlay is drawn; instead an activity of the host app is started and
    // one attempt is counted.
    host.advanceClock(1_000)
    assertEquals(emptyList<String>(), overlayTexts())
    assertEquals(host.app.packageName, shadowOf(host.app).nextStartedActivity.component?.packageName)
    assertEquals(1, state().get("autoReturnAttempts"))
    host.openApp(host.app.packageName)
    // With the host app in front again, the single event records the return as both attempted and
    // successful.
    host.advanceClock(2_000)
    val event = store.readReportEvents().single()
    assertTrue(event.autoReturnAttempted && event.autoReturnSucceeded)
    // A second blocked app brought to the front inside the check window is its own event.
    host.openApp("com.tencent.mm")
    host.advanceClock(1_000)
    host.openApp("com.example.game")
    host.advanceClock(4_000)
    // Three events in order: the first auto-return, the reopened package, then the game.
    assertEquals(listOf("com.tencent.mm", "com.tencent.mm", "com.example.game"), store.readReportEvents().map { it.packageName })
  }

  @Test
  fun autoReturnIsRefusedOnAReleaseBuild() {
    // Without the debuggable flag the start still resolves, but the option comes back false.
    assertEquals(false, start("autoReturnToTelretor" to true).get("autoReturnToTelretor"))
  }

  @Test
  fun theLockEndsAtExpiryOrWithALostPermission() {
    start("durationSeconds" to 5)
    // A 5-second lock checked at 6 seconds has expired: the service stops and the store holds no
    // lock.
    host.advanceClock(6_000)
    assertFalse(FocusLockService.running)
    assertEquals(null, store.read())
    start()
    // Revoking the overlay while a lock runs ends it at the next check, within one second.
    host.grant("overlay", false)
    host.advanceClock(1_000)
    assertFalse(FocusLockService.running)
    assertEquals(false, state().get("active"))
  }

  @Test
  fun interruptionsArePostedAndAnsweredWithANudge() {
    val lock = start()
    val lockId = lock.getString("lockId")
    // Sets up the backend with this lock's id, the token and conversation c1, the same values
    // passed to configureReportingAsync.
    host.backend("POST", "/stub/focus-locks", JSONObject().put("lockId", lockId).put("reportToken", "secret").put("conversationId", "c1"))
    val endpoint = "https://api.chat.example/v1/focus-locks/$lockId/events"
    val config = JSONObject().put("lockId", lockId).put("reportToken", "secret").put("endpoint", endpoint).put("conversationId", "c1")
    assertEquals(true, host.call("ExpoFocusLock", "configureReportingAsync", config).value)
    host.openApp("com.tencent.mm")
    host.advanceClock(1_000)
    // Nudges are notifications on the interruption channel. They arrive off the test thread, so
    // the loop waits up to 100 × 50 ms = 5 seconds for one.
    val nudges = { shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == FocusLockInterruptionNotifier.CHANNEL_ID } }
    repeat(100) { if (nudges().isEmpty()) Thread.sleep(50) }
    // Once the report has been answered the queue is empty, so no event is left by the time the
    // nudge is posted.
    assertEquals(emptyList<FocusLockReportEvent>(), store.readReportEvents())
    val nudge = nudges().single()
    assertEquals("You opened com.tencent.mm. Come back to me!", nudge.extras.getCharSequence("android.text").toString())
    // Clearing by lockId answers true and removes the saved reporting.
    assertEquals(true, host.call("ExpoFocusLock", "clearReportingAsync", lockId).value)
    assertEquals(null, store.readReporting())
  }

  @Test
  fun reportAnswersDecideTheQueue() {
    val lockId = start().getString("lockId")
    host.backend("POST", "/stub/focus-locks", JSONObject().put("lockId", lockId).put("reportToken", "secret").put("conversationId", "c1"))
    // A wrong token (401) clears the reporting, and its queue with it.
    store.saveReporting(lockId, "wrong", "https://api.chat.example/v1/focus-locks/$lockId/events", "c1")
    host.openApp("com.tencent.mm")
    host.advanceClock(1_000)
    // Waits up to 5 seconds for the 401 answer to clear the reporting.
    repeat(100) { if (store.readReporting() != null) Thread.sleep(50) }
    assertEquals(null, store.readReporting())
    // No answer keeps the event queued.
    store.saveReporting(lockId, "secret", "https://127.0.0.1:9/none", "c1")
    host.openApp(host.app.packageName)
    host.advanceClock(1_000)
    host.openApp("com.tencent.mm")
    host.advanceClock(1_000)
    // The port-9 endpoint never answers; the sleep gives the attempt 1.5 seconds before the queue
    // is read, and the single event stays.
    Thread.sleep(1_500)
    assertEquals(1, store.readReportEvents().size)
    // A 4xx other than those that clear drops the event, and keeps the reporting.
    assertTrue(FocusLockReportResult(400, null, null, null).dropEvent)
    assertFalse(FocusLockReportResult(400, null, null, null).clearReporting)
    // 409 is a 4xx that clears the reporting; 503 is outside 4xx and keeps the event.
    assertTrue(FocusLockReportResult(409, null, null, null).clearReporting)
    assertFalse(FocusLockReportResult(503, null, null, null).dropEvent)
  }
}
