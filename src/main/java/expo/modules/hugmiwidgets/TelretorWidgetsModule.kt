/*
 * Exposes the native module "TelretorWidgets" with two JavaScript-callable functions that hand
 * widget work to TelretorWidgetProvider: one saves a JSON snapshot and the other hides previews.
 * Both do nothing when no React context is available.
 */
package expo.modules.hugmiwidgets

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class TelretorWidgetsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TelretorWidgets")

    Function("updateSnapshot") { json: String ->
      val reactContext = appContext.reactContext
      if (reactContext != null) {
        // JSONObject throws on a malformed string, so a bad snapshot fails the call instead of
        // being saved.
        TelretorWidgetProvider.save(reactContext, JSONObject(json))
      }
    }

    Function("hidePreviews") {
      appContext.reactContext?.let { TelretorWidgetProvider.hidePreviews(it) }
    }
  }
}
