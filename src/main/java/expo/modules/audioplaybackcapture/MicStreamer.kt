package expo.modules.audioplaybackcapture

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64

/**
 * Streams the device microphone as 16-bit mono PCM chunks (base64).
 *
 * Runs inside its foreground service (MicCaptureService). Pause and resume
 * gate the read loop without releasing the mic; stop releases everything.
 */
object MicStreamer {
    const val SAMPLE_RATE = 16000
    /**
     * 3200 samples is 200 ms at 16000 Hz, and at 2 bytes each that makes 6400 bytes per emit.
     */
    private const val BYTES_PER_EMIT = 3200 * 2 // 200ms of 16-bit mono PCM

    @Volatile private var running = false
    @Volatile private var paused = false
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null

    // Invoked for every captured chunk, already base64-encoded.
    var onPcm: ((base64: String) -> Unit)? = null
    var onError: ((message: String) -> Unit)? = null

    fun isRunning(): Boolean = running
    fun isPaused(): Boolean = paused

    fun start() {
        // A repeated start is ignored silently, with no callback.
        if (running) return

        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Negative values are error codes for an unsupported configuration.
        if (minBuffer <= 0) {
            onError?.invoke("Microphone is unavailable on this device")
            return
        }

        // VOICE_RECOGNITION: input source tuned for speech capture.
        val record = try {
            // The recorder buffer is at least one emit in size, doubled to absorb scheduling
            // delays.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, BYTES_PER_EMIT) * 2,
            )
        } catch (e: SecurityException) {
            onError?.invoke("Microphone permission denied")
            return
        }

        // The constructor may return an uninitialized recorder instead of throwing.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            onError?.invoke("Could not open the microphone")
            return
        }

        audioRecord = record
        running = true
        paused = false
        record.startRecording()

        thread = Thread {
            val buffer = ByteArray(BYTES_PER_EMIT)
            while (running) {
                // While paused, the recorder is stopped, so the loop polls every 150 ms instead of
                // reading.
                if (paused) {
                    // Idle while paused.
                    Thread.sleep(150)
                    continue
                }
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    // copyOf(read) trims a short read so stale bytes are never sent.
                    onPcm?.invoke(Base64.encodeToString(buffer.copyOf(read), Base64.NO_WRAP))
                }
            }
        }.apply { start() }
    }

    /** Pause capture without releasing the microphone. Idempotent. */
    fun pause() {
        if (!running || paused) return
        // Set before stopping the recorder so the loop stops reading first.
        paused = true
        val record = audioRecord ?: return
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop()
        }
    }

    /** Resume capture after pause. Idempotent. */
    fun resume() {
        if (!running || !paused) return
        paused = false
        audioRecord?.startRecording()
    }

    fun stop() {
        running = false
        paused = false
        // Waits at most 500 ms for the loop before the recorder is released.
        thread?.join(500)
        thread = null
        audioRecord?.let {
            if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
            it.release()
        }
        audioRecord = null
    }
}
