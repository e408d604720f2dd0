// Stand-in for the IDE platform's command lines; not the real implementation.
package com.intellij.execution.target

import java.io.File

class TargetedCommandLineBuilder(val exePath: String, val workingDirectory: String?) {
  val environmentVariables = linkedMapOf<String, String>()

  fun addEnvironmentVariable(name: String, value: String) { environmentVariables[name] = value }

  fun startProcess(): Process = ProcessBuilder(exePath).directory(workingDirectory?.let(::File)).apply { environment() += environmentVariables }.start()
}
