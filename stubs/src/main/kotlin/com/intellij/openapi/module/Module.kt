// Stand-in for the IDE platform's modules; not the real implementation.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class Module(val name: String, val project: Project)
