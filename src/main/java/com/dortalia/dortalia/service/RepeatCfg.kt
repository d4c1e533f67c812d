/*
 * Holds one repeat configuration as an immutable value and converts it to and from JSON.
 * `fromJson` validates the id, starts from a config holding only that id, and replays the whole
 * object through `applyChanges` with nothing cleared. That makes `applyChanges` the one parsing
 * path for both full loads and partial updates. `applyChanges` never touches `isComplete`, which
 * is set only by `fromJson` or a direct `copy`. `isArmable` combines the stored flags with helper
 * checks, and `toJson` writes every field back, so its output can be fed into `fromJson` again.
 */
package com.dortalia.dortalia.service

import org.json.JSONArray
import org.json.JSONObject

data class RepeatCfg(
    val id: String,
    val title: String = "",
    val projectId: String? = null,
    val tagIds: List<String> = emptyList(),
    val lastTaskCreation: Long? = null,
    val lastTaskCreationDay: String? = null,
    val startTime: String? = null,
    val remindAt: String? = null,
    val isPaused: Boolean = false,
    val repeatCycle: String = "",
    val startDate: String? = null,
    val repeatUntilDay: String? = null,
    val repeatEvery: Int = 0,
    val sunday: Boolean = false,
    val monday: Boolean = false,
    val tuesday: Boolean = false,
    val wednesday: Boolean = false,
    val thursday: Boolean = false,
    val friday: Boolean = false,
    val saturday: Boolean = false,
    val monthlyWeekOfMonth: Int? = null,
    val monthlyWeekday: Int? = null,
    val monthlyLastDay: Boolean = false,
    val repeatFromCompletionDate: Boolean = false,
    val waitForCompletion: Boolean = false,
    val deletedInstanceDates: List<String> = emptyList(),
    val isComplete: Boolean = false
) {
    /**
     * Reads the day index with Sunday as 0 through Saturday as 6, so 3 gives `wednesday`. Any
     * other value, such as 7 or -1, yields false instead of failing.
     */
    fun weekdaySunday0(day: Int): Boolean =
        when (day) {
            0 -> sunday
            1 -> monday
            2 -> tuesday
            3 -> wednesday
            4 -> thursday
            5 -> friday
            6 -> saturday
            else -> false
        }

    /**
     * All conditions must hold, so a paused config or one with the default `repeatEvery` of 0 is
     * never armable. Because `&&` short-circuits, the helper checks run only when `isComplete` is
     * true and the earlier flags pass.
     */
    val isArmable: Boolean
        get() =
            isComplete &&
                !isPaused &&
                !waitForCompletion &&
                isValidSplitTime(startTime) &&
                hasRemindOption(remindAt) &&
                repeatEvery >= 1 &&
                repeatCycle in REPEAT_CYCLES

    /**
     * Returns a new copy and leaves this instance unchanged. A field is touched only when its key
     * is in `changes` or its name is in `cleared`; all other fields carry over. For string, list
     * and nullable fields, clearing beats a supplied value: `title` listed in `cleared` becomes an
     * empty string even if `changes` holds "x".
     */
    fun applyChanges(
        changes: JSONObject,
        cleared: Set<String>
    ): RepeatCfg {
        // A field counts as cleared when listed explicitly or sent as JSON null.
        fun clearedOrNull(field: String): Boolean =
            field in cleared || (changes.has(field) && changes.isNull(field))

        // Each step copies from `next`, not `this`, so every field update builds on the updates
        // before it.
        var next = this
        if (changes.has("title") || "title" in cleared) {
            next =
                next.copy(
                    title = if (clearedOrNull("title")) "" else changes.optString("title", "")
                )
        }
        if (changes.has("projectId") || "projectId" in cleared) {
            next =
                next.copy(
                    projectId = if (clearedOrNull("projectId")) null else changes.optString("projectId", "").ifEmpty { null }
                )
        }
        if (changes.has("tagIds") || "tagIds" in cleared) {
            next = next.copy(tagIds = if (clearedOrNull("tagIds")) emptyList() else changes.optJSONArray("tagIds").readIds())
        }
        if (changes.has("lastTaskCreation") || "lastTaskCreation" in cleared) {
            next = next.copy(lastTaskCreation = if (clearedOrNull("lastTaskCreation")) null else changes.positiveLong("lastTaskCreation"))
        }
        if (changes.has("lastTaskCreationDay") || "lastTaskCreationDay" in cleared) {
            next =
                next.copy(
                    lastTaskCreationDay =
                        if (clearedOrNull("lastTaskCreationDay")) null else dateOrNull(changes.optString("lastTaskCreationDay", ""))
                )
        }
        if (changes.has("startTime") || "startTime" in cleared) {
            next = next.copy(startTime = if (clearedOrNull("startTime")) null else changes.optString("startTime", "").ifEmpty { null })
        }
        if (changes.has("remindAt") || "remindAt" in cleared) {
            next = next.copy(remindAt = if (clearedOrNull("remindAt")) null else changes.optString("remindAt", "").ifEmpty { null })
        }
        // Unlike the string fields, a non-null value here wins over a `cleared` entry. JSON null
        // that is not listed in `cleared` leaves `isPaused` unchanged.
        if (changes.has("isPaused") && !changes.isNull("isPaused")) next = next.copy(isPaused = changes.optBoolean("isPaused", false))
        else if ("isPaused" in cleared) next = next.copy(isPaused = false)
        if (changes.has("repeatCycle") || "repeatCycle" in cleared) {
            // The cycle is stored as given. Only `isArmable` checks it against `REPEAT_CYCLES`, so
            // an unknown cycle is kept but makes the config unarmable.
            next = next.copy(repeatCycle = if (clearedOrNull("repeatCycle")) "" else changes.optString("repeatCycle", ""))
        }
        if (changes.has("startDate") || "startDate" in cleared) {
            next = next.copy(startDate = if (clearedOrNull("startDate")) null else dateOrNull(changes.optString("startDate", "")))
        }
        if (changes.has("repeatUntilDay") || "repeatUntilDay" in cleared) {
            next =
                next.copy(
                    repeatUntilDay =
                        if (clearedOrNull("repeatUntilDay")) null else dateOrNull(changes.optString("repeatUntilDay", ""))
                )
        }
        if (changes.has("repeatEvery") || "repeatEvery" in cleared) {
            // Clearing sets 0, which `isArmable` rejects because it requires at least 1.
            next = next.copy(repeatEvery = if (clearedOrNull("repeatEvery")) 0 else changes.wholeRepeatEvery())
        }
        // The seven weekday flags go through `boolField` on every call, even when no weekday key
        // is present. Each call receives the flag's current value, built up to this point, as its
        // last argument.
        next =
            next.copy(
                sunday = changes.boolField(cleared, "sunday", next.sunday),
                monday = changes.boolField(cleared, "monday", next.monday),
                tuesday = changes.boolField(cleared, "tuesday", next.tuesday),
                wednesday = changes.boolField(cleared, "wednesday", next.wednesday),
                thursday = changes.boolField(cleared, "thursday", next.thursday),
                friday = changes.boolField(cleared, "friday", next.friday),
                saturday = changes.boolField(cleared, "saturday", next.saturday)
            )
        if (changes.has("monthlyWeekOfMonth") || "monthlyWeekOfMonth" in cleared) {
            next =
                next.copy(
                    monthlyWeekOfMonth =
                        if (clearedOrNull("monthlyWeekOfMonth")) null else changes.intOrNull("monthlyWeekOfMonth")
                )
        }
        if (changes.has("monthlyWeekday") || "monthlyWeekday" in cleared) {
            next =
                next.copy(
                    monthlyWeekday = if (clearedOrNull("monthlyWeekday")) null else changes.intOrNull("monthlyWeekday")
                )
        }
        // Follows the same rule as `isPaused`: a non-null value wins over `cleared`, and JSON null
        // alone changes nothing.
        if (changes.has("monthlyLastDay") && !changes.isNull("monthlyLastDay")) {
            next = next.copy(monthlyLastDay = changes.optBoolean("monthlyLastDay", false))
        }
        else if ("monthlyLastDay" in cleared) next = next.copy(monthlyLastDay = false)
        // Follows the same precedence as `isPaused` and `monthlyLastDay`.
        if (changes.has("repeatFromCompletionDate") && !changes.isNull("repeatFromCompletionDate")) {
            next = next.copy(repeatFromCompletionDate = changes.optBoolean("repeatFromCompletionDate", false))
        }
        else if ("repeatFromCompletionDate" in cleared) {
            next = next.copy(repeatFromCompletionDate = false)
        }
        // Follows the same precedence; note that `isArmable` is false whenever this flag is true.
        if (changes.has("waitForCompletion") && !changes.isNull("waitForCompletion")) {
            next = next.copy(waitForCompletion = changes.optBoolean("waitForCompletion", false))
        }
        else if ("waitForCompletion" in cleared) next = next.copy(waitForCompletion = false)
        // Clearing or JSON null gives an empty list; otherwise the array is handed to
        // `readDeletedDates`.
        if (changes.has("deletedInstanceDates") || "deletedInstanceDates" in cleared) {
            next =
                next.copy(
                    deletedInstanceDates =
                        if (clearedOrNull("deletedInstanceDates")) emptyList() else changes.optJSONArray("deletedInstanceDates").readDeletedDates()
                )
        }
        return next
    }

    /**
     * Writes every key, including `isComplete`, with nullable fields written as `JSONObject.NULL`
     * so the key stays present. When read back, those nulls go through `clearedOrNull` and become
     * null or empty again.
     */
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("title", title)
            put("projectId", projectId ?: JSONObject.NULL)
            // `tagIds` and `deletedInstanceDates` are wrapped in new `JSONArray` instances built
            // from the lists.
            put("tagIds", JSONArray(tagIds))
            put("lastTaskCreation", lastTaskCreation ?: JSONObject.NULL)
            put("lastTaskCreationDay", lastTaskCreationDay ?: JSONObject.NULL)
            put("startTime", startTime ?: JSONObject.NULL)
            put("remindAt", remindAt ?: JSONObject.NULL)
            put("isPaused", isPaused)
            put("repeatCycle", repeatCycle)
            put("startDate", startDate ?: JSONObject.NULL)
            put("repeatUntilDay", repeatUntilDay ?: JSONObject.NULL)
            put("repeatEvery", repeatEvery)
            put("sunday", sunday)
            put("monday", monday)
            put("tuesday", tuesday)
            put("wednesday", wednesday)
            put("thursday", thursday)
            put("friday", friday)
            put("saturday", saturday)
            put("monthlyWeekOfMonth", monthlyWeekOfMonth ?: JSONObject.NULL)
            put("monthlyWeekday", monthlyWeekday ?: JSONObject.NULL)
            put("monthlyLastDay", monthlyLastDay)
            put("repeatFromCompletionDate", repeatFromCompletionDate)
            put("waitForCompletion", waitForCompletion)
            put("deletedInstanceDates", JSONArray(deletedInstanceDates))
            put("isComplete", isComplete)
        }

    companion object {
        /**
         * Returns null when the id is missing, empty or longer than 200 characters. A missing id
         * reads as an empty string through `optString`, so it is rejected the same way.
         */
        fun fromJson(
            obj: JSONObject,
            complete: Boolean
        ): RepeatCfg? {
            val id = obj.optString("id", "")
            if (id.isEmpty() || id.length > 200) return null
            // A non-null `isComplete` in the object overrides `complete`. `optBoolean` falls back
            // to `complete` when the stored value is not a boolean.
            val isComplete =
                if (obj.has("isComplete") && !obj.isNull("isComplete")) {
                    obj.optBoolean("isComplete", complete)
                } else {
                    complete
                }
            // The empty `cleared` set means only keys present in `obj` are applied, with JSON null
            // treated as clearing. `copy` runs last because `applyChanges` never sets
            // `isComplete`.
            return RepeatCfg(id = id)
                .applyChanges(obj, emptySet())
                .copy(isComplete = isComplete)
        }
    }
}
