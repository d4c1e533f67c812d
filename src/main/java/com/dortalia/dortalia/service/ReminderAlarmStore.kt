/*
 * Persists every scheduled reminder alarm (one JSON object per reminder id in SharedPreferences),
 * so alarms can be re-registered after a reboot or an app update and reconciled on each sync.
 */
package com.dortalia.dortalia.service

import android.content.Context
import org.json.JSONObject

data class StoredReminderAlarm(
    val reminderId: String,
    val taskId: String,
    val title: String,
    val triggerAtMs: Long,
    val type: String,
    val useAlarmStyle: Boolean,
)

object ReminderAlarmStore {
    private const val PREFS_NAME = "DortaliaReminderAlarms"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAll(context: Context): List<StoredReminderAlarm> =
        prefs(context).all.values.mapNotNull { raw ->
            try {
                val o = JSONObject(raw as String)
                StoredReminderAlarm(
                    o.getString("reminderId"),
                    o.getString("taskId"),
                    o.optString("title"),
                    o.getLong("triggerAtMs"),
                    o.getString("type"),
                    o.optBoolean("useAlarmStyle"),
                )
            } catch (e: Exception) {
                null
            }
        }

    fun put(context: Context, alarm: StoredReminderAlarm) {
        val o = JSONObject()
            .put("reminderId", alarm.reminderId)
            .put("taskId", alarm.taskId)
            .put("title", alarm.title)
            .put("triggerAtMs", alarm.triggerAtMs)
            .put("type", alarm.type)
            .put("useAlarmStyle", alarm.useAlarmStyle)
        prefs(context).edit().putString(alarm.reminderId, o.toString()).apply()
    }

    fun remove(context: Context, reminderId: String) {
        prefs(context).edit().remove(reminderId).apply()
    }
}
