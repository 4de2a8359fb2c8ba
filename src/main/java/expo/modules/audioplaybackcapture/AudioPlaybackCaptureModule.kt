/*
 * Exposes two separate capture paths to JavaScript as async functions and events: microphone
 * streaming through MicCaptureService and MicStreamer, and device-playback capture through
 * AudioCaptureService. Each start function first points the matching static callbacks at sendEvent
 * and then starts its service. Data and errors therefore arrive later as events, while the promise
 * resolves at once. Playback capture needs requestPermission to finish first: the consent result
 * returns through OnActivityResult, which stores it in PermissionResultHolder for the service to
 * take. Pause, resume and status updates reach the running mic service as action intents.
 */
package expo.modules.audioplaybackcapture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Tags the consent activity so that OnActivityResult can ignore results meant for other callers.
 */
const val CAPTURE_REQUEST_CODE = 9821

class AudioPlaybackCaptureModule : Module() {
  /**
   * Holds the requestPermission promise until the consent result arrives. A later request replaces
   * it, so only the latest caller is answered.
   */
  private var pendingPermissionPromise: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("AudioPlaybackCapture")

    Events("onAudioChunk", "onCaptureError", "onCaptureStopped", "onPcmChunk", "onMicControlAction")

    AsyncFunction("startMicStream") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("NO_CONTEXT", "No React context available", null)
        return@AsyncFunction
      }

      // Wire MicStreamer callbacks to JS events
      MicStreamer.onPcm = { base64 ->
        sendEvent("onPcmChunk", mapOf("data" to base64))
      }
      // Mic errors use the same onCaptureError event as playback capture, so the event name alone
      // does not tell the source.
      MicStreamer.onError = { message ->
        sendEvent("onCaptureError", mapOf("message" to message))
      }
      // Taps on the notification buttons come back through this event as "pause", "resume" or
      // "stop".
      MicCaptureService.onControlAction = { action ->
        sendEvent("onMicControlAction", mapOf("action" to action))
      }

      // Start the foreground mic service
      val serviceIntent = Intent(context, MicCaptureService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent)
      } else {
        context.startService(serviceIntent)
      }

      // Resolving here does not mean the microphone opened. Open failures arrive later as
      // onCaptureError.
      promise.resolve(null)
    }

    // Stopping the service makes its onDestroy call MicStreamer.stop, which releases the
    // microphone. With no context, nothing is stopped, but the promise still resolves.
    AsyncFunction("stopMicStream") { promise: Promise ->
      val context = appContext.reactContext

      // Stop the service
      context?.stopService(Intent(context, MicCaptureService::class.java))

      // Clear callbacks
      MicStreamer.onPcm = null
      MicCaptureService.onControlAction = null

      promise.resolve(null)
    }

    AsyncFunction("pauseMicStream") { promise: Promise ->
      val context = appContext.reactContext
      // The action intent is handled by the service's onStartCommand. If the service is not
      // running, only the pause branch runs, and MicStreamer.pause returns without effect.
      context?.startService(Intent(context, MicCaptureService::class.java).setAction(MicCaptureService.ACTION_PAUSE))
      promise.resolve(null)
    }

    AsyncFunction("resumeMicStream") { promise: Promise ->
      val context = appContext.reactContext
      context?.startService(Intent(context, MicCaptureService::class.java).setAction(MicCaptureService.ACTION_RESUME))
      promise.resolve(null)
    }

    // A null highlight hides the pinned line in the notification. The transcript is stored as
    // given.
    AsyncFunction("updateListeningStatus") { transcript: String, highlight: String?, promise: Promise ->
      val context = appContext.reactContext
      if (context != null) {
          val intent = Intent(context, MicCaptureService::class.java)
              .setAction(MicCaptureService.ACTION_UPDATE_STATUS)
              .putExtra(MicCaptureService.EXTRA_TRANSCRIPT, transcript)
              .putExtra(MicCaptureService.EXTRA_HIGHLIGHT, highlight)
          context.startService(intent)
      }
      promise.resolve(null)
    }

    AsyncFunction("requestPermission") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.resolve(false)
        return@AsyncFunction
      }

      val activity: Activity = appContext.currentActivity ?: run {
        promise.reject("NO_ACTIVITY", "No current activity to request permission from", null)
        return@AsyncFunction
      }

      val mgr = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // The promise is stored before the launch so that the result callback can find it.
      pendingPermissionPromise = promise
      activity.startActivityForResult(mgr.createScreenCaptureIntent(), CAPTURE_REQUEST_CODE)
    }

    AsyncFunction("startCapture") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("NO_CONTEXT", "No React context available", null)
        return@AsyncFunction
      }

      // Each chunk event carries only the size, the level and a wall-clock time in milliseconds,
      // stamped on the capture thread; it carries no audio data.
      AudioCaptureService.onChunk = { byteCount, level ->
        sendEvent("onAudioChunk", mapOf(
          "byteCount" to byteCount,
          "level" to level,
          "timestamp" to System.currentTimeMillis()
        ))
      }

      AudioCaptureService.onError = { message ->
        sendEvent("onCaptureError", mapOf("message" to message))
      }

      val serviceIntent = Intent(context, AudioCaptureService::class.java)
      // Android 8+ requires startForegroundService when the app may be in the background; the
      // service then has to call startForeground quickly. Without a stored grant it never goes
      // foreground, so it is started plainly and only reports the error.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PermissionResultHolder.data != null) {
        context.startForegroundService(serviceIntent)
      } else {
        context.startService(serviceIntent)
      }

      promise.resolve(null)
    }

    AsyncFunction("stopCapture") { promise: Promise ->
      val context = appContext.reactContext
      context?.stopService(Intent(context, AudioCaptureService::class.java))
      // The event is sent even if no capture was running.
      sendEvent("onCaptureStopped", emptyMap<String, Any>())
      promise.resolve(null)
    }

    // Results with other request codes are left alone.
    OnActivityResult { _, payload ->
      if (payload.requestCode != CAPTURE_REQUEST_CODE) {
        return@OnActivityResult
      }
      val p = pendingPermissionPromise
      pendingPermissionPromise = null
      // A refusal or missing data also clears any earlier stored grant, so a later startCapture
      // reports the no-permission error.
      if (payload.resultCode == Activity.RESULT_OK && payload.data != null) {
        PermissionResultHolder.resultCode = payload.resultCode
        PermissionResultHolder.data = payload.data
        p?.resolve(true)
      } else {
        PermissionResultHolder.resultCode = null
        PermissionResultHolder.data = null
        p?.resolve(false)
      }
    }
  }
}
