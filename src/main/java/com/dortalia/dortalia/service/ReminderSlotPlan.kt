/*
 * Groups the ids to cancel, the reminders to schedule and a string-keyed slot map into one value.
 */
package com.dortalia.dortalia.service

data class ReminderSlotPlan(
    val reminderIdsToCancel: Set<String>,
    val taskIdsToCancel: Set<String>,
    val toSchedule: List<ReminderToSchedule>,
    val slots: Map<String, Long>
) {
    val toCancel: Set<String> get() = reminderIdsToCancel
}
