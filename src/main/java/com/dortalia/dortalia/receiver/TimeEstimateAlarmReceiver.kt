/*
 * Receives the time-estimate alarm and posts the "time estimate exceeded" notification for the
 * task it carries; an alarm without a usable task id or estimate posts nothing.
 */
package com.dortalia.dortalia.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dortalia.dortalia.service.TimeEstimateAlarm

class TimeEstimateAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TimeEstimateAlarm.ACTION_TIME_ESTIMATE_EXCEEDED) return
        val estimate = TimeEstimateAlarm.fromIntent(intent) ?: return
        TimeEstimateAlarm.showNotification(context, estimate)
    }
}
