/*
 * Ties a run's id and observable state to its coroutine job; cancel invokes onCancel before
 * cancelling the job.
 */
package com.intellij.go.performance.escapeAnalysis.action

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

class GoEscapeAnalysisRunHandle(
  val id: Long,
  val state: StateFlow<GoEscapeAnalysisRunState>,
  private val job: Job,
  private val onCancel: () -> Unit,
) {
  val isCancelled: Boolean
    get() = job.isCancelled

  fun cancel() {
    onCancel()
    job.cancel()
  }
}
