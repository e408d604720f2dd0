// Stand-in for the IDE platform's project ids (how a frontend names a backend project); not the real implementation.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key

data class ProjectId(val value: String)

private val PROJECT_ID = Key.create<ProjectId>("ProjectId")

fun Project.projectId(): ProjectId = synchronized(this) {
  getUserData(PROJECT_ID) ?: ProjectId(java.util.UUID.randomUUID().toString()).also { putUserData(PROJECT_ID, it) }
}

/** The open project with this id; an id of no open project is an error. */
fun ProjectId.findProject(): Project =
  ProjectManager.getInstance().openProjects.firstOrNull { it.projectId() == this } ?: error("No open project with id $value")
