// Stand-in for the IDE platform's process handling; not the real implementation.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.nio.charset.Charset
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object ProcessOutputTypes {
  @JvmField val SYSTEM = Key.create<Any>("system")
  @JvmField val STDOUT = Key.create<Any>("stdout")
  @JvmField val STDERR = Key.create<Any>("stderr")
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0) : EventObject(processHandler)

/**
 * Lacks processWillTerminate, which the platform's listener also has.
 */
interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)

  @Volatile var isProcessTerminated: Boolean = false
    private set
  @Volatile var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) { listeners += listener }
  fun removeProcessListener(listener: ProcessListener) { listeners -= listener }

  /** Starts reporting: listeners hear of the start, then of the output and the end. */
  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  /**
   * Abstract here; in the platform the base class implements destroyProcess, telling listeners the
   * process will terminate and then calling destroyProcessImpl.
   */
  abstract fun destroyProcess()

  fun waitFor(timeoutMs: Long = Long.MAX_VALUE): Boolean = terminated.await(timeoutMs, TimeUnit.MILLISECONDS)

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  protected fun notifyProcessTerminated(code: Int) {
    exitCode = code
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = code)) }
    terminated.countDown()
  }
}

/** Reports a running OS process: its output line by line as it comes, then its exit code. */
open class OSProcessHandler(val process: Process, val commandLine: String) : ProcessHandler() {
  @Volatile var isDestroyed: Boolean = false
    private set

  override fun startNotify() {
    super.startNotify()
    val readers = listOf(process.inputStream to ProcessOutputTypes.STDOUT, process.errorStream to ProcessOutputTypes.STDERR).map { (stream, type) ->
      thread(isDaemon = true, name = "output of $commandLine") {
        stream.bufferedReader(Charset.defaultCharset()).useLines { lines -> lines.forEach { notifyTextAvailable(it + "\n", type) } }
      }
    }
    thread(isDaemon = true, name = "waiting for $commandLine") {
      val code = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(code)
    }
  }

  override fun destroyProcess() {
    isDestroyed = true
    process.descendants().forEach { it.destroy() }
    process.destroy()
  }
}
