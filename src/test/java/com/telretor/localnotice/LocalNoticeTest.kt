/*
 * Exercises the local-notice module. It covers a delayed preview notification run by
 * LocalNoticeService and a reply wait run by DomesticReplyNoticeService, which polls a
 * reply-notice endpoint while the app is in the background. Requests go through the host's call
 * bridge, backend answers are set per path with stub, and the host's foreground flag decides
 * whether a wait proceeds. Tests that must control polling stop the service's worker with
 * pollByHand. They then call its private poll method and read its private fields by reflection, so
 * the names worker, poll, failures, nextAttemptAt and avatar must match the service.
 */
package com.telretor.localnotice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Bitmap
import com.telretor.host.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalNoticeTest {
  private val host = Host()
  private val manager = host.app.getSystemService(NotificationManager::class.java)
  /**
   * Both ids are 24 hex digits; a non-hex turnId is one of the inputs the start refuses.
   */
  private val conversation = "0123456789abcdef01234567"
  private val turn = "89abcdef0123456789abcdef"

  private fun notifications() = shadowOf(manager).allNotifications

  private fun text(notification: Notification) = notification.extras.getCharSequence("android.text")?.toString()

  private fun preview() = JSONObject().put("roleName", "Lin").put("body", "Are you still up?").put("channelName", "Previews")
    .put("runningTitle", "Preview running").put("stopLabel", "Stop").put("conversationId", "c1")

  /**
   * Fails the test unless the backend answers status 200 for this route.
   */
  private fun stub(method: String, path: String, body: JSONObject? = null) = assertEquals(200, host.backend(method, path, body).get("status"))

  /**
   * A reply request that passes every start check; extras replace fields by name. The endpoint
   * embeds the same conversation and turn ids and ends in reply-notice, which the start requires.
   */
  private fun request(vararg extra: Pair<String, Any>) = JSONObject()
    .put("endpoint", "https://api.chat.example/v1/conversations/$conversation/turns/$turn/reply-notice")
    .put("accessToken", "token-1").put("conversationId", conversation).put("turnId", turn).put("roleName", "Lin")
    .put("appName", "Telretor").put("message", "Lin replied").put("messageChannelName", "Replies")
    .put("waitingChannelName", "Waiting").put("waitingTitle", "Waiting for Lin").put("stopLabel", "Stop")
    .put("soundPack", "wood").put("soundPackName", "Wood").apply { extra.forEach { put(it.first, it.second) } }

  private fun startReply(vararg extra: Pair<String, Any>) = host.call("ExpoLocalNotice", "startReplyNotice", request(*extra)).value

  /**
   * The running service instance, or null once it has stopped; several tests use null as the sign
   * that the wait has ended.
   */
  private fun service() = host.service(DomesticReplyNoticeService::class.java)

  /** Stops the service's own polling, so that each poll is the test's. */
  private fun pollByHand() = (field("worker") as java.util.concurrent.ExecutorService).run {
    // shutdownNow interrupts the worker, and awaiting termination leaves no background poll
    // running alongside the test's own.
    shutdownNow()
    awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)
  }

  /**
   * Calls the private poll on the current service; with no service running the receiver is null
   * and the reflective call throws.
   */
  private fun poll() = DomesticReplyNoticeService::class.java.getDeclaredMethod("poll").apply { isAccessible = true }.invoke(service())

  private fun field(name: String) = DomesticReplyNoticeService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service())

  /**
   * Reply channels share this prefix and end in the sound pack's name, for example -wood.
   */
  private fun replies() = notifications().filter { it.channelId.startsWith("telretor-domestic-chat-replies") }

  @Test
  fun previewIsPostedFifteenSecondsLater() {
    assertEquals(true, host.call("ExpoLocalNotice", "isAvailable").value)
    val avatar = File(host.app.cacheDir, "lin.png")
    // A 300 × 200 PNG avatar on disk, which the service decodes before it posts the message.
    avatar.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    assertEquals("started", host.call("ExpoLocalNotice", "startPreview", preview().put("avatarPath", avatar.path)).value)
    val status = notifications().single()
    assertEquals("Preview running", status.extras.getCharSequence("android.title").toString())
    assertEquals("Stop", status.actions.single().title.toString())
    // At 14 seconds only the status notification exists; the message is due at 15.
    host.advanceClock(14_000)
    assertEquals(1, notifications().size)
    val decoded = LocalNoticeService::class.java.getDeclaredField("avatar").apply { isAccessible = true }
    // Decoding happens off the test thread, so the loop waits up to 5 seconds for the avatar field
    // to be set before crossing the 15-second mark.
    repeat(100) { if (decoded.get(host.service(LocalNoticeService::class.java)) == null) Thread.sleep(50) }
    host.advanceClock(1_000)
    val message = notifications().single { it.channelId == LocalNoticeService.MESSAGE_CHANNEL }
    assertEquals("Lin", message.extras.getCharSequence("android.title").toString())
    assertEquals("Are you still up?", text(message))
    assertNotNull(message.getLargeIcon())
    // Once the message is posted the service has stopped.
    assertNull(host.service(LocalNoticeService::class.java))
  }

  @Test
  fun stopBeforeTheDelayPostsNothing() {
    host.call("ExpoLocalNotice", "startPreview", preview())
    // Fires the Stop action's intent; 16 seconds later neither the status nor the message remains.
    notifications().single().actions.single().actionIntent.send()
    host.advanceClock(16_000)
    assertEquals(emptyList<Notification>(), notifications())
  }

  @Test
  fun blockedNotificationsOrChannelRefuseThePreview() {
    host.grant("notifications", false)
    assertEquals("blocked", host.call("ExpoLocalNotice", "startPreview", preview()).value)
    host.grant("notifications", true)
    // Creates the channels first so the message channel exists and can be muted; importance NONE
    // is refused just as notifications turned off are.
    LocalNoticeService.createChannels(host.app, "Previews")
    manager.getNotificationChannel(LocalNoticeService.MESSAGE_CHANNEL).importance = NotificationManager.IMPORTANCE_NONE
    assertEquals("blocked", host.call("ExpoLocalNotice", "startPreview", preview()).value)
  }

  @Test
  fun theReplyIsPostedOnceWhileTheAppIsInTheBackground() {
    stub("POST", "/stub/conversations", JSONObject().put("conversationId", conversation).put("accessToken", "token-1"))
    stub("POST", "/stub/conversations/$conversation/turns/$turn", JSONObject().put("text", "Hi"))
    assertEquals(true, host.call("ExpoLocalNotice", "isReplyNoticeAvailable").value)
    assertEquals(true, startReply())
    // The reply arrives only after the app goes to the background.
    host.foreground(false)
    stub("POST", "/stub/conversations/$conversation/turns/$turn/reply", JSONObject().put("roleName", "Lin Yue").put("text", "I'm here"))
    // Settles the host and sleeps up to 200 × 50 ms = 10 seconds until a reply is posted.
    repeat(200) { if (replies().isEmpty()) { host.settle(); Thread.sleep(50) } }
    val reply = replies().single()
    // The title comes from the backend's roleName rather than the request's, while the text is the
    // request's message.
    assertEquals("Lin Yue", reply.extras.getCharSequence("android.title").toString())
    assertEquals("Lin replied", text(reply))
    assertEquals("telretor-domestic-chat-replies-wood", reply.channelId)
    // Posting the reply ends the service.
    assertNull(service())
  }

  @Test
  fun theSoundPackPicksTheChannel() {
    host.foreground(true)
    // The start creates the sound pack's channel, named from the reply channel and pack names and
    // using the pack's raw sound.
    startReply("soundPack" to "wood")
    val wood = manager.getNotificationChannel("telretor-domestic-chat-replies-wood")
    assertEquals("Replies · Wood", wood.name)
    assertEquals("android.resource://com.telvidor.app.cn/raw/telretor_reply_wood", wood.sound.toString())
    // Ends the first wait so that a second start, with a turn id one hex digit apart and a
    // matching endpoint, is accepted.
    host.call("ExpoLocalNotice", "cancelReplyNotice", true)
    startReply("soundPack" to "unknown", "turnId" to "89abcdef0123456789abcdee",
      "endpoint" to "https://api.chat.example/v1/conversations/$conversation/turns/89abcdef0123456789abcdee/reply-notice")
    // An unknown pack falls back to the cat channel.
    assertNotNull(manager.getNotificationChannel("telretor-domestic-chat-replies-cat"))
  }

  @Test
  fun startRefusesWhatItCannotServe() {
    val base = "https://api.chat.example/v1/conversations/$conversation/turns/$turn/reply-notice"
    // Each single change must make the start answer false: a non-hex turn, an empty token, mode
    // other or turn, plain http, a query string, or a path not ending in reply-notice.
    for (bad in listOf(
      "turnId" to "not-hex",
      "accessToken" to "",
      "mode" to "other",
      "mode" to "turn",
      "endpoint" to base.replace("https:", "http:"),
      "endpoint" to "$base?x=1",
      "endpoint" to base.replace("reply-notice", "notice"),
    )) assertEquals(bad.toString(), false, startReply(bad))
    // A valid request is also refused while the app is in the background.
    host.foreground(false)
    assertEquals(false, startReply())
  }

  @Test
  fun pollAnswersAndFailuresBackOff() {
    stub("POST", "/stub/conversations", JSONObject().put("conversationId", conversation).put("accessToken", "token-1"))
    stub("POST", "/stub/conversations/$conversation/turns/$turn", JSONObject())
    startReply()
    // Starts in the foreground, then takes over polling so that each poll below is the only one.
    pollByHand()
    host.foreground(false)
    poll()
    host.settle()
    // With the turn answering an empty object, a poll counts no failure and the service keeps
    // running.
    assertEquals("waiting keeps the wait", 0, field("failures"))
    assertNotNull(service())
    // After the turn's route is deleted, the next poll stops the service without posting a reply.
    stub("DELETE", "/stub/conversations/$conversation/turns/$turn")
    poll()
    host.settle()
    assertNull("stopped ends it", service())
    assertEquals(emptyList<Notification>(), replies())

    host.foreground(true)
    startReply("endpoint" to "https://127.0.0.1:9/v1/conversations/$conversation/turns/$turn/reply-notice")
    pollByHand()
    host.foreground(false)
    poll()
    assertEquals(1, field("failures"))
    // Against an unreachable endpoint the first failure puts the next attempt at least 15 seconds
    // ahead; the clock is moved past that before each later poll.
    assertTrue(field("nextAttemptAt") as Long >= android.os.SystemClock.elapsedRealtime() + 15_000)
    host.advanceClock(16_000)
    poll()
    assertEquals(2, field("failures"))
    host.advanceClock(32_000)
    poll()
    assertEquals("failures stay at two", 2, field("failures"))
  }

  @Test
  fun aTurnIsPostedOnlyOnce() {
    stub("POST", "/stub/conversations", JSONObject().put("conversationId", conversation).put("accessToken", "token-1"))
    stub("POST", "/stub/conversations/$conversation/turns/$turn", JSONObject())
    stub("POST", "/stub/conversations/$conversation/turns/$turn/reply", JSONObject().put("roleName", "Lin").put("text", "Hi"))
    repeat(2) {
      host.foreground(true)
      // cancelAll before each round clears anything the first round posted, so an empty list at
      // the end shows the second round of the same turn posted nothing.
      manager.cancelAll()
      assertEquals(true, startReply())
      pollByHand()
      host.foreground(false)
      poll()
      host.settle()
    }
    assertEquals(emptyList<Notification>(), replies())
  }

  @Test
  fun foregroundAndCompletionEndTheWait() {
    startReply()
    host.foreground(false)
    // Returning to the foreground ends a wait.
    host.foreground(true)
    assertNull(service())
    startReply()
    // completeReplyNotice ends the wait only for the matching turn id.
    host.call("ExpoLocalNotice", "completeReplyNotice", "other-turn")
    assertNotNull(service())
    host.call("ExpoLocalNotice", "completeReplyNotice", turn)
    assertNull(service())
  }
}
