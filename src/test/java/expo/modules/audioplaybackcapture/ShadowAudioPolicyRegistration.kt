package expo.modules.audioplaybackcapture

import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/** Fills a host gap: stock Robolectric doesn't register the audio policy behind a playback capture. */
@Implements(AudioManager::class)
class ShadowAudioPolicyRegistration : ShadowAudioManager() {
  companion object {
    @JvmStatic
    @Implementation
    fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
      policy.setRegistration("playback-capture")
      return AudioManager.SUCCESS
    }
  }
}
