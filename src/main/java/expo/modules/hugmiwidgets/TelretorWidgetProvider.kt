/*
 * Renders three kinds of home-screen widgets (inbox, streak, chat) from one JSON snapshot that the
 * app stores in shared preferences. Writes go through save, which persists the snapshot and posts
 * a full refresh to the main thread; hidePreviews edits the stored snapshot and then saves it.
 * Every refresh rereads the snapshot, works out the streak day, and builds a RemoteViews tree for
 * each placed widget. A full refresh also schedules the clock job for the next day change.
 * Refreshes also run on the first configuration watcher's signal, which is registered once per
 * process.
 */
package expo.modules.hugmiwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The kind tells onAppWidgetOptionsChanged which widget kind to redraw when one widget is resized.
 */
open class TelretorWidgetProvider(private val kind: String) : AppWidgetProvider() {
  /**
   * The given ids are ignored, and every kind is redrawn, so the clock job schedule is recomputed
   * as well.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = updateAll(context)

  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    options: Bundle
  ) = refresh(context, kind, intArrayOf(appWidgetId))

  /**
   * Once the last widget of this kind is removed, a full refresh reschedules the clock job from
   * the widgets that remain, or passes null when no streak or chat widget is left.
   */
  override fun onDisabled(context: Context) = updateAll(context)

  companion object {
    // The main-thread handler lets save be called from any thread while rendering still runs on
    // the main looper.
    private val main = Handler(Looper.getMainLooper())
    // This flag guards against registering more than one configuration callback; it is only set
    // inside the synchronized refresh.
    private var watchingConfiguration = false
    private val providers = mapOf(
      "inbox" to InboxWidgetProvider::class.java,
      "streak" to StreakWidgetProvider::class.java,
      "chat" to ChatWidgetProvider::class.java
    )

    // The write uses apply, so the disk write is asynchronous, but the posted refresh reads the
    // same preferences instance and sees the new value.
    @Synchronized
    fun save(context: Context, snapshot: JSONObject) {
      context.getSharedPreferences("telretor_widgets", Context.MODE_PRIVATE)
        .edit()
        .putString("snapshot", snapshot.toString())
        .apply()
      // The application context is captured so that the posted work does not hold on to a
      // short-lived caller context.
      val appContext = context.applicationContext
      main.post { updateAll(appContext) }
    }

    // hidePreviews turns previews off and also removes every previewText from the inbox items, so
    // the hidden text is no longer stored either.
    @Synchronized
    fun hidePreviews(context: Context) {
      val snapshot = storedSnapshot(context)
      // The existing privacy object is kept and only its showMessagePreview key is overwritten; if
      // the object is missing, a new one is created.
      snapshot.put("privacy", (snapshot.optJSONObject("privacy") ?: JSONObject()).put("showMessagePreview", false))
      val inbox = snapshot.optJSONArray("inbox")
      repeat(inbox?.length() ?: 0) { index -> inbox?.optJSONObject(index)?.remove("previewText") }
      save(context, snapshot)
    }

    fun updateAll(context: Context) = refresh(context, null, null)

    // The known configuration is a copy that updateFrom moves forward on each callback, so the
    // returned flags show only what changed since the last callback.
    private fun watchConfiguration(context: Context) {
      if (watchingConfiguration) return
      val appContext = context.applicationContext
      val known = Configuration(appContext.resources.configuration)
      appContext.registerComponentCallbacks(object : ComponentCallbacks {
        override fun onConfigurationChanged(next: Configuration) {
          val flags = known.updateFrom(next)
          // Re-render when locale, orientation, density or font scale changed
          if (flags and
              (ActivityInfo.CONFIG_FONT_SCALE or ActivityInfo.CONFIG_DENSITY or ActivityInfo.CONFIG_ORIENTATION or ActivityInfo.CONFIG_LOCALE) != 0
          )
            updateAll(appContext)
        }

        override fun onLowMemory() {}
      })
      watchingConfiguration = true
    }

    // Synchronized with save and hidePreviews, so one snapshot read and render cannot interleave
    // with another.
    @Synchronized
    private fun refresh(context: Context, requestedKind: String?, requestedIds: IntArray?) {
      watchConfiguration(context)
      val manager = AppWidgetManager.getInstance(context)
      val snapshot = storedSnapshot(context)
      val companion = snapshot.optJSONObject("companion")
      // Parses UTC timestamps that have milliseconds and a literal Z. If dayEndsAt is missing or
      // malformed, runCatching turns it into null rather than throwing.
      val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
      }
      val streakDay =
        WidgetDay.at(
          System.currentTimeMillis(),
          companion?.optString("dayEndsAt")?.let { runCatching { formatter.parse(it)?.time }.getOrNull() },
          companion?.optInt("currentStreakDays") ?: 0,
          companion?.optBoolean("todayCompleted") ?: false
        )
      var hasDateSensitiveWidget = false
      // hasDateSensitiveWidget is worked out from all providers before the requestedKind filter,
      // so a partial refresh still sees every placed streak or chat widget.
      for ((widgetKind, provider) in providers) {
        val ids = manager.getAppWidgetIds(ComponentName(context, provider))
        if (widgetKind != "inbox" && ids.isNotEmpty()) hasDateSensitiveWidget = true
        if (requestedKind != null && widgetKind != requestedKind) continue
        // With requestedIds, only those ids of the requested kind are redrawn; otherwise every id
        // placed for the provider is redrawn.
        for (id in requestedIds ?: ids) manager.updateAppWidget(id, render(context, widgetKind, id, snapshot, streakDay))
      }
      // Only full refreshes touch the clock job, so resizing one widget never reschedules it or
      // cancels it.
      if (requestedKind == null) {
        WidgetClockJobService.schedule(context, if (hasDateSensitiveWidget) streakDay.nextChange else null)
      }
    }

    // A missing or corrupt snapshot yields an empty object, so rendering falls back to empty and
    // default states.
    private fun storedSnapshot(context: Context): JSONObject =
      runCatching {
        JSONObject(context.getSharedPreferences("telretor_widgets", Context.MODE_PRIVATE).getString("snapshot", "{}") ?: "{}")
      }.getOrDefault(JSONObject())

    // Returns how many inbox rows fit the widget height. In landscape the minimum height is used,
    // and in portrait the maximum height.
    private fun capacity(context: Context, id: Int): Int {
      val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(id)
      val height =
        options.getInt(
          if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
          else
            AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
        )
      // If the host reports no height, capacity falls back to two rows.
      if (height <= 0) return 2
      val inflater = LayoutInflater.from(context)
      // The layouts are inflated and measured here only to get the header and row heights; the
      // empty view is hidden so that its height is not counted.
      val root = inflater.inflate(R.layout.telretor_widget_inbox, null) as LinearLayout
      root.findViewById<View>(R.id.telretor_empty).visibility = View.GONE
      val row = inflater.inflate(R.layout.telretor_widget_inbox_row, root, false)
      val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      root.measure(spec, spec)
      row.measure(spec, spec)
      // The option is in dp and is converted to pixels; for example, 200 dp at density 2.0 gives
      // 400 px before the padding is taken off.
      val actualHeight = (height * context.resources.displayMetrics.density).roundToInt()
      val padding =
        AppWidgetHostView.getDefaultPaddingForWidget(
          context,
          ComponentName(context, InboxWidgetProvider::class.java),
          null
        )
      return inboxRowCount(actualHeight - padding.top - padding.bottom, root.measuredHeight, row.measuredHeight)
    }

    // Each target gets its own request code, so the PendingIntents stay separate: widget 7 uses 70
    // for its root and 71, 72 and so on for its rows.
    private fun click(context: Context, requestCode: Int, url: String): PendingIntent {
      val intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
      return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // The stock icon is set first, so any URI that is rejected or fails to decode still shows a
    // placeholder.
    private fun avatar(context: Context, views: RemoteViews, id: Int, uri: String) {
      views.setImageViewResource(id, android.R.drawable.ic_menu_myplaces)
      if (!uri.startsWith("file://")) return
      val path = Uri.parse(uri).path ?: return
      // Only files under the app cache directory are decoded; any other path keeps the
      // placeholder.
      if (!path.startsWith("${context.cacheDir.absolutePath}/")) return
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(path, bounds)
      val options =
        BitmapFactory.Options().apply {
          // The power-of-two sample brings the image close to 128 px. For example, 1024x768 gives
          // 1024/128 = 8, so the image decodes at 128x96, and images smaller than 128 px use 1.
          inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 128)
        }
      BitmapFactory.decodeFile(path, options)?.let {
        // The bitmap is scaled to a fixed 96x96, which bounds the size of the RemoteViews bitmap
        // payload.
        views.setImageViewBitmap(id, Bitmap.createScaledBitmap(it, 96, 96, true))
      }
    }

    private fun render(
      context: Context,
      kind: String,
      id: Int,
      snapshot: JSONObject,
      streakDay: WidgetDay
    ): RemoteViews {
      // A blank language falls back to the device locale tag, for both the WidgetCopy text and the
      // localized string resources.
      val language = snapshot.optString("language").ifBlank { Locale.getDefault().toLanguageTag() }
      val copy = WidgetCopy.forLanguage(language)
      val primary = snapshot.optJSONObject("primaryConversation")
      val companion = snapshot.optJSONObject("companion")
      val layout =
        when (kind) {
          "inbox" -> R.layout.telretor_widget_inbox
          "streak" -> R.layout.telretor_widget_streak
          else -> R.layout.telretor_widget_chat
        }
      val views = RemoteViews(context.packageName, layout)
      val deepLink =
        if (kind == "inbox") "telretor://conversations"
        else primary?.optString("deepLink")?.takeIf { it.isNotEmpty() } ?: "telretor://conversations"
      views.setOnClickPendingIntent(R.id.telretor_widget_root, click(context, id * 10, deepLink))
      if (kind == "inbox") {
        views.setTextViewText(R.id.telretor_inbox_title, copy.inboxTitle)
        val inbox = snapshot.optJSONArray("inbox")
        views.setViewVisibility(R.id.telretor_empty, if (inbox == null || inbox.length() == 0) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.telretor_empty, copy.empty)
        var unread = 0
        // Negative unread counts are clamped to zero so they cannot lower the total in the header.
        for (index in 0 until (inbox?.length() ?: 0)) unread += inbox?.optJSONObject(index)?.optInt("unreadCount")?.coerceAtLeast(0) ?: 0
        views.setTextViewText(R.id.telretor_inbox_unread, if (unread > 0) copy.unread(unread) else "")
        views.setTextViewText(R.id.telretor_inbox_footer, if (inbox == null || inbox.length() == 0) copy.openStart else copy.viewAll)
        // The old rows are cleared first, because addView appends to whatever the host view
        // already holds.
        views.removeAllViews(R.id.telretor_inbox_rows)
        val localized =
          Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language))
          }
        // Row labels come from string resources resolved in the snapshot language, which can
        // differ from the device locale.
        val localizedContext = context.createConfigurationContext(localized)
        val showPreview = snapshot.optJSONObject("privacy")?.optBoolean("showMessagePreview") == true
        // The rows are capped by both the item count and the measured capacity.
        val count = minOf(inbox?.length() ?: 0, capacity(context, id))
        for (index in 0 until count) {
          val item = inbox?.optJSONObject(index) ?: continue
          val row = RemoteViews(context.packageName, R.layout.telretor_widget_inbox_row)
          val label =
            when (item.optString("previewKind")) {
              "text" -> R.string.telretor_widget_text
              "image" -> R.string.telretor_widget_image
              "voice" -> R.string.telretor_widget_voice
              "gift" -> R.string.telretor_widget_gift
              "sticker" -> R.string.telretor_widget_sticker
              "call_record" -> R.string.telretor_widget_call
              "tap" -> R.string.telretor_widget_tap
              else -> R.string.telretor_widget_other
            }
          val preview =
            item.optString("previewText").takeIf { showPreview && label == R.string.telretor_widget_text && it.isNotBlank() }
          row.setTextViewText(R.id.telretor_name, item.optString("characterName"))
          row.setTextViewText(R.id.telretor_preview, preview ?: localizedContext.getString(label))
          val rowUnread = item.optInt("unreadCount")
          row.setViewVisibility(R.id.telretor_unread, if (rowUnread > 0) View.VISIBLE else View.GONE)
          // Counts above 99 show as "99+"; for example, 120 shows as "99+" and 5 shows as "5".
          row.setTextViewText(R.id.telretor_unread, if (rowUnread > 99) "99+" else rowUnread.toString())
          avatar(context, row, R.id.telretor_avatar, item.optString("avatarUri"))
          val conversationLink = item.optString("deepLink", "telretor://conversations")
          row.setOnClickPendingIntent(R.id.telretor_row, click(context, id * 10 + index + 1, conversationLink))
          views.addView(R.id.telretor_inbox_rows, row)
        }
        return views
      }
      // The streak and chat branches both show the day count, but only when companion data exists.
      views.setViewVisibility(R.id.telretor_days, if (companion != null) View.VISIBLE else View.GONE)
      views.setTextViewText(R.id.telretor_character_name, primary?.optString("characterName") ?: copy.chooseCharacter)
      views.setTextViewText(R.id.telretor_days, copy.streak(streakDay.days))
      if (kind == "streak") {
        views.setViewVisibility(R.id.telretor_character_name, if (primary != null) View.VISIBLE else View.GONE)
        views.setTextViewText(
          R.id.telretor_status,
          when {
            // The status checks run in order, so a missing primary conversation wins over a
            // completed day.
            primary == null -> copy.chooseCharacter
            streakDay.completed -> copy.completed
            else -> copy.prompt
          }
        )
      } else {
        views.setViewVisibility(R.id.telretor_avatar, if (primary != null) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.telretor_chat_prompt, if (primary != null) View.VISIBLE else View.GONE)
        // With no primary conversation, the empty URI leaves the placeholder icon in place, and
        // the avatar view is hidden anyway.
        avatar(context, views, R.id.telretor_avatar, primary?.optString("avatarUri") ?: "")
        views.setTextViewText(R.id.telretor_chat_prompt, copy.chatPrompt)
        views.setTextViewText(R.id.telretor_chat_action, copy.chatAction)
      }
      return views
    }
  }
}
