// Stand-in for the IDE platform's execution-environment (Eel) provider, for the local machine only; not the real implementation.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.LocalEelDescriptor
import com.intellij.platform.eel.path.EelPath
import java.nio.file.Path

/**
 * Always the local machine here, unlike the platform, which gives the project's own environment
 * (for example WSL).
 */
@Suppress("UnusedReceiverParameter")
fun Project.getEelDescriptor(): EelDescriptor = LocalEelDescriptor

fun EelPath.asNioPath(): Path = Path.of(toString())

fun Path.asEelPath(): EelPath = EelPath.parse(toAbsolutePath().toString(), LocalEelDescriptor)
