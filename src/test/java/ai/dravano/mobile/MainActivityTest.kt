/*
 * Robolectric checks of MainActivity's setup. A plain launch must wrap a
 * DefaultReactActivityDelegate for component main, register both modules, and set no lock-screen
 * flags. Back must finish the activity on later SDKs, but on Android 11 only move the task back.
 */
package ai.dravano.mobile

import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchRunsTheWrappedDelegateAndThePackagesListeners() {
    val activity = launch()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper

    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.mainComponentName)
    assertEquals(setOf("AudioPlaybackCapture", "CallExperience"), wrapper.appContext.modules.keys)
    assertFalse(shadowOf(activity).showWhenLocked)
    assertFalse(shadowOf(activity).turnScreenOn)
    println("Started ${activity.componentName.className}: component ${wrapper.mainComponentName}, modules ${wrapper.appContext.modules.keys}")
  }

  @Test
  fun backMovesTheTaskBackOnAndroid11AndFinishesOnLater() {
    // Launched first, at the runner's default SDK level, before SDK_INT is lowered.
    val later = launch()
    later.onBackPressed()
    assertTrue(later.isFinishing)

    // Set before launch so the activity is created under API 30; the finally block writes 35 back
    // even when an assertion fails.
    ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val android11 = launch()
      android11.onBackPressed()
      assertFalse(android11.isFinishing)
      assertTrue(shadowOf(android11).isTaskMovedToBack)
    } finally {
      ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}
