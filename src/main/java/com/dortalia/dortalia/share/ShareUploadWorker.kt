/*
 * Runs the upload for one share as a WorkManager job. enqueue builds a one-time request keyed by
 * the share id, waits 30 seconds and runs only on a connected network. doWork passes the id to
 * ShareUploader.attempt and turns the returned Outcome into a WorkManager Result. The job name
 * comes from workName, so enqueue and cancel act on the same single job per share. WorkManager
 * spaces out the retries, while this class counts the runs and releases the share once the limit
 * is reached.
 */
package com.dortalia.dortalia.share

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Uploads one share from the inbox once the network is available.
 *
 * Every run ends in one of the [ShareUploader.Outcome]s:
 *
 *  - the upload worked → [ShareUploader] acknowledged the entry, nothing
 *    more to do here;
 *  - nothing could be uploaded from here (no capture key, no sync
 *    credentials, nothing uploadable, or the server refused it) → it was
 *    *released* back to the inbox by [ShareUploader]. Nothing needs to
 *    retry here;
 *  - the upload itself didn't go through (offline, timeout, 5xx, 429, or
 *    an unexpected error) → WorkManager runs this worker again once the
 *    network is back (`CONNECTED` constraint), until [MAX_ATTEMPTS] runs
 *    have been used up; then the share is released.
 */
class ShareUploadWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        // With no id there is nothing to upload, so the job ends as success instead of retrying
        // forever.
        val id = inputData.getString(KEY_ID) ?: return Result.success()

        val outcome =
            try {
                ShareUploader.attempt(applicationContext, id)
            } catch (e: Exception) {
                Log.e(TAG, "Share $id upload attempt failed", e)
                // Any exception is treated as a passing failure, including one that attempt
                // rethrows after ending its upload.
                ShareUploader.Outcome.RETRY
            }

        return when (outcome) {
            ShareUploader.Outcome.DONE, ShareUploader.Outcome.RELEASED -> Result.success()
            ShareUploader.Outcome.RETRY -> {
                // runAttemptCount starts at 0, so the run that sees 11 is the twelfth; with
                // MAX_ATTEMPTS 12 it releases the share instead of asking for a thirteenth run.
                if (runAttemptCount + 1 >= MAX_ATTEMPTS) {
                    Log.d(TAG, "Share $id upload gave up after $MAX_ATTEMPTS attempts")
                    // The release happens here because WorkManager never runs a job again after it
                    // returns success.
                    ShareUploader.release(applicationContext, id)
                    Result.success()
                } else {
                    Result.retry()
                }
            }
        }
    }

    companion object {
        private const val TAG = "SP_SHARE"
        private const val KEY_ID = "captureId"

        // After this many runs the share is handed back to the inbox
        // instead of being retried again.
        private const val MAX_ATTEMPTS = 12

        /**
         * enqueue and cancel both build the name from the id, so each share has one unique job.
         */
        private fun workName(id: String) = "share-upload-$id"

        fun enqueue(
            context: Context,
            id: String,
        ) {
            try {
                // Exponential backoff starts at 30 seconds and roughly doubles for each retry, on
                // top of the 30 second initial delay.
                val request = OneTimeWorkRequestBuilder<ShareUploadWorker>()
                    .setInputData(workDataOf(KEY_ID to id))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setInitialDelay(30, TimeUnit.SECONDS)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()

                // With KEEP, enqueuing an id that already has pending or running work does
                // nothing, so calling it more than once does not duplicate uploads.
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(workName(id), ExistingWorkPolicy.KEEP, request)
            } catch (e: Exception) {
                // A scheduling failure is only logged, and the caller gets no sign that it failed.
                Log.e(TAG, "Failed to schedule share upload $id", e)
            }
        }

        /** Cancels the scheduled upload for this share. */
        fun cancel(
            context: Context,
            id: String,
        ) {
            try {
                WorkManager.getInstance(context.applicationContext)
                    .cancelUniqueWork(workName(id))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to cancel share upload $id", e)
            }
        }
    }
}
