/*
 * Tests repeat-config reminders at a fixed clock and zone, passed in explicitly to most calls. It
 * covers arming one next slot per config, when an alarm of a removed config is stale, how
 * RepeatCfgSyncState upserts, archives and deletes, which JSON fields RepeatCfg.fromJson keeps,
 * and which instances upcomingRepeatReminders skips. One test changes the default zone, and
 * restoreZone puts it back after every test.
 */
package com.dortalia.dortalia

import android.app.AlarmManager
import com.dortalia.dortalia.service.ReminderAlarmStore
import com.dortalia.dortalia.service.ReminderChangeResult
import com.dortalia.dortalia.service.RepeatCfg
import com.dortalia.dortalia.service.RepeatCfgSyncState
import com.dortalia.dortalia.service.armRepeatReminders
import com.dortalia.dortalia.service.dateOrNull
import com.dortalia.dortalia.service.upcomingRepeatReminders
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepeatRemindersTest {
    private val zone = TimeZone.getTimeZone("Europe/Berlin")
    /**
     * Captured before any test touches the default, so restoreZone can put back the original.
     */
    private val defaultZone = TimeZone.getDefault()

    // Monday 2026-03-02 08:00 in Berlin (UTC+1).
    private val now = 1772434800000L
    private val hour = 3_600_000L

    /**
     * With complete = true; the !! fails the test when a fixture is refused.
     */
    private fun cfg(json: String) = RepeatCfg.fromJson(JSONObject(json), complete = true)!!

    /**
     * The reminder is 15 minutes before the 09:00 start, as the expected 08:45 trigger below
     * confirms.
     */
    private val daily = cfg(
        """{"id":"daily","title":"Stretch","repeatCycle":"DAILY","repeatEvery":1,"startTime":"9:00",
           "remindAt":"m15","startDate":"2026-03-01"}""",
    )
    /**
     * repeatEvery is given as 1.0, showing that a whole-valued double is read as 1. The reminder
     * fires at the 18:30 start on Wednesdays.
     */
    private val weekly = cfg(
        """{"id":"weekly","title":"Bins","repeatCycle":"WEEKLY","repeatEvery":1.0,"startTime":"18:30",
           "remindAt":"AtStart","startDate":"2026-03-01","wednesday":true}""",
    )

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    private fun armed() = ReminderAlarmStore.getAll(app).associate { it.reminderId to it.triggerAtMs }

    @Test
    fun armsNextTimesOnceAndCancelsRemovedConfig() {
        armRepeatReminders(app, RepeatCfgSyncState(listOf(daily, weekly)), false, emptySet(), now, zone)
        // Worked from 08:00 Monday. The daily slot is 09:00 minus 15 minutes, that is now + 1h -
        // 15min. The weekly slot is Wednesday 18:30, two days plus 10h30 later. Keys are "<cfg
        // id>_<date>".
        val expected = mapOf(
            "daily_2026-03-02" to now + hour - 15 * 60_000,
            "weekly_2026-03-04" to now + 2 * 24 * hour + 10 * hour + 30 * 60_000,
        )
        assertEquals(expected, armed())
        assertEquals(expected.values.sorted(), alarmShadow().scheduledAlarms.map { it.triggerAtMs }.sorted())

        // A second run with the saved slots schedules nothing new.
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // Only the alarms are cleared and the store is kept, so an empty result proves arming
        // skips slots it finds already saved.
        alarmShadow().scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation) }
        armRepeatReminders(app, RepeatCfgSyncState(listOf(daily, weekly)), false, emptySet(), now, zone)
        assertEquals(0, alarmShadow().scheduledAlarms.size)

        // Leaving weekly out of the state removes its saved slot and keeps only daily's.
        armRepeatReminders(app, RepeatCfgSyncState(listOf(daily)), false, emptySet(), now, zone)
        assertEquals(setOf("daily_2026-03-02"), armed().keys)
    }

    @Test
    fun alarmOfRemovedConfigIsStaleOnlyWhenNoLongerLive() {
        // isAlarmStale takes no zone, so the default zone is set to match the dates in the slot
        // ids.
        TimeZone.setDefault(zone)
        // A change result that lists weekly as removed and carries no next repeat state.
        val removed = ReminderChangeResult(emptySet(), emptyList(), 0L, false, repeatCfgIdsRemoved = setOf("weekly"))
        assertTrue(removed.isAlarmStale("weekly_2026-03-04", now, "TASK"))
        // With weekly still in the next state, its real Wednesday slot is live again.
        val kept = removed.copy(nextRepeatState = RepeatCfgSyncState(listOf(weekly)))
        assertFalse(kept.isAlarmStale("weekly_2026-03-04", now, "TASK"))
        // A Thursday is no instance of a Wednesday series.
        assertTrue(kept.isAlarmStale("weekly_2026-03-05", now, "TASK"))
    }

    @Test
    fun syncStateKeepsTheRightConfigs() {
        val inProject = daily.copy(id = "p", projectId = "proj")
        val removed = mutableSetOf<String>()
        val state = RepeatCfgSyncState()
            .upsert(daily).upsert(weekly).upsert(inProject)
            .upsert(daily.copy(title = "Yoga"))
            .archive("proj").archive("")
        // Upserting an existing id replaces it in place, so the order stays and the title becomes
        // "Yoga". archive("") adds nothing.
        assertEquals(listOf("daily", "weekly", "p"), state.cfgs.map { it.id })
        assertEquals("Yoga", state.byId("daily")!!.title)
        assertEquals(setOf("proj"), state.archivedProjectIds)

        // deleteProject drops the project's configs, adds their ids to the set passed in, and
        // clears the project from the archived set.
        val after = state.deleteProject("proj", removed)
        assertEquals(listOf("daily", "weekly"), after.cfgs.map { it.id })
        assertEquals(setOf("p"), removed)
        assertTrue(after.archivedProjectIds.isEmpty())
    }

    @Test
    fun fromJsonRefusesMissingIdAndReadsFieldsByTheirRules() {
        assertNull(RepeatCfg.fromJson(JSONObject("""{"title":"x"}"""), complete = true))
        // An id of 201 characters is refused like a missing one.
        assertNull(RepeatCfg.fromJson(JSONObject().put("id", "x".repeat(201)), complete = true))

        val parsed = cfg(
            """{"id":"c","repeatEvery":2.5,"startDate":"2026-02-30","lastTaskCreation":-5,
               "tagIds":["a","",3],"deletedInstanceDates":["2026-03-03","nope"],"monday":true}""",
        )
        // 2.5 is not a whole number and is read as 0. An impossible calendar date, a negative
        // lastTaskCreation, empty or non-string tag ids and unparsable deleted dates are all
        // dropped.
        assertEquals(0, parsed.repeatEvery)
        assertNull(parsed.startDate)
        assertNull(parsed.lastTaskCreation)
        assertEquals(listOf("a"), parsed.tagIds)
        assertEquals(listOf("2026-03-03"), parsed.deletedInstanceDates)
        // A leap day passes dateOrNull unchanged.
        assertEquals("2024-02-29", dateOrNull("2024-02-29"))

        // A non-null flag wins over clearing; clearing alone sets false; otherwise it stays.
        val changes = JSONObject("""{"monday":false,"tuesday":null}""")
        val next = parsed.copy(tuesday = true, friday = true).applyChanges(changes, setOf("tuesday", "monday"))
        // monday is false from its non-null value. tuesday is cleared with a null value, so it
        // becomes false. friday is neither changed nor cleared and stays true.
        assertEquals(listOf(false, false, true), listOf(next.monday, next.tuesday, next.friday))
    }

    @Test
    fun upcomingSkipsUnarmableDeletedAndArchivedInstances() {
        // Paused configs, configs in an archived project ("old") and deleted instance dates are
        // skipped. A deleted today moves skip's slot to the next day. monthEnd lands on the
        // month's last day.
        val paused = daily.copy(id = "paused", isPaused = true)
        val archived = daily.copy(id = "arch", projectId = "old")
        val skipToday = daily.copy(id = "skip", deletedInstanceDates = listOf("2026-03-02"))
        val monthEnd = cfg(
            """{"id":"end","repeatCycle":"MONTHLY","repeatEvery":1,"startTime":"12:00","remindAt":"h1",
               "startDate":"2026-01-31","monthlyLastDay":true}""",
        )
        val state = RepeatCfgSyncState(listOf(paused, archived, skipToday, monthEnd), setOf("old"))
        assertEquals(
            listOf("skip_2026-03-03", "end_2026-03-31"),
            upcomingRepeatReminders(state, now, zone, 0L).map { it.taskId },
        )
        // With the day starting at 10:00, 08:00 still belongs to Sunday, whose time has passed.
        assertEquals(
            listOf("daily_2026-03-02"),
            upcomingRepeatReminders(RepeatCfgSyncState(listOf(daily)), now, zone, 10 * hour).map { it.taskId },
        )
    }
}
