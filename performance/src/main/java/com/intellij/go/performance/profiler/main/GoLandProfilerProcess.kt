/*
 * Controls a Go profiler that serves HTTP on the loopback address: it starts and stops CPU
 * profiling and downloads profile snapshots as raw bytes. waitUntilReady polls the health
 * endpoint, and availableProfiles stays empty until one of those polls succeeds. Every request
 * runs on Dispatchers.IO and carries the token header added by authorized(). I/O failures are
 * logged and rethrown as ProfilerConnectionException. When the process terminates, the instance
 * removes itself from GoProfilerService.
 */
package com.intellij.go.performance.profiler.main

import com.google.gson.JsonParser
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.RequestBuilder
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class GoLandProfilerProcess(
  val project: Project,
  @NlsSafe val name: String,
  port: Int,
  private val token: String,
  val processHandler: ProcessHandler,
  val processStartMillis: Long,
) {
  internal val baseUrl: String = "http://127.0.0.1:$port"

  @Volatile
  var availableProfiles: Set<String> = emptySet()
    private set

  init {
    // Unregistering on termination keeps the service from holding a process whose endpoints can no
    // longer answer.
    processHandler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        GoProfilerService.getInstance(project).unregisterProcess(this@GoLandProfilerProcess)
      }
    })
  }

  suspend fun startCpuProfiling() {
    postCommand("cpu/start", "start CPU profiling")
  }

  suspend fun stopCpuProfiling() {
    postCommand("cpu/stop", "stop CPU profiling")
  }

  suspend fun fetchCpuProfile(): ByteArray = fetchProfile("cpu/profile", "CPU profile")

  suspend fun fetchHeapSnapshot(): ByteArray = fetchProfile("heap?gc=0", "heap snapshot")

  suspend fun fetchHeapWithGCSnapshot(): ByteArray = fetchProfile("heap?gc=1", "heap with GC snapshot")

  suspend fun fetchAllocsProfile(): ByteArray = fetchProfile("allocs", "allocs profile")

  suspend fun fetchBlockProfile(): ByteArray = fetchProfile("block", "block profile")

  suspend fun fetchMutexProfile(): ByteArray = fetchProfile("mutex", "mutex profile")

  suspend fun fetchGoroutineProfile(): ByteArray = fetchProfile("goroutine", "goroutine profile")

  suspend fun fetchGoroutineLeakProfile(): ByteArray = fetchProfile("goroutineleak", "goroutine leak profile")

  /**
   * It checks termination before each attempt, so it returns false once the process dies. With 30
   * attempts and a 500 ms pause between failures, it can spend 29 pauses (14.5 s) plus request
   * time before the final failure throws.
   */
  suspend fun waitUntilReady(): Boolean {
    val maxAttempts = 30
    val delayMs = 500L

    repeat(maxAttempts) { attempt ->
      if (processHandler.isProcessTerminated) {
        LOG.debug("Process terminated before profiler became ready, skipping health check")
        return false
      }

      try {
        val response = withContext(Dispatchers.IO) {
          HttpRequests.request("$baseUrl/goland/profiler/health").authorized().readString()
        }
        // A malformed health body raises ProfilerParseException, which is not an IOException, so
        // it leaves the loop at once instead of being retried.
        availableProfiles = parseAvailableProfiles(response)
        LOG.debug("Profiler health check succeeded on attempt ${attempt + 1}")
        return true
      }
      catch (e: IOException) {
        // A 403 is thrown on the first attempt. The token never changes for this instance, so
        // later attempts would send the same header.
        if (e is HttpRequests.HttpStatusException && e.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
          LOG.warn("Profiler rejected the IDE's token on $baseUrl")
          throw ProfilerConnectionException("Profiler rejected the IDE's token", e)
        }
        LOG.debug("Profiler health check failed on attempt ${attempt + 1}: ${e.message}")
        // Only the last attempt throws; earlier failures fall through to the delay and try again.
        if (attempt == maxAttempts - 1) {
          LOG.warn("Failed to connect to profiler after $maxAttempts attempts")
          throw ProfilerConnectionException("Failed to connect to profiler", e)
        }
        delay(delayMs.toDuration(DurationUnit.MILLISECONDS))
      }
    }
    return false
  }

  private suspend fun fetchProfile(endpoint: String, label: String): ByteArray {
    return withContext(Dispatchers.IO) {
      try {
        LOG.debug("Fetching $label from profiler")
        // The whole response body is returned in memory; a non-2xx status surfaces as an
        // IOException and is wrapped below.
        HttpRequests.request("$baseUrl/goland/profiler/$endpoint")
          .authorized()
          .readBytes(null)
      }
      catch (e: IOException) {
        LOG.error("Failed to fetch $label", e)
        throw ProfilerConnectionException("Failed to fetch $label", e)
      }
    }
  }

  private suspend fun postCommand(endpoint: String, label: String) {
    withContext(Dispatchers.IO) {
      try {
        LOG.debug("Sending $label command to profiler")
        HttpRequests.post("$baseUrl/goland/profiler/$endpoint", null)
          .authorized()
          .connect { request ->
            val responseCode = (request.connection as HttpURLConnection).responseCode
            // 409 means the profiler is already running
            if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
              throw ProfilerAlreadyRunningException()
            }
            if (responseCode !in 200..299) {
              throw IOException("Server returned HTTP response code: $responseCode")
            }
          }
      }
      catch (e: IOException) {
        LOG.error("Failed to $label", e)
        throw ProfilerConnectionException("Failed to $label", e)
      }
    }
  }

  // Attaches the IDE's token so the profiler accepts the request
  private fun RequestBuilder.authorized(): RequestBuilder = tuner { it.setRequestProperty(PROFILER_TOKEN_HEADER, token) }

  companion object {
    private val LOG = logger<GoLandProfilerProcess>()
    private const val PROFILER_TOKEN_HEADER = "X-Goland-Profiler-Token"

    /**
     * It expects a JSON object such as {"profiles":["cpu","heap"]}, which yields the set {cpu,
     * heap}. linkedSetOf keeps the server's order and drops repeated names. A missing array, a
     * non-object body or a non-string element is logged together with the raw response and
     * rethrown as ProfilerParseException.
     */
    private fun parseAvailableProfiles(response: String): Set<String> {
      return try {
        val json = JsonParser.parseString(response).asJsonObject
        val profiles = checkNotNull(json.getAsJsonArray("profiles")) { "Missing 'profiles' array" }
        profiles.mapTo(linkedSetOf()) { it.asString }
      }
      catch (e: Exception) {
        LOG.error("Failed to parse profiler health response: $response", e)
        throw ProfilerParseException("Failed to parse profiler health response", e)
      }
    }
  }
}
