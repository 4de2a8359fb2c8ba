/*
 * Hands the consent result from the module to the capture service, which clears it.
 */
package expo.modules.audioplaybackcapture

import android.content.Intent

object PermissionResultHolder {
    var resultCode: Int? = null
    var data: Intent? = null
}
