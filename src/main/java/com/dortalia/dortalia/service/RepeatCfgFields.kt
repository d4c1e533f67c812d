/*
 * Field readers and rules used by RepeatCfg: the JSON helpers that applyChanges calls and the
 * checks behind isArmable. Numbers may arrive as doubles (the sync reader stores every number as
 * a Double), so whole-number readers accept 3.0 but refuse 2.5.
 */
package com.dortalia.dortalia.service

import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

val REPEAT_CYCLES: Set<String> = setOf("DAILY", "WEEKLY", "MONTHLY", "YEARLY")

private val SPLIT_TIME = Regex("""^([01]?\d|2[0-3]):([0-5]\d)$""")
private val DATE = Regex("""^(\d{4})-(\d{2})-(\d{2})$""")
private val REMIND_OFFSET = Regex("""^([mh])(\d{1,4})$""")

/** A start time written as "H:MM" or "HH:MM" on a 24-hour clock. */
fun isValidSplitTime(value: String?): Boolean = value != null && SPLIT_TIME.matches(value)

/** Hour and minute of a valid split time. */
internal fun splitTime(value: String): Pair<Int, Int> =
    value.split(":").let { it[0].toInt() to it[1].toInt() }

/**
 * How long before the start time a remind option fires: "AtStart" is 0, "m<N>" is N minutes and
 * "h<N>" is N hours. Anything else, such as a missing option, means no reminder.
 */
internal fun remindOffsetMs(option: String?): Long? {
    if (option == "AtStart") return 0L
    val m = REMIND_OFFSET.matchEntire(option ?: return null) ?: return null
    val n = m.groupValues[2].toLong()
    return if (m.groupValues[1] == "m") n * 60_000L else n * 3_600_000L
}

fun hasRemindOption(option: String?): Boolean = remindOffsetMs(option) != null

/** A calendar date as "yyyy-MM-dd"; anything else, or a day that doesn't exist, gives null. */
fun dateOrNull(value: String?): String? {
    val m = DATE.matchEntire(value ?: return null) ?: return null
    val (y, mo, d) = m.destructured
    val date = JsDate(0L, TimeZone.getTimeZone("UTC")).apply { setYmd(y.toInt(), mo.toInt() - 1, d.toInt()) }
    // The calendar is lenient, so a day such as 02-30 rolls over and no longer matches.
    return if (date.year == y.toInt() && date.month == mo.toInt() - 1 && date.dayOfMonth == d.toInt()) value else null
}

/** The non-empty strings of the array, in order; a missing array gives an empty list. */
fun JSONArray?.readIds(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i -> (opt(i) as? String)?.takeIf { it.isNotEmpty() } }
}

/** The valid dates of the array, in order; a missing array gives an empty list. */
fun JSONArray?.readDeletedDates(): List<String> =
    readIds().mapNotNull { dateOrNull(it) }

private fun JSONObject.wholeNumberOrNull(key: String): Long? {
    val value = opt(key) as? Number ?: return null
    val d = value.toDouble()
    return if (d == Math.floor(d) && !d.isInfinite()) d.toLong() else null
}

/** A timestamp above zero, or null. */
fun JSONObject.positiveLong(key: String): Long? = wholeNumberOrNull(key)?.takeIf { it > 0 }

/** A whole number that fits an Int, or null. */
fun JSONObject.intOrNull(key: String): Int? =
    wholeNumberOrNull(key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

/** `repeatEvery` as a whole number of at least 1, else 0, which isArmable refuses. */
fun JSONObject.wholeRepeatEvery(): Int = intOrNull("repeatEvery")?.takeIf { it >= 1 } ?: 0

/**
 * A flag's new value, with the same precedence as isPaused: a non-null value wins, a cleared
 * flag becomes false, and otherwise the current value stays.
 */
fun JSONObject.boolField(cleared: Set<String>, name: String, current: Boolean): Boolean =
    when {
        has(name) && !isNull(name) -> optBoolean(name, current)
        name in cleared -> false
        else -> current
    }
