// Stand-in for Expo's Module and its ModuleDefinition DSL.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.records.convertArgument

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent?.invoke(name, body)
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  // The JS side here receives every event a module sends.
  fun Events(vararg names: String) {}

  // Expo runs async functions on its own module queue, but this stub runs the body at once on the
  // calling thread, so the promise can settle before callFunction returns.
  inline fun AsyncFunction(name: String, crossinline body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(convertArgument(args[0], P0::class.java) as P0, promise) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args, promise ->
      body(convertArgument(args[0], P0::class.java) as P0, convertArgument(args[1], P1::class.java) as P1, promise)
    }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultListeners += body
  }
}
