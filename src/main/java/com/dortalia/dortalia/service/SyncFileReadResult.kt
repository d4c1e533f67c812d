package com.dortalia.dortalia.service

/**
 * Result of reading reminder data from the sync file. Distinguishes "legitimately
 * zero reminders" from "we couldn't read the data":
 *
 *  - [Reminders] holds the read data — an empty [Reminders.reminders] list still
 *    means the data was read and there is nothing to schedule.
 *  - [Unreadable] means no conclusion can be drawn from the current file state.
 */
sealed interface SyncFileReadResult {
    /** The file was read. [reminders] may be empty. */
    data class Reminders(
        val reminders: List<ReminderToSchedule>,
        val dueDayTaskIds: Set<String> = emptySet(),
        val archivedProjectIds: Set<String> = emptySet(),
        // Repeat configs from the same sync snapshot. null = repeat data could not be read
        // this pass, not "user has no repeats".
        val repeatCfgs: List<RepeatCfg>? = null,
    ) : SyncFileReadResult

    /** The file could not be read/parsed — no conclusion is possible. */
    data class Unreadable(val reason: String) : SyncFileReadResult
}
