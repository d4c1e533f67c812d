/*
 * Reconciles stored reminder alarms with the repeat reminders computed from the current state. It
 * takes the cached slots, or seeds slots from the existing alarms, then plans which ids to cancel
 * and which to schedule. After applying that plan it saves the plan's slots, and the next call
 * reads them back as its cache.
 */
package com.dortalia.dortalia.service

import android.content.Context
import java.util.TimeZone

/**
 * Reconcile the scheduled reminder alarms against repeating-task reminders.
 *
 * Ids in [protectedIds] are left entirely alone: they are neither scheduled nor cancelled.
 * Titles of the existing alarms are passed to [planRepeatReminderSlots].
 */
fun armRepeatReminders(
    context: Context,
    state: RepeatCfgSyncState,
    useAlarmStyle: Boolean,
    protectedIds: Set<String>,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
) {
    val cachedSlots = RepeatReminderCache.getSlots(context)
    // Without a slot cache there is nothing to do unless some template is complete.
    if (cachedSlots == null && state.cfgs.none { it.isComplete }) return

    // Read from settings on every call, so a changed setting takes effect on the next run.
    val dayBoundaryOffsetMs = BackgroundReminderSettingsStore.get(context).startOfNextDayDiffMs
    val upcoming = upcomingRepeatReminders(state, now, zone, dayBoundaryOffsetMs)
        .filter { it.taskId !in protectedIds }
    val existingAlarms = ReminderAlarmStore.getAll(context)
    // With no cache, slots are seeded from each alarm's id and trigger time. An empty seed becomes
    // null rather than an empty collection.
    val slots = cachedSlots ?: seedRepeatSlots(
        existingAlarms.map { it.reminderId to it.triggerAtMs },
        state,
        zone,
    ).takeIf { it.isNotEmpty() }

    // If several alarms share a reminder id, associate keeps the title of the last one.
    val cachedTitles = existingAlarms.associate { it.reminderId to it.title }
    val plan = planRepeatReminderSlots(slots, upcoming, now, cachedTitles)

    for (id in plan.toCancel) {
        // Never cancel a protected id or one that still belongs to a live repeat instance.
        if (id !in protectedIds && !isLiveRepeatInstance(id, state, zone)) {
            cancelReminderById(context, id)
        }
    }

    for (fire in plan.toSchedule) {
        if (fire.taskId !in protectedIds) scheduleReminderFromSync(context, fire, useAlarmStyle)
    }

    // Persisted even when every bucket is empty.
    RepeatReminderCache.saveSlots(context, plan.slots)
}
