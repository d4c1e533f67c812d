package com.dortalia.dortalia.service

/**
 * Records when a process exit happened and whether the user requested it.
 */
data class ProcessExit(
  val timestamp: Long,
  val userRequested: Boolean,
)
