/*
 * Holds one batch's reminder classification and answers, through isAlarmStale, whether an alarm
 * about to fire should be suppressed. The check runs in three tiers over the immutable fields: a
 * matching schedule row decides outright, then the cancel sets, then re-resolution of repeat
 * occurrences against the config state.
 */
package com.dortalia.dortalia.service

import java.util.TimeZone

/**
 * Result of classifying pending op-log changes: which alarms to cancel vs. re-arm.
 *
 * [unreadableTaskIds] lists task entities whose params could not be parsed.
 *
 * [reminderIdsToCancel] is the set of reminder ids to cancel. Same staleness semantics as
 * [taskIdsToCancel] but keyed by reminder id (see [isAlarmStale]).
 */
data class ReminderChangeResult(
    val taskIdsToCancel: Set<String>,
    val remindersToSchedule: List<ReminderToSchedule>,
    val latestSeq: Long,
    val hasMore: Boolean,
    val unreadableTaskIds: Set<String> = emptySet(),
    val reminderIdsToCancel: Set<String> = emptySet(),
    /**
     * Repeat config ids removed in this cycle. Alarms of "TASK" type whose occurrence id
     * belongs to one of these configs are judged against [nextRepeatState], or against
     * [detachedSeries] when the config has no row there.
     */
    val repeatCfgIdsRemoved: Set<String> = emptySet(),
    val nextRepeatState: RepeatCfgSyncState = RepeatCfgSyncState.EMPTY,
    /**
     * Repeat config state used for removed configs that no longer have a row in
     * [nextRepeatState]. Read only through [isAlarmStale].
     */
    val detachedSeries: RepeatCfgSyncState = RepeatCfgSyncState.EMPTY,
) {
    /**
     * Whether an alarm we're considering firing for [taskId] with reminder
     * [reminderType] and last-known [triggerAtMs] should NOT be delivered because
     * it has been superseded or cancelled.
     *
     * Lookup rules by [reminderType]:
     *  - `"DUE_DATE"`: skip the lookup in [remindersToSchedule].
     *  - `"DEADLINE"`: match rows of [taskId] with `isDeadline == true`.
     *  - other: match rows of [taskId] with `isDeadline == false`.
     * When a row matches, the alarm is stale only if [triggerAtMs] is positive and
     * differs from the row's `remindAt`.
     *
     * @param taskId Task id of the about-to-fire alarm.
     * @param triggerAtMs Last-known remind_at of this alarm.
     * @param reminderType Type string of the alarm ("DUE_DATE" / "DEADLINE" / "TASK" / etc).
     *
     * Otherwise returns true when:
     *  - the taskId is in [taskIdsToCancel], OR
     *  - the reminder id of this type is in [reminderIdsToCancel], OR
     *  - for "TASK" alarms, the id is an occurrence of a config in [repeatCfgIdsRemoved]
     *    that is no longer a live repeat instance.
     */
    fun isAlarmStale(taskId: String, triggerAtMs: Long, reminderType: String): Boolean {
        // DUE_DATE alarms never consult the schedule rows, so only the cancel sets and later
        // checks can mark them stale.
        if (reminderType != "DUE_DATE") {
            val wantsDeadline = reminderType == "DEADLINE"
            val anchor = remindersToSchedule.firstOrNull { it.taskId == taskId && it.isDeadline == wantsDeadline }
            // A matching row settles the answer and the cancel sets are not consulted. Example:
            // row remindAt 1000 with triggerAtMs 1000 gives false, 900 gives true, and 0 gives
            // false because an unknown trigger time is never treated as superseded.
            if (anchor != null) return triggerAtMs > 0L && anchor.remindAt != triggerAtMs
        }
        // The alarm counts as cancelled if either its task id or the reminder id derived for its
        // type was listed.
        val isStaleByCancelSet = taskId in taskIdsToCancel ||
            reminderIdOfType(taskId, reminderType) in reminderIdsToCancel
        if (isStaleByCancelSet) return true

        // Repeat-occurrence re-resolution: derive the series from the occurrence id and
        // check whether it is still a live instance of the removed config.
        if (reminderType == "TASK") {
            // Ids that do not parse as occurrences give a null cfgId and skip re-resolution.
            val occurrence = parseRepeatOccurrenceId(taskId)
            val cfgId = occurrence?.cfgId
            if (cfgId != null && cfgId in repeatCfgIdsRemoved) {
                // A removed config may still have a row in nextRepeatState; only when it has none
                // is detachedSeries used.
                val terminalState = if (nextRepeatState.byId(cfgId) == null) detachedSeries else nextRepeatState
                // This uses the device's default time zone, so the outcome can change with that
                // setting.
                if (!isLiveRepeatInstance(taskId, terminalState, TimeZone.getDefault())) return true
            }
        }
        // No tier flagged the alarm, so it is delivered.
        return false
    }
}
