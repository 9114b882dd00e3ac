/*
 * Robolectric tests of the TelretorBubble module, driven through a Host that calls module methods,
 * grants permissions, moves the clock and fires due alarms. A schedule stores one run and sets one
 * exact alarm per message. Each alarm posts the next message under a tag of the run, in home or
 * center mode, until the last message clears the stored run. Further tests cover the channel
 * setup, the input checks, the settings intents, the layout arithmetic and the stored payload.
 */
package com.telretor.bubble

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.telretor.host.Host
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
  /**
   * The exact-alarm grant is on by default, so schedule reaches its later checks.
   */
  private val host = Host().apply { grant("exactAlarm", true) }
  private val manager = host.app.getSystemService(NotificationManager::class.java)
  private val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))

  /**
   * Three messages to "Lin" in home mode. Each extra pair overwrites or adds one key of the
   * payload.
   */
  private fun schedule(vararg extra: Pair<String, Any>) = host.call("TelretorBubble", "schedule",
    JSONObject().put("name", "Lin").put("messages", listOf("one", "two", "three")).put("mode", "home").apply { extra.forEach { put(it.first, it.second) } })

  private fun messages(notification: Notification) =
    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.map { it.text.toString() }

  /**
   * Filters by tag prefix, so the "other" notifications that tests post to fill the shade are left
   * out.
   */
  private fun demos() = manager.activeNotifications.filter { it.tag?.startsWith(TelretorBubbleService.TAG_PREFIX) == true }

  @Test
  fun preparesTheChannelWithTheModesImportance() {
    host.call("TelretorBubble", "prepareAndroidChannel", "home", "Demo")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(BubbleMode.HOME.channelId).importance)
    host.call("TelretorBubble", "prepareAndroidChannel", "center", "Demo")
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(BubbleMode.CENTER.channelId).importance)
  }

  @Test
  fun eachAlarmPostsTheNextMessage() {
    val avatar = File(host.app.cacheDir, "lin.png")
    avatar.outputStream().use { Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Returns the message count and leaves one alarm per message.
    assertEquals(3, schedule("intervalSeconds" to 1, "avatarPath" to avatar.path).value)
    assertEquals(3, alarms.scheduledAlarms.size)
    // At 700 ms only the first alarm is due. The next 2000 ms bring the other two, one second
    // apart.
    host.advanceClock(700)
    assertEquals(1, host.fireAlarms())
    assertEquals(listOf("one"), messages(demos().single().notification))
    // The avatar given (2:1 and red, where the brand's is square) is the large icon.
    val icon = demos().single().notification.getLargeIcon().bitmap
    // The width stays twice the height and a pixel stays red, so the given image is used as it is.
    assertEquals(listOf(icon.height * 2, Color.RED), listOf(icon.width, icon.getPixel(1, 1)))
    host.advanceClock(2_000)
    assertEquals(2, host.fireAlarms())
    assertEquals(3, demos().size)
    assertNull("the last message clears the run", BubbleAlarmStore(host.app).load())
  }

  @Test
  fun centerModeGroupsCardsUnderSummaries() {
    // Forty unrelated notifications take up most of the room the layout may use.
    shadowOf(manager).apply { repeat(40) { manager.notify("other", it, Notification.Builder(host.app, "x").setSmallIcon(1).build()) } }
    val messages = (1..12).map { "message $it" }
    assertEquals(12, schedule("mode" to "center", "messages" to messages).value)
    host.advanceClock(20_000)
    host.fireAlarms()
    val posted = demos().associate { it.id to it.notification }
    // Room for 9: 6 cards of 2 messages, in one group, under a summary with id 7.
    assertEquals((1..7).toSet(), posted.keys)
    assertEquals(true, posted.getValue(7).flags and Notification.FLAG_GROUP_SUMMARY != 0)
    assertEquals(listOf("message 11", "message 12"), messages(posted.getValue(6)))
  }

  @Test
  fun homeModeKeepsARollingWindow() {
    // A run of five messages posted one by one through a publisher with a fixed layout. Only the
    // three newest ids stay posted.
    val run = BubbleRun("telretor-debug-bubble:t", "Lin", (1..5).map { "m$it" }, null, BubbleMode.HOME, 1_000, 0)
    val publisher = BubblePublisher(host.app, run, BubbleLayout(3, 1, 5, 1), null)
    repeat(5) { publisher.post(manager, it) }
    assertEquals(setOf(3, 4, 5), demos().map { it.id }.toSet())
  }

  @Test
  fun aNewScheduleReplacesTheOlderRun() {
    schedule()
    host.advanceClock(700)
    host.fireAlarms()
    val older = demos().single().tag
    // A new schedule removes the older run's notifications at once and keeps only the alarm for
    // its single message.
    schedule("messages" to listOf("again"))
    assertEquals(emptyList<String>(), demos().map { it.tag })
    assertEquals(1, alarms.scheduledAlarms.size)
    host.advanceClock(700)
    host.fireAlarms()
    assertEquals(listOf("again"), demos().map { messages(it.notification).single() })
    // The new run carries a tag of its own.
    assertEquals(false, demos().single().tag == older)
  }

  @Test
  fun alarmsOfAnOlderRunAreIgnored() {
    schedule()
    // Neither an unknown tag, nor the store's previousTag at index 3, posts anything.
    val stale = Intent(TelretorBubbleService.ACTION_ALARM).putExtra(TelretorBubbleService.EXTRA_TAG, "telretor-debug-bubble:old")
      .putExtra(TelretorBubbleService.EXTRA_INDEX, 0)
    TelretorBubbleAlarmReceiver().onReceive(host.app, stale)
    TelretorBubbleAlarmReceiver().onReceive(host.app, Intent(stale).putExtra(TelretorBubbleService.EXTRA_TAG, BubbleAlarmStore(host.app).previousTag()).putExtra(TelretorBubbleService.EXTRA_INDEX, 3))
    assertEquals(emptyList<Any>(), demos())
  }

  @Test
  fun theIntervalIsClamped() {
    // Each pair is a requested interval and the resulting alarm spacing. 0.5 s rises to 800 ms,
    // 12.7 s falls to 10 000 ms and 2.0 s stays at 2000 ms. Each schedule replaces the previous
    // alarms, so the first two triggers belong to the latest run.
    for ((seconds, spacing) in listOf(0.5 to 800L, 12.7 to 10_000L, 2.0 to 2_000L)) {
      schedule("intervalSeconds" to seconds)
      val triggers = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
      assertEquals(spacing, triggers[1] - triggers[0])
    }
  }

  @Test
  fun scheduleRejectsWhatItCannotShow() {
    // A blank name, then messages with nothing showable, are refused before any permission check.
    assertEquals("INVALID_NAME", schedule("name" to " ").code)
    assertEquals("INVALID_MESSAGES", schedule("messages" to listOf(" ", 3)).code)
    // Each failing condition is undone before the next is tested, so each assertion sees a single
    // cause.
    host.grant("exactAlarm", false)
    assertEquals("EXACT_ALARM_PERMISSION_REQUIRED", schedule().code)
    host.grant("exactAlarm", true)
    host.grant("notifications", false)
    assertEquals("NOTIFICATION_PERMISSION_DENIED", schedule().code)
    host.grant("notifications", true)
    // A channel at IMPORTANCE_NONE counts as disabled. Deleting it lets the next check run.
    manager.createNotificationChannel(NotificationChannel(BubbleMode.HOME.channelId, "Demo", NotificationManager.IMPORTANCE_NONE))
    assertEquals("NOTIFICATION_CHANNEL_DISABLED", schedule().code)
    manager.deleteNotificationChannel(BubbleMode.HOME.channelId)
    // With 49 other notifications posted, schedule is refused for lack of room.
    repeat(49) { manager.notify("other", it, Notification.Builder(host.app, "x").setSmallIcon(1).build()) }
    assertEquals("NOTIFICATION_LIMIT_REACHED", schedule().code)
  }

  @Test
  fun opensTheSettingsAndTheHomeScreen() {
    host.call("TelretorBubble", "openAndroidNotificationSettings", null)
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
    host.call("TelretorBubble", "openAndroidNotificationSettings", "center")
    val channel = shadowOf(host.activity).nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
    assertEquals(BubbleMode.CENTER.channelId, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    host.call("TelretorBubble", "openExactAlarmSettings")
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(host.activity).nextStartedActivity.action)
    host.call("TelretorBubble", "exitToHome")
    assertEquals(setOf(Intent.CATEGORY_HOME), shadowOf(host.activity).nextStartedActivity.categories)
  }

  @Test
  fun layoutFitsCardsAndSummariesInTheRoomLeft() {
    // Home mode with 30 messages and 0 as the third argument gives (49, 1, 30, 1). Center mode
    // with 30 and 29 gives (20, 2, 15, 8). Center mode with 30 and 49 gives null.
    assertEquals(BubbleLayout(49, 1, 30, 1), BubbleLayout.create(BubbleMode.HOME, 30, 0))
    assertEquals(BubbleLayout(20, 2, 15, 8), BubbleLayout.create(BubbleMode.CENTER, 30, 29))
    assertNull(BubbleLayout.create(BubbleMode.CENTER, 30, 49))
    assertNull("over five messages a card", BubbleLayout.create(BubbleMode.CENTER, 60, 39))
    val layout = BubbleLayout(20, 2, 15, 8)
    // Under (20, 2, 15, 8), indices 0 and 1 map to card 1 and index 2 to card 2. groupIndex of 1
    // and 9 gives 0 and 1. The first summary id is 16. startsGroup is true for 0 and 16 and false
    // for 15.
    assertEquals(listOf(1, 1, 2), (0..2).map(layout::cardId))
    assertEquals(listOf(0, 1), listOf(1, 9).map(layout::groupIndex))
    assertEquals(16, layout.summaryId(0))
    assertEquals(listOf(true, false, true), listOf(0, 15, 16).map(layout::startsGroup))
  }

  @Test
  fun theStoreDropsBadPayloads() {
    val prefs = host.app.getSharedPreferences("telretor_bubble_alarm_v1", 0)
    val good = JSONObject().put("tag", "t").put("name", "Lin").put("messages", JSONArray(listOf("a", ""))).put("mode", "HOME")
    // Each payload must load as null: unparsable JSON, an unknown mode, messages that are all
    // blank, and a missing name.
    for (bad in listOf("{", good.toString().replace("HOME", "SIDE"), JSONObject(good.toString()).put("messages", JSONArray(listOf(""))).toString(), JSONObject(good.toString()).apply { remove("name") }.toString())) {
      prefs.edit().putString("payload", bad).commit()
      assertNull(bad, BubbleAlarmStore(host.app).load())
    }
    prefs.edit().putString("payload", good.toString()).commit()
    val stored = BubbleAlarmStore(host.app).load()!!
    // The blank message is dropped on load, and one message yields the layout (1, 1, 1, 1).
    assertEquals(listOf("a"), stored.run.messages)
    assertEquals(BubbleLayout(1, 1, 1, 1), stored.layout)
  }
}
