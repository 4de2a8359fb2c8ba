// Stand-in for Expo's ReactActivityDelegateWrapper: runs the wrapped delegate, then the lifecycle
// listeners of every package in ExpoModulesPackageList, and owns the AppContext of its modules.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  private val listeners by lazy {
    ExpoModulesPackageList.getPackageList().flatMap { it.createReactActivityLifecycleListeners(activity) }
  }

  /** Made in onCreate, once the activity has its context. */
  lateinit var appContext: AppContext

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity, ExpoModulesPackageList().modulesList.map { it.getDeclaredConstructor().newInstance() })
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent?): Boolean =
    listeners.fold(delegate.onNewIntent(intent)) { handled, listener -> listener.onNewIntent(intent) || handled }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(requestCode, resultCode, data)
    appContext.onActivityResult(activity, requestCode, resultCode, data)
  }
}
