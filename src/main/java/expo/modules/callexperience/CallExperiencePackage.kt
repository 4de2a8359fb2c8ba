package expo.modules.callexperience

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Glue into the RN activity lifecycle: reminder intents (host `incoming-call`) show the
 * activity over the lock screen and hand their URL to [CallExperienceModule].
 */
class CallExperiencePackage : Package {
    override fun createReactActivityLifecycleListeners(
        activityContext: Context,
    ): List<ReactActivityLifecycleListener> =
        listOf(
            object : ReactActivityLifecycleListener {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    // A launch that is not a reminder passes false here, which clears any
                    // lock-screen flags.
                    apply(activity, activity.intent)
                }

                override fun onNewIntent(intent: Intent?): Boolean {
                    // Window flags are set from both hooks so a reminder reaching a running activity is covered too.
                    (activityContext as? Activity)?.let { apply(it, intent) }
                    // Only reminder intents overwrite the pending URL, and other intents leave it
                    // as it is.
                    if (isReminder(intent)) CallExperienceModule.setPendingUrl(intent?.dataString)
                    // Returning false reports the intent as not consumed.
                    return false
                }

                private fun apply(activity: Activity, intent: Intent?) {
                    // Passing false clears flags a previous reminder left set.
                    activity.showOverLock(isReminder(intent))
                }

                private fun isReminder(intent: Intent?) = intent?.data?.host == "incoming-call"
            },
        )
}

/**
 * Shows the activity over the lock screen and turns the screen on while [on];
 * does nothing below API 27.
 */
internal fun Activity.showOverLock(on: Boolean) {
    // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return
    setShowWhenLocked(on)
    setTurnScreenOn(on)
}
