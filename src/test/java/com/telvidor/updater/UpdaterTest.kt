/*
 * Tests the APK updater against manifests and APKs that Release publishes into the host's server
 * files. Each test starts with build 1 (1.0.0) installed and a build 2 (1.1.0) candidate. publish
 * writes the manifest, adding a zstd patch from the installed APK when asked. Each call returns
 * status JSON as a string, holding a phase, a mode of full or patch, and a list of step events.
 * Downloads finish only when the host is told to, and patching runs off the test thread, so tests
 * poll status until the phase they expect.
 */
package com.telvidor.updater

import android.content.Intent
import android.provider.Settings
import com.telretor.host.Host
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  /**
   * Release.apk returns the existing file on a second call, so the host's installed APK is the
   * same file publish uses as the patch base.
   */
  private val host = Host().apply { installApk(Release.apk(1, "1.0.0")) }
  private val installed = Release.apk(1, "1.0.0")
  private val candidate = Release.apk(2, "1.1.0")

  private fun publish(patch: Boolean = false) =
    Release.publish(host.server.files, installed, candidate, 2, "1.1.0", patch, host.now())

  /**
   * Fails unless the call resolves, then parses its string value as status JSON.
   */
  private fun call(function: String, vararg args: Any?): JSONObject {
    val outcome = host.call("TelretorApkUpdater", function, *args)
    assertEquals(outcome.toString(), "resolved", outcome.status)
    return JSONObject(outcome.value as String)
  }

  /**
   * Lists the step name of each recorded event, in order.
   */
  private fun steps(status: JSONObject) = (0 until status.getJSONArray("events").length()).map { status.getJSONArray("events").getJSONObject(it).getString("step") }

  /** Polls status() while the patch is applied off the main thread, until it reaches [phase]. */
  private fun await(phase: String): JSONObject {
    // Up to 1,000 tries 10 ms apart, about 10 seconds, then fails showing the last status.
    repeat(1_000) {
      val status = call("status")
      if (status.getString("phase") == phase) return status
      Thread.sleep(10)
    }
    error("never $phase: ${call("status")}")
  }

  @Test
  fun checkFindsANewerRelease() {
    // Answers current before publishing; afterwards it answers available with build 2 and a single
    // available step.
    assertEquals("current", call("check", true).get("phase"))
    publish()
    val status = call("check", true)
    assertEquals("available", status.get("phase"))
    assertEquals(2, status.getJSONObject("release").get("versionCode"))
    assertEquals(listOf("available"), steps(status))
  }

  @Test
  fun statusReportsVersionsSizesAndInstallPermission() {
    publish()
    call("check", true)
    host.grant("installPackages", true)
    val status = call("status")
    assertEquals("1.0.0", status.get("currentVersion"))
    assertEquals(1, status.get("currentBuild"))
    assertEquals("full", status.get("mode"))
    // A full download is the whole candidate's size.
    assertEquals(candidate.length().toInt(), status.get("downloadSizeBytes"))
    assertEquals(true, status.get("canInstall"))
  }

  @Test
  fun aFullDownloadIsVerified() {
    publish()
    // A full download becomes ready only after the host finishes it, with three steps recorded.
    assertEquals("downloading", call("download", false).get("phase"))
    host.finishDownloads()
    assertEquals("ready", call("status").get("phase"))
    assertEquals(listOf("available", "download_started", "download_verified"), steps(call("status")))
  }

  @Test
  fun aPatchIsAppliedOnTheInstalledApk() {
    publish(patch = true)
    val started = call("download", true)
    assertEquals("patch", started.get("mode"))
    // A patch is chosen only when it is at most four fifths of the full APK; one byte more falls
    // back to full, as aPatchIsChosenOnlyWhenItFits shows.
    assertTrue(started.getInt("downloadSizeBytes") <= candidate.length() * 4 / 5)
    host.finishDownloads()
    // Once the download finishes the phase reads applying until the patch thread is done.
    assertEquals("applying", call("status").get("phase"))
    await("ready")
    // Both steps are recorded, from the patch thread and from status(), neither overwriting the other.
    repeat(100) { if (!steps(call("status")).contains("patch_applied")) Thread.sleep(10) }
    assertTrue(steps(call("status")).containsAll(listOf("patch_applied", "patch_verified")))
  }

  @Test
  fun aFailedPatchFallsBackToAFullDownload() {
    publish(patch = true)
    call("download", true)
    // Replaces the published patch with 10 bytes that are not a valid patch. The apply fails,
    // patch_failed is recorded, and a full download begins that becomes ready once finished.
    File(host.server.files, "cdn.updates.example/android/patches/vc2/from-installed.patch").writeBytes(ByteArray(10))
    host.finishDownloads()
    call("status")
    val status = await("downloading")
    assertEquals("full", status.get("mode"))
    assertTrue(steps(status).contains("patch_failed"))
    host.finishDownloads()
    assertEquals("ready", call("status").get("phase"))
  }

  @Test
  fun cancelAndPostpone() {
    publish()
    call("download", false)
    // Cancel returns to available; postpone sets remindAfter about a day ahead, allowing one
    // second under 86,400,000 ms.
    assertEquals("available", call("cancel").get("phase"))
    val postponed = call("postpone")
    assertTrue(postponed.getLong("remindAfter") >= host.now() + 86_399_000L)
  }

  @Test
  fun installOpensTheInstallerWithinFiveSeconds() {
    publish()
    host.grant("installPackages", true)
    call("download", false)
    host.finishDownloads()
    // prepareInstall then install opens an ACTION_VIEW on the content URI of candidate.apk.
    assertEquals("resolved", host.call("TelretorApkUpdater", "prepareInstall").status)
    assertEquals("resolved", host.call("TelretorApkUpdater", "install").status)
    val intent = shadowOf(host.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("content://com.telvidor.app.cn.apk-update/apk-update/candidate.apk", intent.data.toString())
    // A second install without a new prepare is unavailable, and so is one made 5 seconds after a
    // prepare.
    assertEquals("unavailable", host.call("TelretorApkUpdater", "install").message)
    host.call("TelretorApkUpdater", "prepareInstall")
    host.advanceClock(5_000)
    assertEquals("unavailable", host.call("TelretorApkUpdater", "install").message)
  }

  @Test
  fun installNeedsThePermission() {
    publish()
    call("download", false)
    host.finishDownloads()
    // Without the install-packages grant, prepareInstall is rejected with the message permission.
    assertEquals("permission", host.call("TelretorApkUpdater", "prepareInstall").message)
  }

  @Test
  fun opensThePermissionScreenAndTheBrowser() {
    publish()
    host.call("TelretorApkUpdater", "openPermission")
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity).nextStartedActivity.action)
    host.call("TelretorApkUpdater", "openBrowser")
    assertEquals("https://cdn.updates.example/android/telretor-1.1.0-vc2-arm64-v8a.apk", shadowOf(host.activity).nextStartedActivity.data.toString())
    // In the background openPermission is rejected with the message background.
    host.foreground(false)
    assertEquals("background", host.call("TelretorApkUpdater", "openPermission").message)
  }

  @Test
  fun manifestChecksRefuse() {
    val good = publish()
    // Each entry changes one field on a copy of the good manifest and expects check to reject with
    // that message. expiresAt equal to now already counts as expired; the other entries cover a
    // url naming build 3 or using http, a size of 0, and a missing arm64-v8a ABI.
    for ((message, change) in listOf(
      "manifest" to { m: JSONObject -> m.put("schemaVersion", 2) },
      "manifest" to { m: JSONObject -> m.put("enabled", "true") },
      "manifest" to { m: JSONObject -> m.put("packageName", "com.other.app") },
      "manifest" to { m: JSONObject -> m.put("channel", "global") },
      "expired" to { m: JSONObject -> m.put("expiresAt", host.now()) },
      "manifest" to { m: JSONObject -> m.put("url", "https://cdn.updates.example/android/telretor-1.1.0-vc3-arm64-v8a.apk") },
      "manifest" to { m: JSONObject -> m.put("url", "http://cdn.updates.example/android/telretor-1.1.0-vc2-arm64-v8a.apk") },
      "manifest" to { m: JSONObject -> m.put("sizeBytes", 0) },
      "manifest" to { m: JSONObject -> m.put("abis", JSONArray(listOf("x86_64"))) },
    )) {
      Release.write(host.server.files, JSONObject(good.toString()).also { change(it) })
      assertEquals(message, host.call("TelretorApkUpdater", "check", true).message)
    }
  }

  @Test
  fun theRolloutTakesTheDeviceInOrNot() {
    val manifest = publish()
    // rolloutPercent 0 keeps this device on current and 100 makes the release available; put
    // changes the published object, so the second write carries 100.
    Release.write(host.server.files, manifest.put("rolloutPercent", 0))
    assertEquals("current", call("check", true).get("phase"))
    Release.write(host.server.files, manifest.put("rolloutPercent", 100))
    assertEquals("available", call("check", true).get("phase"))
  }

  @Test
  fun aPatchIsChosenOnlyWhenItFits() {
    val manifest = publish(patch = true)
    val patch = manifest.getJSONArray("patches").getJSONObject(0)
    assertEquals("patch", call("check", true).get("mode"))
    // Any one mismatch makes check choose full: a different base build, a base hash unlike the
    // installed APK's, or a size one byte over four fifths of the candidate.
    for (change in listOf<(JSONObject) -> Unit>(
      { it.put("fromVersionCode", 3) },
      { it.put("fromSha256", "0".repeat(64)) },
      { it.put("sizeBytes", candidate.length() * 4 / 5 + 1) },
    )) {
      val item = JSONObject(patch.toString()).also(change)
      Release.write(host.server.files, JSONObject(manifest.toString()).put("patches", JSONArray().put(item)))
      assertEquals("full", call("check", true).get("mode"))
    }
  }

  @Test
  fun automaticChecksWaitSixHours() {
    // Automatic checks (false) keep answering current right after a check, even once a release is
    // published; six hours later the next one finds it.
    assertEquals("current", call("check", false).get("phase"))
    publish()
    assertEquals("current", call("check", false).get("phase"))
    host.advanceClock(6L * 60 * 60 * 1000)
    assertEquals("available", call("check", false).get("phase"))
  }
}
