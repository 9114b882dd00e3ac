package expo.modules.hugmiwidgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reached by an alarm left by the older, receiver-based scheduling. Refreshing the widgets also
 * moves the next refresh onto WidgetClockJobService.
 */
class WidgetClockReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) = TelretorWidgetProvider.updateAll(context)
}
