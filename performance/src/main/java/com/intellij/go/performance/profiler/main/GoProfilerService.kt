/*
 * Keeps a per-project list of profiler processes that is safe to use across threads. Callers
 * register a process and unregister it again, and readers get a snapshot.
 */
package com.intellij.go.performance.profiler.main

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

/** The profiled processes of a project whose agent answered, while they run. */
@Service(Service.Level.PROJECT)
class GoProfilerService(val serviceScope: CoroutineScope) {
  private val registered = CopyOnWriteArrayList<GoLandProfilerProcess>()

  /**
   * Returns a copy, so iterating it is unaffected by later registrations or removals.
   */
  val processes: List<GoLandProfilerProcess> get() = registered.toList()

  fun registerProcess(process: GoLandProfilerProcess) {
    // addIfAbsent keeps a process from being listed twice when it is registered again.
    registered.addIfAbsent(process)
  }

  fun unregisterProcess(process: GoLandProfilerProcess) {
    registered.remove(process)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): GoProfilerService = project.service()
  }
}
