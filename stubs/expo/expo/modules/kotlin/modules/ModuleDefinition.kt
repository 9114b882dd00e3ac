// Stand-in for the Expo modules API (expo.modules.kotlin): the definition DSL. Each function keeps
// its declared parameter types, so the host can turn JS values into them.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(
  val name: String,
  val parameterTypes: List<KType>,
  val async: Boolean,
  val body: (List<Any?>) -> Any?,
) {
  var queue = Queues.DEFAULT
    private set

  /**
   * In this stub, runOnQueue only records the queue, and the Host's call never reads it, so bodies
   * run on the calling thread. Expo runs the function on the queue given, for example the main
   * thread for Queues.MAIN.
   */
  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val lifecycle: Map<String, () -> Unit>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(private val module: Module) {
  private var name = module.javaClass.simpleName
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, FunctionDefinition>()
  private val lifecycle = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { lifecycle[ON_CREATE] = body }

  fun OnDestroy(body: () -> Unit) { lifecycle[ON_DESTROY] = body }

  fun onDestroy(body: () -> Unit) = OnDestroy(body)

  fun onActivityEntersBackground(body: () -> Unit) { lifecycle[ON_BACKGROUND] = body }

  fun onActivityEntersForeground(body: () -> Unit) { lifecycle[ON_FOREGROUND] = body }

  fun add(definition: FunctionDefinition) = definition.also { functions[it.name] = it }

  // Without parameters the function is not generic, so a lambda with no declared parameter picks it.
  fun Function(name: String, body: () -> Any?) = add(FunctionDefinition(name, emptyList(), false) { body() })

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(FunctionDefinition(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) })

  fun AsyncFunction(name: String, body: () -> Any?) = add(FunctionDefinition(name, emptyList(), true) { body() })

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(FunctionDefinition(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(FunctionDefinition(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(
    FunctionDefinition(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    },
  )

  fun build(): ModuleDefinitionData {
    module.definitionName = name
    return ModuleDefinitionData(name, events.toList(), functions.toMap(), lifecycle.toMap())
  }

  companion object {
    const val ON_CREATE = "create"
    const val ON_DESTROY = "destroy"
    const val ON_BACKGROUND = "background"
    const val ON_FOREGROUND = "foreground"
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
