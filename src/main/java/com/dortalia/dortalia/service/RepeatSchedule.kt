/*
 * Date rules of repeat configs: which days a config falls on, the occurrence ids ("<cfgId>_<day>")
 * that stand for its instances, its next reminders, and the slot plan that armRepeatReminders
 * applies. All dates are "yyyy-MM-dd" days in the given time zone, computed with JsDate.
 */
package com.dortalia.dortalia.service

import java.util.Locale
import java.util.TimeZone

private val OCCURRENCE_ID = Regex("""^(.+)_(\d{4}-\d{2}-\d{2})$""")
private const val DAY_MS = 86_400_000.0

fun repeatOccurrenceId(cfgId: String, day: String): String = "${cfgId}_$day"

fun parseRepeatOccurrenceId(taskId: String): RepeatOccurrenceId? {
    val m = OCCURRENCE_ID.matchEntire(taskId) ?: return null
    val day = dateOrNull(m.groupValues[2]) ?: return null
    return RepeatOccurrenceId(m.groupValues[1], day)
}

/** True when the id names a day on which its config, as in [state], still has a pending instance. */
fun isLiveRepeatInstance(id: String, state: RepeatCfgSyncState, zone: TimeZone): Boolean {
    val occurrence = parseRepeatOccurrenceId(id) ?: return false
    val cfg = state.byId(occurrence.cfgId) ?: return false
    return cfg.isLiveOn(occurrence.day, state, zone)
}

/** The next reminder of each armable config, later than [now], keyed by its occurrence id. */
fun upcomingRepeatReminders(
    state: RepeatCfgSyncState,
    now: Long,
    zone: TimeZone,
    dayBoundaryOffsetMs: Long,
): List<ReminderToSchedule> = state.cfgs.filter { it.isArmable }.mapNotNull { nextReminder(it, state, now, zone, dayBoundaryOffsetMs) }

private fun nextReminder(cfg: RepeatCfg, state: RepeatCfgSyncState, now: Long, zone: TimeZone, dayBoundaryOffsetMs: Long): ReminderToSchedule? {
    val offsetMs = remindOffsetMs(cfg.remindAt) ?: return null
    val (hour, minute) = splitTime(cfg.startTime ?: return null)
    // The user's day starts dayBoundaryOffsetMs after midnight, so "today" is that of now minus it.
    val day = JsDate(now - dayBoundaryOffsetMs, zone).apply { setHours(0, 0, 0, 0) }
    repeat(cfg.repeatEvery * 366 + 31) {
        val key = dayKey(day)
        if (cfg.repeatUntilDay != null && key > cfg.repeatUntilDay) return null
        if (cfg.isLiveOn(key, state, zone)) {
            val at = day.copy().apply { setHours(hour, minute, 0, 0) }.timeMs - offsetMs
            if (at > now) return ReminderToSchedule(repeatOccurrenceId(cfg.id, key), cfg.title, at, isDeadline = false)
        }
        day.setDate(day.dayOfMonth + 1)
    }
    return null
}

private fun RepeatCfg.isLiveOn(day: String, state: RepeatCfgSyncState, zone: TimeZone): Boolean {
    if (!isArmable || projectId in state.archivedProjectIds || day in deletedInstanceDates) return false
    if (startDate != null && day < startDate) return false
    if (repeatUntilDay != null && day > repeatUntilDay) return false
    // A day up to the last created task already has a real task, which carries its own reminder.
    if (lastTaskCreationDay != null && day <= lastTaskCreationDay) return false
    val date = dayStart(day, zone)
    val anchorDay = if (repeatFromCompletionDate) lastTaskCreationDay ?: startDate else startDate ?: lastTaskCreationDay
    val anchor = anchorDay?.let { dayStart(it, zone) } ?: date
    val diff = Math.round((date.timeMs - anchor.timeMs) / DAY_MS).toInt()
    if (diff < 0) return false
    val months = (date.year - anchor.year) * 12 + date.month - anchor.month
    return when (repeatCycle) {
        "DAILY" -> diff % repeatEvery == 0
        "WEEKLY" -> weekdaySunday0(date.dayOfWeekSunday0()) && (diff / 7) % repeatEvery == 0
        "MONTHLY" -> months % repeatEvery == 0 && when {
            monthlyLastDay -> date.dayOfMonth == lastDayOfMonth(date)
            monthlyWeekOfMonth != null && monthlyWeekday != null ->
                date.dayOfWeekSunday0() == monthlyWeekday && (date.dayOfMonth - 1) / 7 + 1 == monthlyWeekOfMonth
            else -> date.dayOfMonth == minOf(anchor.dayOfMonth, lastDayOfMonth(date))
        }
        "YEARLY" -> months % (12 * repeatEvery) == 0 && date.dayOfMonth == minOf(anchor.dayOfMonth, lastDayOfMonth(date))
        else -> false
    }
}

private fun dayStart(day: String, zone: TimeZone): JsDate {
    val (y, m, d) = day.split("-").map { it.toInt() }
    return JsDate(0L, zone).apply { setYmd(y, m - 1, d) }
}

private fun dayKey(date: JsDate): String =
    String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.month + 1, date.dayOfMonth)

private fun lastDayOfMonth(date: JsDate): Int =
    date.copy().apply { setDate(1); setMonth(date.month + 1); setDate(0) }.dayOfMonth

/**
 * Slots from the stored alarms when no slot cache exists: every alarm whose id is a repeat
 * occurrence, so the plan can cancel those that are no longer due. Whether an instance is still
 * live ([state], [zone]) is judged later, when the plan's cancellations are applied.
 */
fun seedRepeatSlots(
    alarms: List<Pair<String, Long>>,
    state: RepeatCfgSyncState,
    zone: TimeZone,
): Map<String, Long> =
    alarms.filter { (id, _) -> parseRepeatOccurrenceId(id) != null }.toMap()

/**
 * Compares the armed slots with the upcoming reminders: slots no longer upcoming are cancelled,
 * and a reminder is scheduled when it is new, its time moved or its stored title differs.
 */
fun planRepeatReminderSlots(
    slots: Map<String, Long>?,
    upcoming: List<ReminderToSchedule>,
    now: Long,
    titles: Map<String, String>,
): ReminderSlotPlan {
    val next = upcoming.filter { it.remindAt > now }.associateBy { reminderIdOfType(it.taskId, "TASK") }
    val old = slots.orEmpty()
    val cancel = old.keys - next.keys
    val schedule = next.filter { (id, r) -> old[id] != r.remindAt || titles[id] != r.title }.values.toList()
    return ReminderSlotPlan(cancel, cancel, schedule, next.mapValues { it.value.remindAt })
}
