// Stand-in for React Native's ReactActivityDelegate: with no JS engine there is no app to load.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(activity: Activity?, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {}

  open fun onNewIntent(intent: Intent?): Boolean = false

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
