/*
 * Captures other apps' audio playback as 16 kHz mono 16-bit PCM inside a foreground service, but
 * reports only each chunk's byte count and loudness, never the samples. A start takes the consent
 * result that the module left in PermissionResultHolder, goes foreground and turns the grant into
 * a MediaProjection. It then opens an AudioRecord bound to that projection and reads it on a
 * background thread. Results leave through the companion callbacks onChunk and onError, which the
 * module sets before starting the service; onChunk runs on the capture thread. onDestroy clears
 * the flag the loop polls, waits briefly for the thread, then releases the recorder and
 * projection.
 */
package expo.modules.audioplaybackcapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder

class AudioCaptureService : Service() {

    companion object {
        const val CHANNEL_ID = "dravano_audio_capture"
        /**
         * Differs from the microphone service's 4472, so the two foreground notifications do not
         * replace each other.
         */
        const val NOTIFICATION_ID = 4471
        const val SAMPLE_RATE = 16000

        // Receives the byte count and level of each captured chunk.
        // level = RMS amplitude 0-100
        var onChunk: ((bytes: Int, level: Int) -> Unit)? = null
        /**
         * Set by the module's startCapture. Called from onStartCommand when no grant is stored or
         * no projection is obtained, each time just before the service stops itself.
         */
        var onError: ((message: String) -> Unit)? = null
    }

    private var mediaProjection: MediaProjection? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Written on the main thread by onStartCommand and onDestroy and polled by the capture thread,
     * so each write must be visible to the loop.
     */
    @Volatile private var isCapturing = false
    private var captureThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while a capture runs keeps that capture, so its recorder, projection and thread
        // are never overwritten unreleased.
        if (isCapturing) return START_NOT_STICKY
        val resultCode = PermissionResultHolder.resultCode
        val data = PermissionResultHolder.data
        // A consent result serves one projection only; a later start needs a fresh grant.
        PermissionResultHolder.resultCode = null
        PermissionResultHolder.data = null

        // Reached when requestPermission was never granted, or when an earlier start already used
        // its result.
        if (resultCode == null || data == null) {
            onError?.invoke("No stored MediaProjection permission — call requestPermission() first")
            stopSelf()
            return START_NOT_STICKY
        }

        // Going foreground happens before getMediaProjection. On Android 10 and later, the
        // media-projection service type is declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }

        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = mgr.getMediaProjection(resultCode, data)
        if (projection == null) {
            onError?.invoke("Failed to obtain MediaProjection")
            stopSelf()
            return START_NOT_STICKY
        }
        mediaProjection = projection
        startCaptureLoop(projection)
        return START_NOT_STICKY
    }

    private fun startCaptureLoop(projection: MediaProjection) {
        // Only playback tagged with media, unknown or game usage is captured. Audio with other
        // usages, such as voice calls, does not reach this record.
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .build()

        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        // This minimum sets the read chunk size. Doubled, it also sets the recorder's internal
        // buffer, which leaves room for two chunks while the loop handles one.
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )

        val record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize * 2)
            .setAudioPlaybackCaptureConfig(config)
            .build()
        audioRecord = record

        // The flag is set before the thread starts; otherwise the loop would see false and exit at
        // once.
        isCapturing = true
        record.startRecording()

        captureThread = Thread {
            val buffer = ByteArray(bufferSize)
            while (isCapturing) {
                // A zero or negative result from read is skipped without ending the loop.
                val bytesRead = record.read(buffer, 0, buffer.size)
                if (bytesRead > 0) {
                    // Only the bytes actually read are measured, so a short read does not count
                    // leftover data from the previous chunk.
                    val level = rmsLevel(buffer, bytesRead)
                    onChunk?.invoke(bytesRead, level)
                }
            }
        }.also { it.start() }
    }

    // Compute RMS amplitude of 16-bit PCM bytes, scaled to 0–100
    private fun rmsLevel(buffer: ByteArray, length: Int): Int {
        var sum = 0.0
        var samples = 0
        var i = 0
        // Bytes are taken as little-endian pairs. With an odd length, the last lone byte is
        // ignored.
        while (i < length - 1) {
            // For example, bytes 0x00 then 0x40 give 0x4000 = 16384. A chunk of such samples has
            // RMS 16384, and 16384 / 32767 * 100 ≈ 50.
            val sample = ((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF)).toShort()
            sum += sample.toDouble() * sample.toDouble()
            samples++
            i += 2
        }
        if (samples == 0) return 0
        val rms = Math.sqrt(sum / samples)
        // A chunk of full-scale -32768 samples gives slightly above 100, which the clamp caps at
        // 100.
        return (rms / Short.MAX_VALUE * 100).toInt().coerceIn(0, 100)
    }

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Audio Capture",
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel that already exists keeps the existing one, so repeated starts do not
        // duplicate it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Dravano is listening")
            .setContentText("Capturing device audio for live analysis")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Clearing the flag first lets the loop exit after its current read. join waits at most
        // 500 ms, and then the recorder is stopped and released and the projection ended.
        isCapturing = false
        captureThread?.join(500)
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        mediaProjection?.stop()
        mediaProjection = null
        super.onDestroy()
    }
}
