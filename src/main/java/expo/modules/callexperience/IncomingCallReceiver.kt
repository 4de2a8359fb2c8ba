/*
 * Turns broadcast alarm intents into repeating reminder notifications that escalate from a quiet
 * nudge to a ringing call-style alert. Each fire intent looks up the reminder in AlarmStore,
 * raises its ring count and, in fire, either queues the next ring or removes the reminder, then
 * posts one notification under an id taken from the reminder id's hash. Silence and snooze intents
 * come back from the notification's own buttons. Every notification tap or action opens the app
 * through a deep link. The static onCall hook lets other code react when the call stage is
 * reached.
 */
package expo.modules.callexperience

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle

class IncomingCallReceiver : BroadcastReceiver() {
  companion object {
    private const val CALL_CHANNEL = "dravano_call_v2"
    private const val NUDGE_CHANNEL = "dravano_nudge_v2"
    const val ACTION_SILENCE = "dravano.alarm.SILENCE"
    const val ACTION_SNOOZE = "dravano.alarm.SNOOZE"
    const val ACTION_FIRE = "dravano.alarm.FIRE"
    const val EXTRA_REMINDER_ID = "reminderId"
    const val EXTRA_CALL_ID = "dravano.callId"
    private const val RING_MS = 60_000L
    private const val SNOOZE_MS = 10 * 60_000L

    /**
     * Static hook run with the reminder id only after a call-style notification is posted; while
     * it is null, nothing beyond the notification happens.
     */
    var onCall: ((String) -> Unit)? = null

    /**
     * Uses the same id.hashCode() that fire passes to notify, so it clears whichever nudge or call
     * is showing for that reminder.
     */
    fun dismiss(context: Context, id: String) {
      val nm = context.getSystemService(NotificationManager::class.java)
      nm.cancel(id.hashCode())
    }
  }

  /**
   * The same flags are used for every PendingIntent: FLAG_IMMUTABLE is required from Android 12,
   * and FLAG_UPDATE_CURRENT refreshes extras on a matching earlier intent.
   */
  private val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

  override fun onReceive(context: Context, intent: Intent) {
    // An intent without a reminder id is ignored entirely.
    val id = intent.getStringExtra(EXTRA_REMINDER_ID) ?: return
    val spec = AlarmStore.get(context, id)

    // Silence and snooze run before the null check on spec, so silencing still clears the
    // notification after the reminder is gone. Any other action, including ACTION_FIRE or none,
    // falls through to the ring path.
    when (intent.action) {
      ACTION_SILENCE -> {
        dismiss(context, id)
        return
      }
      ACTION_SNOOZE -> {
        dismiss(context, id)
        // Snooze keeps the current ring count and only moves fireAt 10 minutes ahead.
        if (spec != null) AlarmStore.schedule(context, spec.copy(fireAt = System.currentTimeMillis() + SNOOZE_MS))
        return
      }
    }

    if (spec == null) return

    // Example: stored ring 2 with maxRings 3 and callFromRing 3 becomes ring 3 here; fire then
    // removes the reminder instead of rescheduling and posts a call.
    val next = spec.copy(ring = spec.ring + 1)
    fire(context, next)
  }

  private fun fire(context: Context, spec: AlarmSpec) {
    // Only a reminder still under maxRings gets another fire time, intervalMs from now; the stored
    // copy already carries the raised ring count.
    if (spec.ring < spec.maxRings) {
      AlarmStore.schedule(context, spec.copy(fireAt = System.currentTimeMillis() + spec.intervalMs))
    } else {
      AlarmStore.remove(context, spec.id)
    }

    ensureChannels(context)
    val isCall = spec.ring >= spec.callFromRing
    val notification = if (isCall) callNotification(context, spec) else nudgeNotification(context, spec)
    val nm = context.getSystemService(NotificationManager::class.java)
    // Reusing the same id means each new ring replaces the previous notification instead of
    // stacking.
    nm.notify(spec.id.hashCode(), notification)

    if (isCall) onCall?.invoke(spec.id)
  }

  private fun line(spec: AlarmSpec): String {
    // Ring 1 shows lines[0]. Past the end of lines it repeats the last line, and with no lines it
    // shows the title.
    return spec.lines.getOrNull(spec.ring - 1) ?: spec.lines.lastOrNull() ?: spec.title
  }

  private fun callNotification(context: Context, spec: AlarmSpec): Notification {
    val accept = openApp(context, spec.id, null)
    val answer = openApp(context, spec.id, "answer")
    val decline = broadcast(context, spec.id, ACTION_SILENCE)

    // CallStyle exists only from Android 12 (API 31); older versions get a plain title and two
    // actions with the same answer and decline intents.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val caller = Person.Builder().setName("Dravano").setImportant(true).build()
      Notification.Builder(context, CALL_CHANNEL)
        .setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer))
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context, CALL_CHANNEL)
        .setContentTitle("Dravano is calling")
        .addAction(android.R.drawable.ic_menu_call, "Answer", answer)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Not now", decline)
    }

    val notice = builder
      .setContentText(spec.title + ": " + line(spec))
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setFullScreenIntent(accept, true)
      .setContentIntent(accept)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setTimeoutAfter(RING_MS)
      .addExtras(Bundle().apply { putString(EXTRA_CALL_ID, spec.id) })
      .build()

    // FLAG_INSISTENT makes the channel sound repeat until the notification is cancelled, which
    // setTimeoutAfter does after RING_MS.
    notice.flags = notice.flags or Notification.FLAG_INSISTENT
    return notice
  }

  private fun nudgeNotification(context: Context, spec: AlarmSpec): Notification {
    return Notification.Builder(context, NUDGE_CHANNEL)
      .setContentTitle(spec.title)
      .setContentText(line(spec))
      .setStyle(Notification.BigTextStyle().bigText(line(spec)))
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setCategory(Notification.CATEGORY_REMINDER)
      .setContentIntent(openApp(context, spec.id, null))
      .addAction(Notification.Action.Builder(null, "Start", openApp(context, spec.id, "start")).build())
      .addAction(Notification.Action.Builder(null, "Done", openApp(context, spec.id, "done")).build())
      .addAction(Notification.Action.Builder(null, "10 min", broadcast(context, spec.id, ACTION_SNOOZE)).build())
      .setOngoing(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .build()
  }

  private fun openApp(context: Context, id: String, action: String?): PendingIntent {
    val query = if (action != null) "?action=$action" else ""
    val deep = Intent(Intent.ACTION_VIEW, Uri.parse("dravano://incoming-call/$id$query"))
      .setPackage(context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Request code 0 is shared, but the differing deep-link URIs keep each PendingIntent distinct.
    return PendingIntent.getActivity(context, 0, deep, flags)
  }

  private fun broadcast(context: Context, id: String, action: String): PendingIntent {
    val intent = Intent(context, IncomingCallReceiver::class.java).setAction(action).putExtra(EXTRA_REMINDER_ID, id)
    // Silence and snooze share this request code for a reminder; their different actions keep the
    // two intents apart.
    return PendingIntent.getBroadcast(context, id.hashCode(), intent, flags)
  }

  /**
   * Runs on every fire. Re-creating an existing channel does not change its sound or vibration, so
   * those settings only take effect the first time.
   */
  private fun ensureChannels(context: Context) {
    val nm = context.getSystemService(NotificationManager::class.java)
    val ringUsage = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    val call = NotificationChannel(CALL_CHANNEL, "Reminder calls", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Rings like a phone call until you deal with the task"
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringUsage)
      enableVibration(true)
      // Pattern is a 0 ms delay, then 800 ms on, 600 ms off, repeated once.
      vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    nm.createNotificationChannel(call)

    val nudgeUsage = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    // getIdentifier returns 0 when no raw resource named nudge exists, and then the default
    // notification sound is used.
    val raw = context.resources.getIdentifier("nudge", "raw", context.packageName)
    val nudgeSound = if (raw != 0) Uri.parse("android.resource://${context.packageName}/$raw") else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    val nudge = NotificationChannel(NUDGE_CHANNEL, "Persistent nudges", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Keeps coming back until you deal with the task"
      setSound(nudgeSound, nudgeUsage)
      enableVibration(true)
    }
    nm.createNotificationChannel(nudge)
  }
}
