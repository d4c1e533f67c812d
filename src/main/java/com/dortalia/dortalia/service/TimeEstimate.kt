/*
 * Holds what one time-estimate notice needs: task id, threshold, title and body.
 */
package com.dortalia.dortalia.service

data class TimeEstimate(
  val taskId: String,
  /** timeSpent threshold in ms at which the exceeded notification should appear. */
  val timeEstimateMs: Long,
  val title: String,
  val body: String,
)
