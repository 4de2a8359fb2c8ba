/*
 * Keeps microphone streaming alive as a foreground service and makes its notification the control
 * surface. A start with no action, including a sticky restart with a null intent, resets the note
 * text, goes foreground and starts MicStreamer. A start that carries an action instead pauses,
 * resumes or stops the streamer, or replaces the note text, and then rebuilds the notification.
 * Each build reads MicStreamer.isPaused() and the companion's note text, so state changes must
 * come before updateNotification. onDestroy stops MicStreamer, so every path that ends the service
 * releases the microphone.
 */
package expo.modules.audioplaybackcapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews

/**
 * Foreground service for the meeting note-taker's microphone capture.
 *
 * It owns one persistent notification with Pause/Resume and Stop buttons
 * (PendingIntents that call startService with a control action). The first
 * button toggles between Pause and Resume; Stop tears down the service.
 * Actions are relayed back to JS via onControlAction.
 */
class MicCaptureService : Service() {

    companion object {
        /**
         * Differs from the playback service's ID, so the two notifications do not replace each
         * other.
         */
        const val NOTIFICATION_ID = 4472
        const val CHANNEL_ID = "dravano_mic_capture"
        /**
         * These strings name each control, and controlIntent derives each PendingIntent's request
         * code from them.
         */
        const val ACTION_PAUSE = "expo.modules.audioplaybackcapture.action.PAUSE"
        const val ACTION_RESUME = "expo.modules.audioplaybackcapture.action.RESUME"
        const val ACTION_STOP = "expo.modules.audioplaybackcapture.action.STOP"
        const val ACTION_UPDATE_STATUS = "expo.modules.audioplaybackcapture.action.UPDATE_STATUS"
        /**
         * Extra keys that the module fills when it sends ACTION_UPDATE_STATUS.
         */
        const val EXTRA_TRANSCRIPT = "transcript"
        const val EXTRA_HIGHLIGHT = "highlight"

        // Current transcript snippet + highlighted note action item, shown in the notification.
        private var transcriptExcerpt: String = ""
        /**
         * Kept in the companion, so the values outlive a service instance until the next default
         * start clears them.
         */
        private var highlightedItem: String? = null

        // Relays a control action back to the module so JS can update its toggle state.
        var onControlAction: ((action: String) -> Unit)? = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered on a sticky restart, or an unknown action matches no branch
        // and falls through to the default start.
        when (intent?.action) {
            ACTION_PAUSE -> {
                // The streamer is paused before the rebuild, so the new notification reads paused
                // and offers Resume.
                MicStreamer.pause()
                onControlAction?.invoke("pause")
                updateNotification()
                return START_STICKY
            }
            ACTION_RESUME -> {
                MicStreamer.resume()
                onControlAction?.invoke("resume")
                updateNotification()
                return START_STICKY
            }
            ACTION_STOP -> {
                // Tear down the service; onDestroy releases the microphone.
                onControlAction?.invoke("stop")
                // stopSelf leads to onDestroy, which stops MicStreamer; the JS side is told first.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_UPDATE_STATUS -> {
                // A missing transcript becomes empty text, while a missing highlight stays null.
                // If both end up empty, the custom note view is not used.
                transcriptExcerpt = intent.getStringExtra(EXTRA_TRANSCRIPT) ?: ""
                highlightedItem = intent.getStringExtra(EXTRA_HIGHLIGHT)
                updateNotification()
                return START_STICKY
            }
        }

        // Default start (no or unknown action): reset state and go foreground.
        transcriptExcerpt = ""
        // A fresh start shows the plain notification until the first status update arrives.
        highlightedItem = null

        // On Android 10 and later, the microphone service type is passed with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // Called after going foreground. If the streamer is already running, it returns unchanged;
        // open failures go to its onError.
        MicStreamer.start()
        // START_STICKY asks the system to recreate the service after it is killed, which re-enters
        // the default start with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** PendingIntent that routes a control tap back into this service. */
    private fun controlIntent(action: String): PendingIntent {
        // The request code comes from the action's hash. FLAG_UPDATE_CURRENT refreshes an existing
        // matching PendingIntent, and FLAG_IMMUTABLE stops the tap from altering the intent.
        val intent = Intent(this, MicCaptureService::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun updateNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        // Posting under the foreground notification's ID replaces it in place instead of adding a
        // second one.
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Meeting Listening",
            NotificationManager.IMPORTANCE_LOW,
        )
        // Recreating an existing channel keeps it, so this can run on every rebuild.
        manager.createNotificationChannel(channel)

        // Read once, so the text, the buttons and the custom view all agree on one state.
        val paused = MicStreamer.isPaused()
        val title = "Dravano is listening"

        // Action button: label + icon flip between Pause and Resume.
        val firstAction = if (paused) {
            Notification.Action.Builder(
                android.R.drawable.ic_media_play,
                "Resume",
                controlIntent(ACTION_RESUME),
            ).build()
        } else {
            Notification.Action.Builder(
                android.R.drawable.ic_media_pause,
                "Pause",
                controlIntent(ACTION_PAUSE),
            ).build()
        }
        val stopAction = Notification.Action.Builder(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            controlIntent(ACTION_STOP),
        ).build()

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(if (paused) "Paused" else "Listening to this meeting")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(firstAction)
            .addAction(stopAction)

        // For example, an empty transcript and a null highlight give false, and the notification
        // shows only the title, the text and the two action buttons.
        val hasNoteContent = transcriptExcerpt.isNotEmpty() || !highlightedItem.isNullOrEmpty()
        if (hasNoteContent) {
            val views = RemoteViews(packageName, R.layout.notification_note_taker)
            views.setTextViewText(
                R.id.note_taker_title,
                if (paused) "Dravano — paused" else title,
            )
            views.setTextViewText(R.id.note_taker_transcript, transcriptExcerpt)
            // GONE removes the pin line from the layout, so it takes no space when there is no
            // highlight.
            if (!highlightedItem.isNullOrEmpty()) {
                views.setViewVisibility(R.id.note_taker_highlight, View.VISIBLE)
                views.setTextViewText(R.id.note_taker_highlight, "📌 $highlightedItem")
            } else {
                views.setViewVisibility(R.id.note_taker_highlight, View.GONE)
            }
            // One toggle button that morphs between play and pause icons.
            views.setImageViewResource(
                R.id.note_taker_pause_resume,
                if (paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause,
            )
            // This button sends the same action as the first notification action, chosen from the
            // same paused value.
            views.setOnClickPendingIntent(
                R.id.note_taker_pause_resume,
                controlIntent(if (paused) ACTION_RESUME else ACTION_PAUSE),
            )
            views.setImageViewResource(R.id.note_taker_stop, android.R.drawable.ic_menu_close_clear_cancel)
            views.setOnClickPendingIntent(R.id.note_taker_stop, controlIntent(ACTION_STOP))
            // The decorated style keeps the system header and action buttons around the custom
            // layout, which appears only in the expanded view.
            builder.setStyle(Notification.DecoratedCustomViewStyle())
            builder.setCustomBigContentView(views)
        }

        return builder.build()
    }

    override fun onDestroy() {
        // Releases the microphone, whichever path stopped the service.
        MicStreamer.stop()
        super.onDestroy()
    }
}
