package com.dortalia.dortalia.service

/**
 * A repeating-task occurrence: the template id [cfgId] and the [day] it falls on.
 */
data class RepeatOccurrenceId(
    val cfgId: String,
    val day: String,
)
