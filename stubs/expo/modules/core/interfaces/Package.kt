// Stand-in for Expo modules core's Package and ReactActivityLifecycleListener.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> = emptyList()
}

/**
 * Expo's interface also declares onResume, onPause and onDestroy; this stub keeps two callbacks.
 */
interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onNewIntent(intent: Intent?): Boolean = false
}
