/*
 * Persists the repeat reminder slots (reminder id -> trigger time) that armRepeatReminders armed
 * last, so the next run only schedules and cancels what changed. Null means never saved.
 */
package com.dortalia.dortalia.service

import android.content.Context
import org.json.JSONObject

object RepeatReminderCache {
    private const val PREFS_NAME = "DortaliaRepeatReminderCache"
    private const val KEY_SLOTS = "slots"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSlots(context: Context): Map<String, Long>? {
        val raw = prefs(context).getString(KEY_SLOTS, null) ?: return null
        val json = try { JSONObject(raw) } catch (e: Exception) { return null }
        return json.keys().asSequence().associateWith { json.getLong(it) }
    }

    fun saveSlots(context: Context, slots: Map<String, Long>) {
        prefs(context).edit().putString(KEY_SLOTS, JSONObject(slots).toString()).apply()
    }
}
