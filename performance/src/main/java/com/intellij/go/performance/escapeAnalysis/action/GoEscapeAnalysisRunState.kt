/*
 * Holds the states of one escape analysis run: Loading while a directory is analysed (isRerun
 * marks a repeat), Completed with the output lines and package directory, Cancelled, or Failed
 * with a message.
 */
package com.intellij.go.performance.escapeAnalysis.action

import com.intellij.go.performance.escapeAnalysis.OutputLine

sealed interface GoEscapeAnalysisRunState {
  data class Loading(val packageDirName: String, val packageDirPath: String, val isRerun: Boolean) : GoEscapeAnalysisRunState
  data class Completed(val packageDirName: String, val lines: List<OutputLine>, val pkgDir: String) : GoEscapeAnalysisRunState
  data object Cancelled : GoEscapeAnalysisRunState
  data class Failed(val message: String) : GoEscapeAnalysisRunState
}
