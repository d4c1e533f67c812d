/*
 * Background sync of reminders. ensureScheduled enqueues one unique periodic WorkManager job; each
 * run fetches the sync file with the stored credentials, reads it with SyncFileReminderReader,
 * schedules its reminders, cancels the stored alarms of tasks no longer in it and arms the repeat
 * reminders of its configs. An unreadable file changes no alarm. readChanges gives the same file
 * as a ReminderChangeResult, which the alarm receiver uses to drop stale alarms.
 */
package com.dortalia.dortalia.service

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dortalia.dortalia.crypto.OpPayloadDecryptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object SyncReminderScheduler {
    private const val TAG = "SyncReminderScheduler"
    private const val WORK_NAME = "sync-reminders"
    const val SYNC_FILE_PATH = "/api/sync/file"

    private val httpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    fun ensureScheduled(context: Context) {
        val request = PeriodicWorkRequestBuilder<SyncReminderWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** One sync pass; returns what was read, or null without credentials. */
    fun syncOnce(context: Context, now: Long = System.currentTimeMillis()): SyncFileReadResult? {
        val result = fetchAndRead(context) ?: return null
        if (result !is SyncFileReadResult.Reminders) {
            Log.w(TAG, "Sync file unreadable: $result")
            return result
        }
        val settings = BackgroundReminderSettingsStore.get(context)
        result.reminders.filter { it.remindAt > now }
            .forEach { scheduleReminderFromSync(context, it, settings.useAlarmStyle) }
        val wanted = result.reminders.map { reminderIdOfType(it.taskId, it.type) }.toSet()
        // Repeat occurrences are left to armRepeatReminders.
        ReminderAlarmStore.getAll(context)
            .filter { it.reminderId !in wanted && parseRepeatOccurrenceId(it.taskId) == null }
            .forEach { cancelReminderById(context, it.reminderId) }
        result.repeatCfgs?.let { cfgs ->
            val state = RepeatCfgSyncState(cfgs, result.archivedProjectIds)
            armRepeatReminders(context, state, settings.useAlarmStyle, result.reminders.map { it.taskId }.toSet(), now)
        }
        return result
    }

    /** The current sync file as a change result, or null when it can't be fetched or read. */
    fun readChanges(context: Context): ReminderChangeResult? {
        val result = try {
            fetchAndRead(context) as? SyncFileReadResult.Reminders
        } catch (e: IOException) {
            null
        } ?: return null
        val state = RepeatCfgSyncState(result.repeatCfgs.orEmpty(), result.archivedProjectIds)
        val inFile = result.reminders.map { it.taskId }.toSet()
        val stored = ReminderAlarmStore.getAll(context).map { it.taskId }
        return ReminderChangeResult(
            taskIdsToCancel = stored.filter { it !in inFile && parseRepeatOccurrenceId(it) == null }.toSet(),
            remindersToSchedule = result.reminders,
            latestSeq = 0L,
            hasMore = false,
            repeatCfgIdsRemoved = stored.mapNotNull { parseRepeatOccurrenceId(it)?.cfgId }
                .filter { state.byId(it)?.isArmable != true }.toSet(),
            nextRepeatState = state,
        )
    }

    private fun fetchAndRead(context: Context): SyncFileReadResult? {
        val credentials = BackgroundSyncCredentialStore.get(context) ?: return null
        val request = Request.Builder()
            .url(credentials.baseUrl.trimEnd('/') + SYNC_FILE_PATH)
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .build()
        val body = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Sync file answered ${response.code}")
            response.body.string()
        }
        val password = credentials.encryptKey
        return SyncFileReminderReader.read(body, password?.let { OpPayloadDecryptor(it) }, password != null)
    }
}

class SyncReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result =
        try {
            SyncReminderScheduler.syncOnce(applicationContext)
            Result.success()
        } catch (e: IOException) {
            Log.w("SyncReminderWorker", "Sync file fetch failed", e)
            Result.retry()
        }
}
