/*
 * Tests the home-screen widgets, which render a JSON snapshot handed to
 * TelretorWidgets.updateSnapshot. Each test places widgets through the Host, pushes a snapshot,
 * and reads the rendered views back by id. The streak widget's day boundary is driven by a
 * JobScheduler job, which the Host fires after moving its fake clock. The pure helpers
 * WidgetDay.at, inboxRowCount and WidgetCopy.forLanguage are checked directly with worked values.
 */
package expo.modules.hugmiwidgets

import android.app.job.JobScheduler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telretor.host.Host
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val host = Host()
  private val jobs = host.app.getSystemService(JobScheduler::class.java)

  /**
   * Returns null for a view that is not VISIBLE, so assertNull checks that the element is hidden
   * rather than empty.
   */
  private fun text(view: View, id: Int) = view.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

  /**
   * Each inbox row becomes (name, preview). The name must be visible, while the preview is null
   * when it is hidden.
   */
  private fun rows(id: Int): List<Pair<String, String?>> {
    val rows = host.widgetView(id).findViewById<ViewGroup>(R.id.telretor_inbox_rows)
    return (0 until rows.childCount).map { text(rows.getChildAt(it), R.id.telretor_name)!! to text(rows.getChildAt(it), R.id.telretor_preview) }
  }

  /**
   * Formats the time as an ISO-8601 UTC instant with milliseconds, the form dayEndsAt uses in the
   * snapshot.
   */
  private fun instant(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

  private fun item(name: String, kind: String, text: String, unread: Int) = JSONObject().put("characterName", name)
    .put("previewKind", kind).put("previewText", text).put("unreadCount", unread).put("deepLink", "telretor://chat/$name")

  /**
   * Builds a fixed English snapshot: Lin is the primary conversation, and the streak stands at 3
   * days, not yet done today. The day ends one hour after the Host's clock.
   */
  private fun snapshot(preview: Boolean, vararg items: JSONObject) = JSONObject().put("language", "en")
    .put("privacy", JSONObject().put("showMessagePreview", preview)).put("inbox", JSONArray(items.toList()))
    .put("primaryConversation", JSONObject().put("characterName", "Lin").put("deepLink", "telretor://chat/lin"))
    .put("companion", JSONObject().put("currentStreakDays", 3).put("todayCompleted", false).put("dayEndsAt", instant(host.now() + 3_600_000)))

  private fun update(snapshot: JSONObject) = host.call("TelretorWidgets", "updateSnapshot", snapshot.toString())

  @Test
  fun widgetsRenderTheSnapshot() {
    val inbox = host.placeWidget(InboxWidgetProvider::class.java, R.layout.telretor_widget_inbox)
    val streak = host.placeWidget(StreakWidgetProvider::class.java, R.layout.telretor_widget_streak)
    val chat = host.placeWidget(ChatWidgetProvider::class.java, R.layout.telretor_widget_chat)
    // Before any snapshot arrives, the inbox shows its empty-state text.
    assertEquals("No new chats yet", text(host.widgetView(inbox), R.id.telretor_empty))
    update(snapshot(true, item("Lin", "text", "See you", 120), item("Yue", "image", "", 2), item("Mo", "voice", "", 0)))
    val view = host.widgetView(inbox)
    assertEquals("Chat inbox", text(view, R.id.telretor_inbox_title))
    // The unread total is the sum over all items: 120 + 2 + 0 = 122.
    assertEquals("122 unread", text(view, R.id.telretor_inbox_unread))
    assertNull(text(view, R.id.telretor_empty))
    assertEquals("View all chats  ›", text(view, R.id.telretor_inbox_footer))
    // Only two rows appear, as in an unsized widget. Yue's image item with no text shows the
    // placeholder [Photo].
    assertEquals(listOf("Lin" to "See you", "Yue" to "[Photo]"), rows(inbox))
    // Any unread count above 99, here 120, is shown as "99+".
    assertEquals("99+", text((view.findViewById<ViewGroup>(R.id.telretor_inbox_rows)).getChildAt(0), R.id.telretor_unread))
    assertEquals("3-day streak", text(host.widgetView(streak), R.id.telretor_days))
    assertEquals("Chat today to keep it lit", text(host.widgetView(streak), R.id.telretor_status))
    assertEquals("Lin", text(host.widgetView(chat), R.id.telretor_character_name))
    assertEquals("Chat with them", text(host.widgetView(chat), R.id.telretor_chat_prompt))
  }

  @Test
  fun previewsFollowTheSnapshotAndHidePreviews() {
    val inbox = host.placeWidget(InboxWidgetProvider::class.java, R.layout.telretor_widget_inbox)
    update(snapshot(false, item("Lin", "text", "See you", 1)))
    // With showMessagePreview false, the preview text is replaced by "New message".
    assertEquals(listOf("Lin" to "New message"), rows(inbox))
    update(snapshot(true, item("Lin", "text", "See you", 1)))
    assertEquals(listOf("Lin" to "See you"), rows(inbox))
    // hidePreviews changes the rendering and also rewrites the stored snapshot in the
    // "telretor_widgets" preferences, dropping previewText from it.
    host.call("TelretorWidgets", "hidePreviews")
    assertEquals(listOf("Lin" to "New message"), rows(inbox))
    val stored = JSONObject(host.app.getSharedPreferences("telretor_widgets", 0).getString("snapshot", "{}")!!)
    assertEquals(false, stored.getJSONArray("inbox").getJSONObject(0).has("previewText"))
  }

  @Test
  fun theDayEndRefreshesTheStreak() {
    host.placeWidget(InboxWidgetProvider::class.java, R.layout.telretor_widget_inbox)
    update(snapshot(true))
    // With only an inbox widget placed, no boundary job is scheduled.
    assertEquals("no streak or chat widget, no job", emptyList<Any>(), jobs.allPendingJobs)
    val streak = host.placeWidget(StreakWidgetProvider::class.java, R.layout.telretor_widget_streak)
    update(snapshot(true).apply { getJSONObject("companion").put("todayCompleted", true) })
    assertEquals("3-day streak", text(host.widgetView(streak), R.id.telretor_days))
    val job = jobs.allPendingJobs.single()
    // The job's delay ends exactly at the boundaryAt time it carries in its extras.
    assertEquals(job.extras.getLong("boundaryAt"), job.minLatencyMillis + host.now())
    host.advanceClock(3_600_000)
    assertEquals(1, host.runJobs())
    // An hour later the day has ended, but a completed streak still shows 3 for a grace day.
    assertEquals("completed days last one more day", "3-day streak", text(host.widgetView(streak), R.id.telretor_days))
    host.advanceClock(86_400_000)
    host.runJobs()
    // A further day on, the streak drops to 0 and no job is left pending.
    assertEquals("0-day streak", text(host.widgetView(streak), R.id.telretor_days))
    assertEquals(emptyList<Any>(), jobs.allPendingJobs)
  }

  @Test
  fun aResizedInboxShowsTheRowsThatFit() {
    val inbox = host.placeWidget(InboxWidgetProvider::class.java, R.layout.telretor_widget_inbox)
    update(snapshot(true, *(1..9).map { item("N$it", "gift", "", 1) }.toTypedArray()))
    // The row count follows the widget's height: two rows before any size is known, capped at
    // seven when tall, and none at 40 dp.
    assertEquals("no size yet: two rows", 2, rows(inbox).size)
    host.resizeWidget(inbox, 2_000, 2_000)
    assertEquals("capped at seven", 7, rows(inbox).size)
    assertEquals("[Gift]", rows(inbox).first().second)
    host.resizeWidget(inbox, 40, 40)
    assertEquals(0, rows(inbox).size)
  }

  @Test
  fun theDayKeepsACompletedStreakForOneGraceDay() {
    // The arguments are the clock, the day's end, the streak and whether today is done. At 999,
    // before the end of 1,000, the day stays done. Exactly at 1,000 a completed streak survives
    // one more day: 1,000 + 86,400,000 = 86,401,000. At that point, or at the end of a day left
    // undone, it drops to 0 with no boundary. With no end given, the streak is kept as it is.
    assertEquals(WidgetDay(5, true, 1_000), WidgetDay.at(999, 1_000, 5, true))
    assertEquals(WidgetDay(5, false, 86_401_000), WidgetDay.at(1_000, 1_000, 5, true))
    assertEquals(WidgetDay(0, false, null), WidgetDay.at(86_401_000, 1_000, 5, true))
    assertEquals(WidgetDay(0, false, null), WidgetDay.at(1_000, 1_000, 5, false))
    assertEquals(WidgetDay(2, false, null), WidgetDay.at(5, null, 2, false))
  }

  @Test
  fun rowCountFloorsAndClamps() {
    // (100 - 10) / 25 = 3.6 floors to 3, and 5 - 10 gives 0. A row height of 0, or 1,000 / 10 =
    // 100, falls to the cap of 7.
    assertEquals(3, inboxRowCount(100, 10, 25))
    assertEquals(0, inboxRowCount(5, 10, 25))
    assertEquals(7, inboxRowCount(1_000, 0, 10))
    assertEquals(7, inboxRowCount(10, 0, 0))
  }

  @Test
  fun theCopyFollowsTheLanguageTag() {
    assertEquals("聊天收件匣", WidgetCopy.forLanguage("zh-Hant-TW").inboxTitle)
    assertEquals("チャット受信箱", WidgetCopy.forLanguage("ja-JP").inboxTitle)
    assertEquals("채팅 받은편지함", WidgetCopy.forLanguage("ko").inboxTitle)
    assertEquals("Chat inbox", WidgetCopy.forLanguage("en-GB").inboxTitle)
    // Upper-case "EN" gets the simplified Chinese copy, as zh-Hans-HK does. zh-Hant-TW gets the
    // traditional copy.
    assertEquals("聊天收件箱", WidgetCopy.forLanguage("EN").inboxTitle)
    assertEquals("聊天收件箱", WidgetCopy.forLanguage("zh-Hans-HK").inboxTitle)
  }
}
