/*
 * The reminder settings the background jobs read: when the user's day starts (an offset after
 * midnight) and whether reminders ring in alarm style. They are stored by the app's settings.
 */
package com.dortalia.dortalia.service

import android.content.Context

data class BackgroundReminderSettings(
    val startOfNextDayDiffMs: Long = 0L,
    val useAlarmStyle: Boolean = false,
)

object BackgroundReminderSettingsStore {
    private const val PREFS_NAME = "DortaliaBackgroundReminderSettings"

    fun get(context: Context): BackgroundReminderSettings {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return BackgroundReminderSettings(
            prefs.getLong("startOfNextDayDiffMs", 0L),
            prefs.getBoolean("useAlarmStyle", false),
        )
    }
}
