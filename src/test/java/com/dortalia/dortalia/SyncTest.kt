/*
 * Covers reading reminders from the sync file. The periodic job leaves only the file's live
 * reminders, plain, compressed and encrypted bodies read the same, bad input gives Unreadable with
 * a reason, and a refused fetch gives null.
 */
package com.dortalia.dortalia

import com.dortalia.dortalia.crypto.OpPayloadDecryptor
import com.dortalia.dortalia.service.BackgroundSyncCredentialStore
import com.dortalia.dortalia.service.BackgroundSyncCredentials
import com.dortalia.dortalia.service.ReminderAlarmStore
import com.dortalia.dortalia.service.ReminderToSchedule
import com.dortalia.dortalia.service.SyncFileReadResult
import com.dortalia.dortalia.service.SyncFileReadResult.Unreadable
import com.dortalia.dortalia.service.SyncFileReminderReader
import com.dortalia.dortalia.service.SyncReminderScheduler
import com.dortalia.dortalia.service.scheduleReminderFromSync
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val at = System.currentTimeMillis() + 3_600_000
    /**
     * Fixture: a has a normal reminder in a live project, b a deadline reminder with a due day, c
     * is done and d sits in an archived project. Only a and b's deadline should be kept.
     */
    private val json = """{"version":2,"state":{
        "project":{"entities":{"old":{"id":"old","isArchived":true},"live":{"id":"live"}}},
        "task":{"entities":{
          "a":{"id":"a","title":"Call Ann","remindAt":$at,"projectId":"live"},
          "b":{"id":"b","title":"Tax","deadlineRemindAt":${at + 1},"dueDay":"2026-12-26"},
          "c":{"id":"c","title":"Done","remindAt":$at,"isDone":true},
          "d":{"id":"d","title":"Archived","remindAt":$at,"projectId":"old"}}},
        "taskRepeatCfg":{"entities":{}}}}"""

    private fun storedIds() = ReminderAlarmStore.getAll(app).map { it.reminderId }.toSet()

    @Test
    fun periodicJobLeavesExactlyTheFileReminders() {
        initWorkManager()
        StubServer("tok").use { server ->
            server.syncFile = "pf_2__$json"
            BackgroundSyncCredentialStore.save(app, BackgroundSyncCredentials(server.baseUrl, "tok"))
            // "gone" is not in the file, so the periodic job must remove it.
            scheduleReminderFromSync(app, ReminderToSchedule("gone", "Gone", at, false), false)

            SyncReminderScheduler.ensureScheduled(app)
            runUniqueWork("sync-reminders")
            assertEquals(setOf("a", "b#DEADLINE"), storedIds())
            // Exactly one alarm each for a and b's deadline.
            assertEquals(2, alarmShadow().scheduledAlarms.size)

            // An unreadable file changes no alarm.
            server.syncFile = "garbage"
            SyncReminderScheduler.syncOnce(app)
            assertEquals(setOf("a", "b#DEADLINE"), storedIds())
        }
    }

    @Test
    fun compressedAndEncryptedFilesReadTheSame() {
        val plain = SyncFileReminderReader.read("pf_2__$json", null, false)
        assertEquals(2, (plain as SyncFileReadResult.Reminders).reminders.size)
        // b is reported among the due-day tasks through its dueDay.
        assertEquals(setOf("b"), plain.dueDayTaskIds)
        assertEquals(plain, SyncFileReminderReader.read("pf_C2__" + SyncFiles.compressed(json), null, false))
        // The encrypted form is compressed first and then sealed, matching the "CE" prefix.
        val sealed = "pf_CE2__" + SyncFiles.encrypted(SyncFiles.compressed(json), "secret")
        assertEquals(plain, SyncFileReminderReader.read(sealed, OpPayloadDecryptor("secret"), true))

        assertEquals(Unreadable("decrypt"), SyncFileReminderReader.read(sealed, OpPayloadDecryptor("wrong"), true))
        // With the last argument true, a plain body is refused as "plaintext" even though it
        // parses.
        assertEquals(Unreadable("plaintext"), SyncFileReminderReader.read("pf_2__$json", OpPayloadDecryptor("secret"), true))
        assertEquals(Unreadable("prefix"), SyncFileReminderReader.read(json, null, false))
    }

    @Test
    fun refusedFetchGivesNoChangeResult() {
        StubServer("tok").use { server ->
            server.syncFile = "pf_2__$json"
            // The saved token differs from the server's "tok", so the fetch is refused and
            // readChanges returns null.
            BackgroundSyncCredentialStore.save(app, BackgroundSyncCredentials(server.baseUrl, "other"))
            assertEquals(null, SyncReminderScheduler.readChanges(app))
        }
    }
}
