/*
 * Holds the inputs for one escape analysis run. Callers that set only the required fields get
 * build target ".", no environment, no rerun flag, no categories and the executable "go".
 */
package com.intellij.go.performance.escapeAnalysis.action

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

data class GoEscapeAnalysisCommandParams(
  val project: Project,
  val module: Module?,
  val packageDirName: String,
  val packageDirPath: String,
  val buildTarget: String = ".",
  val envVars: Map<String, String> = emptyMap(),
  val isRerun: Boolean = false,
  val enabledCategories: Set<String> = emptySet(),
  val goExecutablePath: String = "go",
)
