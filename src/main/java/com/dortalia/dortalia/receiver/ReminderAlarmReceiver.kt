/*
 * The receiver of reminder alarms, and two helpers: one waits a bounded time for a coroutine's
 * result, and one checks whether a reminder targets the tracked task. A fired alarm posts its
 * notification unless it targets the tracked task or the latest sync file shows it stale.
 */
package com.dortalia.dortalia.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dortalia.dortalia.App
import com.dortalia.dortalia.service.EXTRA_RELATED_ID
import com.dortalia.dortalia.service.EXTRA_REMINDER_ID
import com.dortalia.dortalia.service.EXTRA_REMINDER_TYPE
import com.dortalia.dortalia.service.EXTRA_TITLE
import com.dortalia.dortalia.service.EXTRA_TRIGGER_AT_MS
import com.dortalia.dortalia.service.ReminderAlarmStore
import com.dortalia.dortalia.service.ReminderNotificationHelper
import com.dortalia.dortalia.service.SyncReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reminderId = intent.getStringExtra(EXTRA_REMINDER_ID) ?: return
        val relatedId = intent.getStringExtra(EXTRA_RELATED_ID) ?: reminderId
        val type = intent.getStringExtra(EXTRA_REMINDER_TYPE) ?: "TASK"
        val triggerAtMs = intent.getLongExtra(EXTRA_TRIGGER_AT_MS, 0L)
        // The alarm has fired, so it no longer needs re-registering.
        ReminderAlarmStore.remove(context, reminderId)

        val trackedTaskId = (context.applicationContext as App).keyValStore.get(TRACKED_TASK_KEY, "")
        if (isReminderForTrackedTask(type, relatedId, trackedTaskId.ifEmpty { null })) return

        val changes = runBlocking {
            awaitWithin(STALE_CHECK_BUDGET_MS, CoroutineScope(Dispatchers.IO)) {
                SyncReminderScheduler.readChanges(context.applicationContext)
            }
        }
        if (changes?.isAlarmStale(relatedId, triggerAtMs, type) == true) return

        ReminderNotificationHelper.showReminder(context, reminderId, intent.getStringExtra(EXTRA_TITLE) ?: "", type)
    }

    companion object {
        const val TRACKED_TASK_KEY = "tracked_task_id"
        private const val STALE_CHECK_BUDGET_MS = 3000L
    }
}

// Runs the block in the given scope and waits for its result for at most budgetMs,
// returning null if it doesn't complete in time.
suspend fun <T> awaitWithin(budgetMs: Long, scope: CoroutineScope, block: suspend () -> T): T? {
    val job = scope.async { block() }
    // On timeout only the wait is cancelled, and the async job started in scope keeps running.
    return withTimeoutOrNull(budgetMs) { job.await() }
}

// True only for a TASK reminder whose relatedId is the currently tracked task.
fun isReminderForTrackedTask(reminderType: String, relatedId: String, trackedTaskId: String?): Boolean =
    reminderType == "TASK" && trackedTaskId != null && trackedTaskId == relatedId
