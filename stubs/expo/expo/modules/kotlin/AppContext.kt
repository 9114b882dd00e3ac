// Stand-in for the Expo modules API (expo.modules.kotlin), which no registry serves as a usable
// package: only the members that this project's modules call. The host stand-in fills it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What a module sees of its host: the app's context, the foreground activity and the event sink. */
class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  val onEvent: (moduleName: String, eventName: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> },
)
