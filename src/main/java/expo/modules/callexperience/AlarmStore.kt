package expo.modules.callexperience

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Persists active reminders + schedules them through AlarmManager.
 */
internal object AlarmStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("dravano_alarms", Context.MODE_PRIVATE)

    fun get(context: Context, id: String): AlarmSpec? =
        prefs(context).getString(id, null)?.let {
            // An entry that fails to parse reads as absent rather than throwing, so all() skips
            // it.
            runCatching { AlarmSpec.fromJson(it) }.getOrNull()
        }

    /**
     * Every key in this preferences file is treated as a reminder id.
     */
    fun all(context: Context): List<AlarmSpec> =
        prefs(context).all.keys.mapNotNull { get(context, it) }

    /** Schedules [spec], fire time and all. Idempotent on same id. */
    fun schedule(context: Context, spec: AlarmSpec) {
        // apply() writes asynchronously, so the stored spec may not be on disk yet when the alarm
        // is armed.
        prefs(context).edit().putString(spec.id, spec.toJson()).apply()
        val am = context.getSystemService(AlarmManager::class.java)
        // Scheduling the same id again yields a matching PendingIntent, which replaces the earlier
        // alarm rather than adding a second one.
        val pending = firePendingIntent(context, spec.id)
        try {
            // Exact wakeup alarm that may fire while idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, spec.fireAt, pending)
        } catch (e: SecurityException) {
            // SCHEDULE_EXACT_ALARM revoked → fall back to an inexact AlarmManager variant.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, spec.fireAt, pending)
        }
    }

    /**
     * The store entry and the alarm are removed independently, and an unknown id is a no-op for
     * both.
     */
    fun remove(context: Context, id: String) {
        prefs(context).edit().remove(id).apply()
        val am = context.getSystemService(AlarmManager::class.java)
        // Cancelling works because this rebuilds a PendingIntent equal to the scheduled one, with
        // the same request code, action and component.
        am.cancel(firePendingIntent(context, id))
    }

    /** The request code is the id hash, so scheduling and cancelling address the same alarm. */
    private fun firePendingIntent(context: Context, id: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            Intent(context, IncomingCallReceiver::class.java)
                .setAction(IncomingCallReceiver.ACTION_FIRE)
                .putExtra(IncomingCallReceiver.EXTRA_REMINDER_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
