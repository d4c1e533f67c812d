/*
 * Two helpers: one waits a bounded time for a coroutine's result, and one checks whether a
 * reminder targets the tracked task.
 */
package com.dortalia.dortalia.receiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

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
