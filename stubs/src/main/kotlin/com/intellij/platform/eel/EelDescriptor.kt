// Stand-in for the IDE platform's execution-environment (Eel) layer, for the local machine only; not the real implementation.
package com.intellij.platform.eel

enum class EelOsFamily { Windows, Posix }

interface EelDescriptor {
  val osFamily: EelOsFamily
}

object LocalEelDescriptor : EelDescriptor {
  override val osFamily = if (System.getProperty("os.name").startsWith("Windows")) EelOsFamily.Windows else EelOsFamily.Posix
}
