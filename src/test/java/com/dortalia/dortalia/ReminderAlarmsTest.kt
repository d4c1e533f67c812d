/*
 * Schedules reminders through scheduleReminderFromSync and watches the shadow AlarmManager and the
 * posted notifications. It checks that boot re-registers stored alarms, that a fired reminder is
 * silenced for the tracked task or when stale, and that a time-estimate alarm needs a task id.
 */
package com.dortalia.dortalia

import android.app.AlarmManager
import android.content.Intent
import com.dortalia.dortalia.receiver.BootReceiver
import com.dortalia.dortalia.receiver.ReminderAlarmReceiver
import com.dortalia.dortalia.receiver.TimeEstimateAlarmReceiver
import com.dortalia.dortalia.service.BackgroundSyncCredentialStore
import com.dortalia.dortalia.service.BackgroundSyncCredentials
import com.dortalia.dortalia.service.ReminderToSchedule
import com.dortalia.dortalia.service.TimeEstimate
import com.dortalia.dortalia.service.TimeEstimateAlarm
import com.dortalia.dortalia.service.scheduleReminderFromSync
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ReminderAlarmsTest {
    private val now = System.currentTimeMillis()

    private fun schedule(taskId: String, at: Long, deadline: Boolean = false) =
        scheduleReminderFromSync(app, ReminderToSchedule(taskId, "Title $taskId", at, deadline), useAlarmStyle = false)

    private fun fireNext() {
        // Firing only delivers the broadcast. Idling the main looper runs the receiver's work, so
        // the notification is posted before the asserts.
        alarmShadow().fireAlarm(alarmShadow().peekNextScheduledAlarm())
        idleMain()
    }

    @Test
    fun bootReRegistersEveryStoredAlarm() {
        schedule("t1", now + 60_000)
        schedule("t2", now + 120_000, deadline = true)
        // A reboot drops every alarm.
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // toList copies the alarms first, because each cancel shrinks scheduledAlarms while it is
        // being walked.
        alarmShadow().scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation) }
        assertEquals(0, alarmShadow().scheduledAlarms.size)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // The trigger times are sorted because their order is not part of the check. Boot must
        // restore the same two times that were scheduled.
        assertEquals(listOf(now + 60_000, now + 120_000), alarmShadow().scheduledAlarms.map { it.triggerAtMs }.sorted())
    }

    @Test
    fun firedReminderNotifiesUnlessForTrackedTaskOrStale() {
        schedule("t1", now + 1_000)
        fireNext()
        assertEquals(listOf("Title t1"), notifications().map { it.extras.getString("android.title") })

        // With t2 stored as the tracked task, firing t2 posts nothing and the count stays at the
        // one from t1.
        setKeyVal(ReminderAlarmReceiver.TRACKED_TASK_KEY, "t2")
        schedule("t2", now + 1_000)
        fireNext()
        assertEquals(1, notifications().size)

        StubServer("tok").use { server ->
            // The sync file moved t3's reminder, so the alarm at the old time is stale.
            server.syncFile = """pf_1__{"state":{"task":{"entities":{"t3":{"id":"t3","remindAt":${now + 99_000}}}}}}"""
            BackgroundSyncCredentialStore.save(app, BackgroundSyncCredentials(server.baseUrl, "tok"))
            schedule("t3", now + 1_000)
            fireNext()
        }
        assertEquals(1, notifications().size)
    }

    @Test
    fun timeEstimateAlarmNotifiesOnlyWithTaskId() {
        // This broadcast has the estimate but no task id, so no notification is posted.
        app.sendBroadcast(
            Intent(app, TimeEstimateAlarmReceiver::class.java)
                .setAction(TimeEstimateAlarm.ACTION_TIME_ESTIMATE_EXCEEDED)
                .putExtra(TimeEstimateAlarm.EXTRA_TIME_ESTIMATE_MS, 60_000L),
        )
        idleMain()
        assertEquals(0, notifications().size)

        // Scheduled with task id t1, the alarm fires with the TimeEstimate's title as the
        // notification title.
        TimeEstimateAlarm.schedule(app, TimeEstimate("t1", 60_000L, "Time estimate exceeded", "Write report"), now + 1_000)
        fireNext()
        assertEquals(listOf("Time estimate exceeded"), notifications().map { it.extras.getString("android.title") })
    }
}
