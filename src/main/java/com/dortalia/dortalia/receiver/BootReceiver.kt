/*
 * On boot completion or after this app's package is replaced, this receiver re-registers stored
 * reminder alarms synchronously. It then starts a separate named thread that checks for stored
 * background-sync credentials and, if any exist, asks SyncReminderScheduler to ensure sync is
 * scheduled. Alarm rescheduling finishes before the thread starts.
 */
package com.dortalia.dortalia.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dortalia.dortalia.service.BackgroundSyncCredentialStore
import com.dortalia.dortalia.service.ReminderNotificationHelper
import com.dortalia.dortalia.service.SyncReminderScheduler

class BootReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action matches no branch and is ignored.
        when (val action = intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.d(TAG, "Received $action, re-registering alarms")
                // The returned count is used only for the log line below.
                val count = ReminderNotificationHelper.rescheduleAllFromStore(context)
                Log.d(TAG, "Re-registered $count alarms")

                // The sync scheduling check runs on a background thread, off the receiver caller.
                val appContext = context.applicationContext
                Thread({
                    try {
                        // When no credentials are stored, nothing is scheduled.
                        if (BackgroundSyncCredentialStore.hasAnyCredentials(appContext)) {
                            SyncReminderScheduler.ensureScheduled(appContext)
                        }
                    } catch (e: Exception) {
                        // A failure is logged and the thread ends.
                        Log.e(TAG, "Background sync scheduling check failed", e)
                    }
                }, "boot-sync-schedule-check").start()
            }
        }
    }
}
