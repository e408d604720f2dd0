/*
 * Runs the escape, profiler and terminal walkthroughs in insertion order, or only the one named by
 * the second argument. Pictures go under the first argument, `target` by default. exitProcess(0)
 * ends the JVM even if non-daemon threads are still alive.
 */
package com.intellij.go.performance

import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Plays the IDE for the performance part: escape analysis, the pprof profiler and the terminal promotions, each on a stand-in
 * project of its own. Arguments: the output folder for pictures, then optionally which of the three to play.
 */
fun main(args: Array<String>) {
  val outDir = Path.of(args.getOrNull(0) ?: "target")
  val only = args.getOrNull(1)
  val examples = linkedMapOf<String, (Path) -> Unit>(
    "escape" to ::escapeAnalysisExample,
    "profiler" to ::profilerExample,
    "terminal" to ::terminalPromotionExample,
  )
  for ((name, example) in examples) {
    if (only != null && only != name) continue
    println("=== $name")
    example(outDir)
  }
  exitProcess(0)
}
