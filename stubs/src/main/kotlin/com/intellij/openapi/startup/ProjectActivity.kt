// Stand-in for the IDE platform's startup activities; not the real implementation.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
