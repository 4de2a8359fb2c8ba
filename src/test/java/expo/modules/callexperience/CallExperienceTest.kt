/*
 * Drives the CallExperience module through JsSide and checks Robolectric's AlarmManager and
 * NotificationManager. A reminder arms one exact RTC wake-up. Early rings post a nudge, and rings
 * from callFromRing on post an insistent full-screen call, until maxRings ends it. Snooze, decline
 * and cancel clear the notification. The stored list must skip an unparsable entry, and a reminder
 * link must show the activity over the lock screen and reach JS once.
 */
package expo.modules.callexperience

import ai.dravano.mobile.JsSide
import ai.dravano.mobile.launch
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class CallExperienceTest {
  private val context: Context get() = RuntimeEnvironment.getApplication()
  private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
  private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
  private lateinit var js: JsSide

  @Before
  fun launchTheApp() {
    js = JsSide(launch())
  }

  /**
   * Numbers go in as doubles, as JS numbers arrive. With callFromRing 2 and maxRings 3, ring one
   * is a nudge, rings two and three are calls, and ring three removes the reminder.
   */
  private fun schedule(id: String, fireAt: Long = 5_000, lines: List<String> = listOf("Open the doc", "Write a line")) =
    js.call("CallExperience", "scheduleReminder", mapOf(
      "id" to id, "title" to "Report", "lines" to lines, "fireAt" to fireAt.toDouble(),
      "callFromRing" to 2.0, "intervalMs" to 60_000.0, "maxRings" to 3.0,
    ))

  private fun send(pending: PendingIntent) {
    pending.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Fires the armed alarm; single() fails the test when zero or several alarms are set.
   */
  private fun ring() = send(alarms.scheduledAlarms.single().operation!!)

  private fun posted(id: String): Notification? = notifications.getNotification(id.hashCode())

  private fun text(id: String) = posted(id)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  private fun assertArmedAbout(msAhead: Long) {
    val now = System.currentTimeMillis()
    // Compared as doubles with a 5-second tolerance for the time between arming and this clock
    // reading.
    assertEquals((now + msAhead).toDouble(), alarms.scheduledAlarms.single().triggerAtMs.toDouble(), 5_000.0)
  }

  private fun reminders() = (js.call("CallExperience", "getScheduledReminders").value as List<*>).toSet()

  @Test
  fun scheduleStoresTheReminderAndArmsOneExactWakeUpAtFireAt() {
    schedule("r1", fireAt = 5_000)
    // Rescheduling the same id replaces the reminder: one alarm remains, at the later fireAt of
    // 9000, with one stored id.
    schedule("r1", fireAt = 9_000)

    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    assertEquals(9_000L, alarm.triggerAtMs)
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
    assertEquals(setOf("r1"), reminders())
  }

  @Test
  fun ringsNudgeThenCallEveryIntervalUntilMaxRings() {
    schedule("r1")
    ring()
    val nudge = posted("r1")!!
    assertEquals("Report", nudge.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Open the doc", text("r1"))
    assertEquals(listOf("Start", "Done", "10 min"), nudge.actions.map { it.title.toString() })
    assertArmedAbout(60_000)
    assertTrue(js.bodies("onIncomingCall").isEmpty())

    ring()
    val call = posted("r1")!!
    assertEquals(Notification.CATEGORY_CALL, call.category)
    assertNotNull(call.fullScreenIntent)
    assertTrue(call.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals("Report: Write a line", text("r1"))
    assertEquals(listOf(mapOf("id" to "r1")), js.bodies("onIncomingCall"))
    assertArmedAbout(60_000)

    ring()
    assertEquals("Report: Write a line", text("r1"))
    assertTrue(alarms.scheduledAlarms.isEmpty())
    assertTrue(reminders().isEmpty())

    // With no lines, the notification text falls back to the title alone.
    schedule("bare", lines = emptyList())
    ring()
    assertEquals("Report", text("bare"))
  }

  @Test
  fun tenMinutesReArmsWithTheRingKeptAndNotNowSilences() {
    schedule("r1")
    ring()
    val snooze = posted("r1")!!.actions.single { it.title == "10 min" }.actionIntent
    // Snoozing from the nudge clears it, and the next ring is a call, so the snooze keeps the ring
    // count instead of restarting it.
    send(snooze)
    assertNull(posted("r1"))
    assertArmedAbout(10 * 60_000)

    ring()
    val call = posted("r1")!!
    assertEquals(Notification.CATEGORY_CALL, call.category)
    send(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!)
    assertNull(posted("r1"))

    // The third ring is the last of maxRings 3 and removes the reminder, so the old snooze intent,
    // sent again, must post and arm nothing.
    ring()
    assertTrue(reminders().isEmpty())
    send(snooze)
    assertNull(posted("r1"))
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun cancelRemovesTheReminderItsAlarmAndItsNotification() {
    schedule("r1")
    ring()
    js.call("CallExperience", "cancelReminder", "r1")

    assertTrue(reminders().isEmpty())
    assertTrue(alarms.scheduledAlarms.isEmpty())
    assertNull(posted("r1"))
  }

  @Test
  fun listSkipsAnEntryThatDoesNotParse() {
    schedule("r1")
    schedule("r2")
    // A value that is not valid JSON, written straight into the dravano_alarms preferences, must
    // be skipped, leaving the two scheduled ids.
    context.getSharedPreferences("dravano_alarms", Context.MODE_PRIVATE).edit().putString("broken", "{").commit()

    assertEquals(setOf("r1", "r2"), reminders())
  }

  @Test
  fun aReminderLinkShowsTheAppOverTheLockScreenAndIsHandedOutOnce() {
    schedule("r1")
    ring()
    // The second ring is a call, whose content and answer intents carry the reminder link.
    ring()
    val call = posted("r1")!!
    val opened = launch(shadowOf(call.contentIntent).savedIntent)
    assertTrue(shadowOf(opened).showWhenLocked)
    assertTrue(shadowOf(opened).turnScreenOn)

    val running = launch()
    val answer = shadowOf(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)).savedIntent
    // onNewIntent on a running activity sets the lock-screen flags for a reminder link and clears
    // them for any other view link.
    running.onNewIntent(answer)
    assertTrue(shadowOf(running).showWhenLocked)
    running.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dravano://settings")))
    assertFalse(shadowOf(running).showWhenLocked)
    assertFalse(shadowOf(running).turnScreenOn)

    val pendingJs = JsSide(running)
    // The answer link is what JS receives, because the later settings link did not replace the
    // parked URL.
    assertEquals("dravano://incoming-call/r1?action=answer", pendingJs.call("CallExperience", "getPendingUrl").value)
    assertNull(pendingJs.call("CallExperience", "getPendingUrl").value)
  }
}
