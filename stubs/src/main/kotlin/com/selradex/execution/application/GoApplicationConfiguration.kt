// Stand-in for the Go language layer's application run configuration; not the real implementation.
package com.selradex.execution.application

import com.intellij.openapi.project.Project
import com.selradex.execution.GoBuildingRunConfiguration

/** Runs the main package in [workingDirectory]. */
class GoApplicationConfiguration(project: Project, name: String, workingDirectory: String) : GoBuildingRunConfiguration(project, name, workingDirectory)
