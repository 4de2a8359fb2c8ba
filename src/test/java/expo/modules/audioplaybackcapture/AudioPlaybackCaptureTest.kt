/*
 * Robolectric tests for the AudioPlaybackCapture module, driven through JsSide. They cover consent
 * requests and the PermissionResultHolder those requests fill, playback capture in
 * AudioCaptureService with a faked MediaProjection binder, and microphone streaming in
 * MicCaptureService with its notification controls. Robolectric only records started services, so
 * each test builds the service from the app's next started-service intent and hands later intents
 * over with deliver. Recorders read a fed byte pattern, and asynchronous events are polled for up
 * to five seconds. Two shadows record foreground-service starts and simulate a device whose
 * microphone cannot open.
 */
package expo.modules.audioplaybackcapture

import ai.dravano.mobile.JsSide
import ai.dravano.mobile.MainActivity
import ai.dravano.mobile.launch
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.AudioRecord
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.reflect.Proxy
import java.util.Base64
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioPolicyRegistration::class])
class AudioPlaybackCaptureTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var activity: MainActivity
  private lateinit var js: JsSide
  private var capture: ServiceController<AudioCaptureService>? = null
  /**
   * Method names the fake MediaProjection has received, in call order; tests count its start calls
   * and look for stop.
   */
  private val projectionCalls = Collections.synchronizedList(mutableListOf<String>())

  @Before
  fun launchTheApp() {
    // Reset before each test so a grant stored by an earlier test cannot satisfy startCapture.
    PermissionResultHolder.resultCode = null
    PermissionResultHolder.data = null
    activity = launch()
    js = JsSide(activity)
  }

  @After
  fun stopCapturing() {
    // Destroys any capture service a test left running and stops the mic streamer, so neither
    // keeps reading into the next test.
    capture?.destroy()
    MicStreamer.stop()
  }

  /** Feeds every recorder [pattern], repeated, at most [bytesPerRead] a read, paced like a real device. */
  private fun feed(bytesPerRead: Int = Int.MAX_VALUE, pattern: () -> ByteArray) = ShadowAudioRecord.setSourceProvider {
    object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        Thread.sleep(10)
        val bytes = pattern()
        val count = minOf(size, bytesPerRead)
        // Fills count bytes by cycling through the pattern: a 2-byte pattern with count 4 gives b0
        // b1 b0 b1. The pattern is fetched once per read, so changing its source takes effect on
        // the next read.
        for (i in 0 until count) data[offset + i] = bytes[i % bytes.size]
        return count
      }
    }
  }

  /** The system's consent answer: an Intent carrying the MediaProjection's binder. */
  private fun consent(): Intent {
    val binder = Binder()
    val type = Class.forName("android.media.projection.IMediaProjection")
    // A dynamic proxy for the hidden IMediaProjection interface. Boolean methods answer true only
    // for isValid and canProjectAudio, int methods answer 0, asBinder returns the binder, and all
    // other methods return null.
    val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
      projectionCalls += method.name
      when (method.returnType) {
        Boolean::class.javaPrimitiveType -> method.name == "isValid" || method.name == "canProjectAudio"
        Int::class.javaPrimitiveType -> 0
        else -> if (method.name == "asBinder") binder else null
      }
    }
    // Attaching the proxy makes queryLocalInterface on this binder return it in-process, so code
    // reading the extra gets the fake projection without IPC.
    binder.attachInterface(projection as IInterface, type.name)
    return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
  }

  /** Runs the service that the module last started, as the system would. */
  private fun <T : Service> startedService(type: Class<T>): ServiceController<T> =
    Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1)

  /** Delivers the next intent the app started to the running service. */
  private fun <T : Service> ServiceController<T>.deliver() = withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

  /**
   * Polls the recorded events every 10 ms for up to 5 s and returns the body of the first event
   * with this name that matches. Events accumulate, so an older match counts unless the test
   * clears the list first.
   */
  private fun await(name: String, matches: (Map<String, Any?>?) -> Boolean = { true }): Map<String, Any?>? {
    val until = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < until) {
      js.events.firstOrNull { it.first == name && matches(it.second) }?.let { return it.second }
      Thread.sleep(10)
    }
    throw AssertionError("no $name event")
  }

  /**
   * Looked up again on every call, so each read sees the notification as last updated.
   */
  private fun micNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(MicCaptureService.NOTIFICATION_ID)

  @Test
  fun requestPermissionAsksForScreenCaptureConsentAndKeepsOnlyAGrant() {
    val granted = js.call("AudioPlaybackCapture", "requestPermission")
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(CAPTURE_REQUEST_CODE, request.requestCode)
    // A result carrying an unrelated request code (1234) must leave the promise pending.
    shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, Intent())
    assertFalse(granted.done)
    val data = consent()
    // receiveResult answers the recorded request, so the module sees CAPTURE_REQUEST_CODE; a grant
    // resolves true and stores this exact Intent.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    assertEquals(true, granted.value)
    assertEquals(data, PermissionResultHolder.data)

    val refused = js.call("AudioPlaybackCapture", "requestPermission")
    // A refusal resolves false and clears the data the earlier grant stored.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(false, refused.value)
    assertNull(PermissionResultHolder.data)

    // With no current activity there is nothing to show the consent screen from, so the call must
    // reject with NO_ACTIVITY.
    js.appContext.currentActivity = null
    assertEquals("NO_ACTIVITY", js.call("AudioPlaybackCapture", "requestPermission").error)
  }

  @Test
  @Config(shadows = [ShadowForegroundStarts::class])
  fun startCaptureWithoutAGrantReportsAnErrorAndStops() {
    // The holder was cleared in launchTheApp, so this start has no grant.
    js.call("AudioPlaybackCapture", "startCapture")
    val service = startedService(AudioCaptureService::class.java).get()

    assertTrue(await("onCaptureError")!!["message"].toString().contains("requestPermission"))
    assertTrue(shadowOf(service).isStoppedBySelf)
    // A service that stops without going foreground must not have been started as a foreground one.
    assertTrue(ShadowForegroundStarts.started.isEmpty())
  }

  private fun startCaptureWithGrant(): ServiceController<AudioCaptureService> {
    // Stores a grant as requestPermission would, with a fresh fake projection, so startCapture
    // skips the consent screen.
    PermissionResultHolder.resultCode = Activity.RESULT_OK
    PermissionResultHolder.data = consent()
    js.call("AudioPlaybackCapture", "startCapture")
    // Kept in capture so stopCapturing destroys it after the test.
    return startedService(AudioCaptureService::class.java).also { capture = it }
  }

  @Test
  fun captureReportsEachChunksByteCountAndLevel() {
    val sample = AtomicInteger()
    // Feeds one 16-bit little-endian sample, low byte then high byte, repeated; setting sample
    // changes what later reads return.
    feed { byteArrayOf(sample.get().toByte(), (sample.get() shr 8).toByte()) }
    val service = startCaptureWithGrant().get()
    assertEquals(AudioCaptureService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

    // Pairs a constant sample with the level the service must report. The three cases match the
    // sample as a percentage of 32767: 3277 is about 10%, and 32767 is 100.
    for ((value, level) in listOf(0 to 0, 3277 to 10, 32767 to 100)) {
      sample.set(value)
      // Clearing first makes await wait for a chunk emitted after the new sample is set, instead
      // of matching an earlier one.
      js.events.clear()
      val chunk = await("onAudioChunk") { it!!["level"] == level }!!
      assertEquals(8000, chunk["byteCount"])
    }
  }

  @Test
  fun aConsentServesOneCaptureOnly() {
    val service = startCaptureWithGrant()
    // Read by reflection so the test can tell whether a second start opened a new recorder.
    val record = ReflectionHelpers.getField<AudioRecord>(service.get(), "audioRecord")
    // A second startCapture delivered to the running service must neither replace the recorder nor
    // stop the service.
    js.call("AudioPlaybackCapture", "startCapture")
    service.deliver()
    assertEquals(record, ReflectionHelpers.getField<AudioRecord>(service.get(), "audioRecord"))
    assertFalse(shadowOf(service.get()).isStoppedBySelf)

    js.call("AudioPlaybackCapture", "stopCapture")
    service.destroy()
    // A new start after the stop has no grant, because the consent served the first capture only.
    // It must report an error naming requestPermission, and the projection's start was called
    // exactly once.
    js.call("AudioPlaybackCapture", "startCapture")
    capture = startedService(AudioCaptureService::class.java)
    assertTrue(await("onCaptureError")!!["message"].toString().contains("requestPermission"))
    assertEquals(1, projectionCalls.count { it == "start" })
  }

  @Test
  fun stopCaptureReleasesTheRecorderAndTheProjection() {
    val service = startCaptureWithGrant()
    val record = ReflectionHelpers.getField<AudioRecord>(service.get(), "audioRecord")
    js.call("AudioPlaybackCapture", "stopCapture")
    // stopCapture asks the system to stop the service; the test then destroys it, as the system
    // would.
    assertEquals(AudioCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    // Cleared so stopCapturing does not destroy it a second time.
    capture = null

    assertEquals(AudioRecord.STATE_UNINITIALIZED, record.state)
    assertTrue("stop" in projectionCalls)
    await("onCaptureStopped")
  }

  @Test
  fun micStreamSendsExactlyTheRecordedPcm() {
    // A 4000-byte ramp (i*7, wrapping at 256). Each read returns at most 4000 bytes, starting from
    // the first byte, so the first onPcmChunk must decode to exactly this array.
    val pcm = ByteArray(4000) { (it * 7).toByte() }
    feed(pcm.size) { pcm }
    js.call("AudioPlaybackCapture", "startMicStream")
    val service = startedService(MicCaptureService::class.java).get()

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(listOf("Pause", "Stop"), notification.actions.map { it.title.toString() })
    val data = await("onPcmChunk")!!["data"] as String
    assertTrue(pcm.contentEquals(Base64.getDecoder().decode(data)))
  }

  @Test
  @Config(shadows = [ShadowNoMicrophone::class])
  fun aMicThatCannotOpenReportsAnError() {
    // ShadowNoMicrophone makes the minimum-buffer-size query fail, so opening the recorder must
    // fail with this message and the streamer must never run.
    js.call("AudioPlaybackCapture", "startMicStream")
    startedService(MicCaptureService::class.java)

    assertEquals("Microphone is unavailable on this device", await("onCaptureError")!!["message"])
    assertFalse(MicStreamer.isRunning())
  }

  @Test
  fun pauseAndResumeFromJsAndFromTheNotification() {
    feed { ByteArray(2) }
    js.call("AudioPlaybackCapture", "startMicStream")
    val service = startedService(MicCaptureService::class.java)
    // Sends the action's PendingIntent, which Robolectric records as a started service; deliver
    // then hands it to the running service.
    fun press(title: String) = micNotification().actions.single { it.title == title }.actionIntent.send()
    fun assertShows(button: String, text: String) {
      assertEquals(button, micNotification().actions[0].title)
      assertEquals(text, micNotification().extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    // Each control, whether sent from JS or from a notification button, takes effect only after
    // deliver hands the next started intent to the service.
    js.call("AudioPlaybackCapture", "pauseMicStream")
    service.deliver()
    assertTrue(MicStreamer.isPaused())
    assertShows("Resume", "Paused")
    press("Resume")
    service.deliver()
    assertFalse(MicStreamer.isPaused())
    assertShows("Pause", "Listening to this meeting")
    press("Pause")
    service.deliver()
    assertTrue(MicStreamer.isPaused())
    js.call("AudioPlaybackCapture", "resumeMicStream")
    service.deliver()
    assertFalse(MicStreamer.isPaused())
    press("Stop")
    service.deliver()

    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // Every control, whichever side sent it, is echoed to JS as onMicControlAction, in order.
    val actions = js.bodies("onMicControlAction").map { it!!["action"] }
    assertEquals(listOf("pause", "resume", "pause", "resume", "stop"), actions)
  }

  @Test
  fun listeningStatusShowsTheNoteTakerView() {
    feed { ByteArray(2) }
    js.call("AudioPlaybackCapture", "startMicStream")
    val service = startedService(MicCaptureService::class.java)
    // Inflates the expanded custom view of the current notification into a fresh frame, so text
    // reads the latest update.
    fun view() = micNotification().bigContentView.apply(app, FrameLayout(app))
    fun text(id: Int) = view().findViewById<TextView>(id)

    js.call("AudioPlaybackCapture", "updateListeningStatus", "We ship on Friday", "Send the deck")
    service.deliver()
    assertEquals("Dravano is listening", text(R.id.note_taker_title).text.toString())
    assertEquals("We ship on Friday", text(R.id.note_taker_transcript).text.toString())
    assertEquals("📌 Send the deck", text(R.id.note_taker_highlight).text.toString())

    // A null highlight hides the highlight row instead of showing an empty pin line.
    js.call("AudioPlaybackCapture", "updateListeningStatus", "We ship on Friday", null)
    service.deliver()
    assertEquals(View.GONE, text(R.id.note_taker_highlight).visibility)
  }

  @Test
  fun stopMicStreamStopsTheServiceAndReleasesTheMic() {
    feed { ByteArray(2) }
    js.call("AudioPlaybackCapture", "startMicStream")
    val service = startedService(MicCaptureService::class.java)
    // Waiting for a chunk proves the stream is running before it is stopped.
    await("onPcmChunk")

    js.call("AudioPlaybackCapture", "stopMicStream")
    assertEquals(MicCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    assertFalse(MicStreamer.isRunning())
    // After the stop, 100 ms with no new events shows that reading ended along with the service.
    val chunks = js.events.size
    Thread.sleep(100)
    assertEquals(chunks, js.events.size)
  }
}

/** Records the services started with startForegroundService, which must go foreground at once. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowForegroundStarts : ShadowContextImpl() {
  companion object {
    val started = mutableListOf<Intent>()
  }

  /**
   * Calls the stock shadow first, so the start is still recorded for nextStartedService, and then
   * keeps the intent.
   */
  @Implementation
  override fun startForegroundService(service: Intent): ComponentName? = super.startForegroundService(service).also { started += service }
}

/** A device without a usable microphone: AudioRecord reports no valid buffer size. */
@Implements(AudioRecord::class)
class ShadowNoMicrophone {
  companion object {
    /**
     * With the native query returning ERROR, AudioRecord.getMinBufferSize returns ERROR, which the
     * tests expect the module to report as an unavailable microphone.
     */
    @JvmStatic
    @Implementation
    fun native_get_min_buff_size(sampleRateInHz: Int, channelCount: Int, audioFormat: Int) = AudioRecord.ERROR
  }
}
