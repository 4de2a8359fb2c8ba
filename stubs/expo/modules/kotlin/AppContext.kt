// Stand-in for Expo's AppContext and Promise. The JS side is played through callFunction and onEvent.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(activity: Activity, modules: List<Module>) {
  val reactContext: Context? = activity.applicationContext
  var currentActivity: Activity? = activity

  /** The registered modules' definitions, by name. */
  val modules = modules.associate { module ->
    module.appContext = this
    module.definition().let { it.name to it }
  }

  /** The JS side's listener for the events modules send. */
  var onEvent: ((name: String, body: Map<String, Any?>?) -> Unit)? = null

  /** The JS side calling a module's function with its arguments. */
  fun callFunction(module: String, function: String, args: List<Any?>, promise: Promise) =
    modules.getValue(module).functions.getValue(function)(args, promise)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { definition -> definition.activityResultListeners.forEach { it(activity, payload) } }
  }
}
