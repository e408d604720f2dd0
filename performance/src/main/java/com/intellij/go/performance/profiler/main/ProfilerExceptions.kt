/*
 * Exception types thrown for failures of the profiler agent client.
 */
package com.intellij.go.performance.profiler.main

/** The agent could not be reached, refused the request or failed it. */
class ProfilerConnectionException(message: String, cause: Throwable?) : Exception(message, cause)

/** CPU profiling was started while it already ran; not an IOException, so callers see it as such. */
class ProfilerAlreadyRunningException : Exception("CPU profiling is already running")

/**
 * Carries a message and an optional cause, in the same way as ProfilerConnectionException.
 */
class ProfilerParseException(message: String, cause: Throwable?) : Exception(message, cause)
