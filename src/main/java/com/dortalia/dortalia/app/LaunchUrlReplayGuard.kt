/*
 * Detects when an Activity's launch intent is a re-delivery of the previous launch after a package
 * update rather than a new one. shouldDispatchFreshLaunch first reads the stored record of the
 * last launch. It then builds a record for the current intent and compares the two via isReplay
 * against the package's last update time. Finally it overwrites the stored record with the current
 * one before returning.
 */
package com.dortalia.dortalia.app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Decides whether the Activity's launch intent is a fresh launch that should be
 * dispatched (returns true) or a replay of a launch that was already handled
 * (returns false).
 *
 * The last launch URI (as a hash), its task id and its launch time are kept in
 * SharedPreferences and compared against the current intent on each call.
 */
object LaunchUrlReplayGuard {
  private const val PREFS_NAME = "DortaLiaLaunchUrl"
  private const val KEY_URI_HASH = "BASE_URI_HASH"
  private const val KEY_TASK_ID = "BASE_URI_TASK_ID"
  private const val KEY_LAUNCHED_AT = "BASE_URI_LAUNCHED_AT"

  data class LaunchRecord(val uriHash: Int, val taskId: Int, val launchedAtMs: Long)

  fun shouldDispatchFreshLaunch(activity: Activity): Boolean {
    val prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
    /**
     * Only the hash key is checked for presence; a missing task id or time then falls back to -1
     * or 0.
     */
    val stored = if (prefs.contains(KEY_URI_HASH))
      LaunchRecord(
        prefs.getInt(KEY_URI_HASH, 0),
        prefs.getInt(KEY_TASK_ID, -1),
        prefs.getLong(KEY_LAUNCHED_AT, 0L),
      )
    else null

    val launch = launchRecordOf(activity.intent?.data?.toString(), activity.taskId, System.currentTimeMillis())
    /**
     * Evaluated before the preferences are rewritten, so the comparison always sees the previous
     * launch. For example, stored hash H, task 5, time 1000, and an update at 2000 with the same
     * URI and task means a replay, so the method returns false.
     */
    val isReplay = isReplay(stored, launch, packageUpdatedAtMs(activity))

    /**
     * The current time is stored even after a replay, so an identical later launch counts as a
     * replay only if the package is updated again after it.
     */
    prefs.edit().also { edit ->
      if (launch == null) {
        // An intent without a data URI clears the record, so the next launch has nothing to match
        // and is treated as fresh.
        edit.remove(KEY_URI_HASH).remove(KEY_TASK_ID).remove(KEY_LAUNCHED_AT)
      } else {
        edit.putInt(KEY_URI_HASH, launch.uriHash)
          .putInt(KEY_TASK_ID, launch.taskId)
          .putLong(KEY_LAUNCHED_AT, launch.launchedAtMs)
      }
    }.apply()

    return !isReplay
  }

  // Pure: callers pass `nowMs`, so no clock is read here.
  internal fun launchRecordOf(uri: String?, taskId: Int, nowMs: Long): LaunchRecord? =
    uri?.let { LaunchRecord(it.hashCode(), taskId, nowMs) }

  // A replay is reported only when a stored launch exists, the new launch matches its
  // URI hash and task id, and the package was updated after the stored launch time.
  internal fun isReplay(stored: LaunchRecord?, launch: LaunchRecord?, packageUpdatedAtMs: Long): Boolean =
    stored != null
      && launch != null
      && launch.uriHash == stored.uriHash
      && launch.taskId == stored.taskId
      && packageUpdatedAtMs > stored.launchedAtMs

  private fun packageUpdatedAtMs(context: Context): Long {
    val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.PackageInfoFlags.of(0),
      )
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, 0)
    }
    // lastUpdateTime is in epoch milliseconds, the same base as the System.currentTimeMillis value
    // stored as launchedAtMs.
    return info.lastUpdateTime
  }
}
