/*
 * Robolectric tests of the ExpoDesktopDisplay module through the test Host. They start a session,
 * read the labels of the window that DesktopDisplayService adds, and move the clock to drive its
 * once-a-second refresh. The stop, expiry and revoked-permission paths must each end in an empty
 * window and an idle or failed state. Two tests hold the service back to check that a start left
 * pending times out, and that a start failing in the service clears the stored session.
 */
package com.telretor.desktopdisplay

import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.telretor.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DesktopDisplayTest {
  private val host = Host()

  /**
   * Session s1 in English, lasting 60 s unless an extra pair overrides a key.
   */
  private fun session(vararg extra: Pair<String, Any>) = JSONObject().put("sessionId", "s1").put("title", "Lin")
    .put("body", "Thinking of you").put("language", "en").put("durationSeconds", 60).apply { extra.forEach { put(it.first, it.second) } }

  /**
   * Grants the overlay first, then requires the start to resolve and returns its state.
   */
  private fun start(vararg extra: Pair<String, Any>): JSONObject {
    host.grant("overlay", true)
    val outcome = host.call("ExpoDesktopDisplay", "startAsync", session(*extra))
    assertEquals(outcome.toString(), "resolved", outcome.status)
    return outcome.value as JSONObject
  }

  private fun state() = host.call("ExpoDesktopDisplay", "getStateAsync").value as JSONObject

  /**
   * Collects the text of every visible label in every added window. An empty list means no window
   * is shown.
   */
  private fun window(): List<String> = Shadow.extract<ShadowWindowManagerImpl>(host.app.getSystemService(WindowManager::class.java)).views
    .flatMap { view: View -> (0 until (view as ViewGroup).childCount).map { view.getChildAt(it) } }
    .filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

  /**
   * Body of the newest onStateChange event.
   */
  private fun lastState() = host.events.last { it.getString("event") == "onStateChange" }.getJSONObject("body")

  @Test
  fun capabilitiesAndTheOverlaySettings() {
    val capabilities = host.call("ExpoDesktopDisplay", "getCapabilitiesAsync").value as JSONObject
    assertEquals(true, capabilities.get("enabled"))
    assertEquals(false, capabilities.get("overlayGranted"))
    host.call("ExpoDesktopDisplay", "openOverlaySettingsAsync")
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.app).nextStartedActivity.action)
    // Without the overlay grant, a start is refused with DESKTOP_DISPLAY_PERMISSION.
    assertEquals("DESKTOP_DISPLAY_PERMISSION", host.call("ExpoDesktopDisplay", "startAsync", session()).code)
  }

  @Test
  fun startShowsTheWindowAndItsNotification() {
    val started = start()
    assertEquals("active", started.get("status"))
    assertEquals("active", lastState().get("status"))
    // The timer label is hidden for a session that is not a call, so it is missing from the list.
    assertEquals(listOf("×", "Lin", "Thinking of you"), window())
    val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Telretor · Desktop display", notification.extras.getCharSequence("android.title").toString())
    assertEquals("Stop display", notification.actions.single().title.toString())
  }

  @Test
  fun updatesShowAndOtherSessionsAreIgnored() {
    // The call timer starts 65 s back. After one more second the refresh shows 66 s as "01:06".
    start("kind" to "call", "timerStartedAt" to host.now() - 65_000)
    val updated = host.call("ExpoDesktopDisplay", "updateAsync", JSONObject().put("sessionId", "s1").put("body", "On a call")).value as JSONObject
    assertEquals("On a call", updated.get("body"))
    // An update for another session id leaves the shown body unchanged.
    host.call("ExpoDesktopDisplay", "updateAsync", JSONObject().put("sessionId", "other").put("body", "Not mine"))
    assertEquals("On a call", state().get("body"))
    host.advanceClock(1_000)
    assertEquals(listOf("×", "Lin", "On a call", "01:06"), window())
  }

  @Test
  fun samplesRotate() {
    start("samples" to listOf("one", "two", "three"))
    // After 6 s the body shows the second sample.
    host.advanceClock(6_000)
    assertEquals("two", window()[2])
  }

  @Test
  fun stopEndsTheDisplay() {
    start()
    val stopped = host.call("ExpoDesktopDisplay", "stopAsync").value as JSONObject
    assertEquals("idle", stopped.get("status"))
    assertEquals("idle", lastState().get("status"))
    assertEquals(emptyList<String>(), window())
    assertNull(DesktopDisplayStore(host.app).read())
    assertNull(host.service(DesktopDisplayService::class.java))
  }

  @Test
  fun expiryAndARevokedPermissionEndIt() {
    // A 2 s session with the clock moved 3 s on ends through expiry as idle.
    start("durationSeconds" to 2)
    host.advanceClock(3_000)
    assertEquals("idle", lastState().get("status"))
    assertEquals(emptyList<String>(), window())
    start()
    // Revoking the overlay while the display runs ends it as failed, with the localized message as
    // its error.
    host.grant("overlay", false)
    host.advanceClock(1_000)
    assertEquals("failed", lastState().get("status"))
    assertEquals("Display over other apps permission was turned off", lastState().get("error"))
    assertEquals(emptyList<String>(), window())
  }

  @Test
  fun aPendingStartTimesOutAndASecondStartIsRefused() {
    host.grant("overlay", true)
    // With services held back, the start stays pending. A second start is refused while the first
    // waits, and the session is already stored.
    host.runsServices = false
    host.awaitMillis = 50
    assertEquals("pending", host.call("ExpoDesktopDisplay", "startAsync", session()).status)
    val first = host.lastOutcome
    assertEquals("Starting. Please wait", host.call("ExpoDesktopDisplay", "startAsync", session()).message)
    assertEquals("s1", DesktopDisplayStore(host.app).read()?.sessionId)
    // After 5 s the pending start fails with a timeout and the stored session is cleared.
    host.advanceClock(5_000)
    assertEquals("Floating display timed out while starting", first()?.message)
    assertNull(DesktopDisplayStore(host.app).read())
  }

  @Test
  fun aFailedStartClearsTheSession() {
    host.grant("overlay", true)
    host.runsServices = false
    host.awaitMillis = 50
    host.call("ExpoDesktopDisplay", "startAsync", session())
    // The service runs only after the overlay is revoked, so show fails and the waiting start is
    // answered with the start-failed message.
    host.grant("overlay", false)
    host.runsServices = true
    host.settle()
    assertEquals("Could not start the floating display", host.lastOutcome()?.message)
    assertNull(DesktopDisplayStore(host.app).read())
  }
}
