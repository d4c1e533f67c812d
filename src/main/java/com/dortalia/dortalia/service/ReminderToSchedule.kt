/*
 * Describes one reminder to schedule by task id, title, time value and whether it is a deadline.
 */
package com.dortalia.dortalia.service

data class ReminderToSchedule(
    val taskId: String,
    val title: String,
    val remindAt: Long,
    val isDeadline: Boolean
)
