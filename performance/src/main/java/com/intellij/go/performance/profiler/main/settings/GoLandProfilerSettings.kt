/*
 * Application-wide rates given to the agent. 512 * 1024 means one memory sample per 524288
 * allocated bytes.
 */
package com.intellij.go.performance.profiler.main.settings

import com.intellij.openapi.components.Service

/** The sampling the agent applies: the runtime's memory rate; block and mutex record every event, as `go test` does. */
@Service(Service.Level.APP)
class GoLandProfilerSettings {
  var memProfileRate: Int = 512 * 1024
  var blockProfileRate: Int = 1
  var mutexProfileFraction: Int = 1
}
