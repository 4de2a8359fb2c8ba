/*
 * Exposes reminder scheduling to JavaScript under the name CallExperience. scheduleReminder copies
 * its options into an AlarmSpec for AlarmStore and routes IncomingCallReceiver's onCall hook to an
 * onIncomingCall event. cancelReminder removes the stored entry and then dismisses its
 * notification, and getScheduledReminders resolves with the stored ids. Each of these three
 * rejects with NO_CONTEXT when no React context exists. A reminder link parked in the companion by
 * setPendingUrl goes to the first getPendingUrl call.
 */
package expo.modules.callexperience

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CallExperienceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CallExperience")

    Events("onIncomingCall")

    AsyncFunction("scheduleReminder") { options: AlarmOptions, promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("NO_CONTEXT", "No React context available", null)
        return@AsyncFunction
      }

      // Reassigned on every schedule call, so the module instance that scheduled last is the one
      // that emits the event.
      IncomingCallReceiver.onCall = { id ->
        sendEvent("onIncomingCall", mapOf("id" to id))
      }

      AlarmStore.schedule(context, AlarmSpec(
        id = options.id,
        title = options.title,
        lines = options.lines,
        callFromRing = options.callFromRing,
        intervalMs = options.intervalMs.toLong(),
        maxRings = options.maxRings,
        fireAt = options.fireAt.toLong(),
      ))
      promise.resolve(null)
    }

    AsyncFunction("cancelReminder") { id: String, promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("NO_CONTEXT", "No React context available", null)
        return@AsyncFunction
      }
      AlarmStore.remove(context, id)
      IncomingCallReceiver.dismiss(context, id)
      promise.resolve(null)
    }

    AsyncFunction("getScheduledReminders") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("NO_CONTEXT", "No React context available", null)
        return@AsyncFunction
      }
      promise.resolve(AlarmStore.all(context).map { it.id })
    }

    AsyncFunction("getPendingUrl") { promise: Promise ->
      // Handed out once: a second call resolves null until another reminder link arrives.
      val url = pendingUrl
      pendingUrl = null
      promise.resolve(url)
    }
  }

  companion object {
    private var pendingUrl: String? = null

    /** Called by CallExperiencePackage when a reminder link reaches the running activity. */
    fun setPendingUrl(url: String?) {
      pendingUrl = url
    }
  }
}
