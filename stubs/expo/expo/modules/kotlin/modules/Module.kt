// Stand-in for the Expo modules API (expo.modules.kotlin): the base class of an Expo module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) =
    appContext.onEvent(definitionName, name, body)

  internal var definitionName = javaClass.simpleName
}
