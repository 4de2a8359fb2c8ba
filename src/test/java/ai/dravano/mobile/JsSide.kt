/*
 * Test helpers that play the JavaScript half of the app. launch starts MainActivity under
 * Robolectric. JsSide reaches the Expo AppContext through the activity's delegate wrapper, records
 * every event sent to it, and invokes module functions by name, returning a Settled promise the
 * test inspects.
 */
package ai.dravano.mobile

import android.content.Intent
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.Promise
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts MainActivity as the launcher does, or with [intent]. */
fun launch(intent: Intent? = null): MainActivity {
  val context = RuntimeEnvironment.getApplication()
  val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
  return Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
}

/** The JS side of the app: calls the modules' functions by name and keeps the events they send. */
class JsSide(activity: MainActivity) {
  val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init {
    // Assigning the listener replaces any earlier one, so only the newest JsSide on an AppContext
    // records events.
    appContext.onEvent = { name, body -> events += name to body }
  }

  fun call(module: String, function: String, vararg args: Any?) = Settled().also {
    appContext.callFunction(module, function, args.toList(), it)
  }

  fun bodies(name: String) = events.filter { it.first == name }.map { it.second }

  class Settled : Promise {
    var done = false
    var value: Any? = null
    var error: String? = null

    override fun resolve(value: Any?) {
      done = true
      this.value = value
    }

    /**
     * Only the code is kept, so tests compare error codes such as NO_ACTIVITY, not messages.
     */
    override fun reject(code: String, message: String?, cause: Throwable?) {
      done = true
      error = code
    }
  }
}
