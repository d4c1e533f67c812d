/*
 * Schedules, cancels and posts one notice for when a tracked task's time spent reaches its
 * estimate. nextTriggerAtMs computes when to fire, and schedule packs a TimeEstimate into the
 * extras of a wake-up broadcast alarm. fromIntent rebuilds the TimeEstimate from a delivered
 * intent's extras, isReached tests the threshold with a small tolerance, and showNotification
 * posts the notice. Every alarm uses the same request code and action, so scheduling again
 * replaces the pending one, and cancel removes it.
 */
package com.dortalia.dortalia.service

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dortalia.dortalia.CapacitorMainActivity
import com.dortalia.dortalia.R
import com.dortalia.dortalia.receiver.TimeEstimateAlarmReceiver

/**
 * Fires a notification when the currently-tracked task's accumulated time spent reaches its
 * time estimate. The alarm is delivered to [TimeEstimateAlarmReceiver].
 */
object TimeEstimateAlarm {
    const val NOTIFICATION_ID = 1005
    private const val REQUEST_CODE = 1005

    /** A continuously-overtime task is re-notified at most once per this period. */
    const val REPEAT_INTERVAL_MS = 10 * 60 * 1000L

    /**
     * Lets isReached accept elapsed time up to one second short of the estimate.
     */
    private const val EARLY_TOLERANCE_MS = 1000L
    private const val TAG = "TimeEstimateAlarm"
    const val ACTION_TIME_ESTIMATE_EXCEEDED = "com.dortalia.ACTION_TIME_ESTIMATE_EXCEEDED"
    const val EXTRA_TASK_ID = "task_id"
    const val EXTRA_TIME_ESTIMATE_MS = "time_estimate_ms"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"

    /**
     * Returns the instant at which the remaining time (timeEstimate - elapsed), measured from
     * [nowMs], has passed. If a notification was already shown, the trigger is deferred to at
     * least `lastNotifiedAtMs + REPEAT_INTERVAL_MS`.
     */
    fun nextTriggerAtMs(
        nowMs: Long,
        elapsedMs: Long,
        timeEstimateMs: Long,
        lastNotifiedAtMs: Long?,
    ): Long {
        // Example: estimate 1,800,000, elapsed 1,500,000 gives remaining 300,000, so the trigger
        // is now + 300,000; when elapsed is already past the estimate, remaining is negative and
        // is clamped to 0, giving now.
        val remainingMs = timeEstimateMs - elapsedMs
        val byRemaining = nowMs + remainingMs.coerceAtLeast(0L)
        return if (lastNotifiedAtMs != null) {
            // Example: with byRemaining equal to now and a last notice 120,000 ms ago, the result
            // is now + 480,000, keeping notices 10 minutes apart.
            maxOf(byRemaining, lastNotifiedAtMs + REPEAT_INTERVAL_MS)
        } else {
            byRemaining
        }
    }

    /**
     * Whether the elapsed time has reached the estimate, allowing the alarm to fire slightly early.
     */
    fun isReached(elapsedMs: Long, timeEstimateMs: Long): Boolean =
        elapsedMs >= timeEstimateMs - EARLY_TOLERANCE_MS

    fun schedule(
        context: Context,
        estimate: TimeEstimate,
        triggerAtMs: Long,
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent =
            Intent(context, TimeEstimateAlarmReceiver::class.java).apply {
                action = ACTION_TIME_ESTIMATE_EXCEEDED
                putExtra(EXTRA_TASK_ID, estimate.taskId)
                putExtra(EXTRA_TIME_ESTIMATE_MS, estimate.timeEstimateMs)
                putExtra(EXTRA_TITLE, estimate.title)
                putExtra(EXTRA_BODY, estimate.body)
            }
        // FLAG_UPDATE_CURRENT writes the new extras into any existing PendingIntent with this
        // request code and action, so a reschedule carries the latest task data rather than stale
        // extras.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Failures are only logged, so the caller gets no signal and no alarm is pending.
        try {
            // Use an exact alarm when permitted, falling back to inexact if
            // SCHEDULE_EXACT_ALARM is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()
            ) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMs,
                    pendingIntent,
                )
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMs,
                    pendingIntent,
                )
            }
            // The logged delay is measured against the current clock and is negative for a trigger
            // already in the past.
            Log.d(TAG, "Scheduled: taskId=${estimate.taskId}, inMs=${triggerAtMs - System.currentTimeMillis()}")
        } catch (e: RuntimeException) {
            Log.e(TAG, "Failed to schedule time estimate alarm", e)
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Only the component and action are set because PendingIntent matching ignores extras;
        // they must stay equal to schedule's intent or the lookup misses.
        val intent =
            Intent(context, TimeEstimateAlarmReceiver::class.java).apply {
                action = ACTION_TIME_ESTIMATE_EXCEEDED
            }
        // FLAG_NO_CREATE yields null when nothing was scheduled, making cancel a no-op in that
        // case.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            ) ?: return
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup returns
        // null.
        pendingIntent.cancel()
    }

    fun fromIntent(intent: Intent): TimeEstimate? {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return null
        // A missing extra reads as 0, so an absent or non-positive estimate yields null together
        // with a missing task id.
        val timeEstimateMs = intent.getLongExtra(EXTRA_TIME_ESTIMATE_MS, 0L)
        if (timeEstimateMs <= 0L) return null
        return TimeEstimate(
            taskId = taskId,
            timeEstimateMs = timeEstimateMs,
            title = intent.getStringExtra(EXTRA_TITLE) ?: "",
            body = intent.getStringExtra(EXTRA_BODY) ?: "",
        )
    }

    fun showNotification(context: Context, estimate: TimeEstimate) {
        // Channel setup runs on every call, before the notification is built and posted.
        ReminderNotificationHelper.createChannels(context)

        val mainIntent =
            Intent(context, CapacitorMainActivity::class.java).apply {
                // SINGLE_TOP with CLEAR_TOP brings an existing main activity forward instead of
                // stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        val contentIntent =
            PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val notification: Notification =
            NotificationCompat
                .Builder(context, ReminderNotificationHelper.REGULAR_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sp)
                .setContentTitle(estimate.title)
                .setContentText(estimate.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(estimate.body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .build()

        try {
            // The fixed id makes each new notice replace the previous one; without notification
            // permission a SecurityException is logged and nothing is shown.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.e(TAG, "No permission to show notification", e)
        }
    }
}
