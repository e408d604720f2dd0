// Stand-in for the IDE platform's HTTP requests; not the real implementation.
package com.intellij.util.io

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

object HttpRequests {
  @JvmStatic fun request(url: String): RequestBuilder = RequestBuilder(url, "GET", null)

  @JvmStatic fun post(url: String, contentType: String?): RequestBuilder = RequestBuilder(url, "POST", contentType)

  class HttpStatusException(message: String, val statusCode: Int) : IOException(message)

  class Request(val connection: URLConnection)
}

class RequestBuilder(private val url: String, private val method: String, private val contentType: String?) {
  private val tuners = mutableListOf<(URLConnection) -> Unit>()

  fun tuner(tuner: (URLConnection) -> Unit): RequestBuilder = apply { tuners += tuner }

  /** Opens the connection and hands it to [processor]; the response status is left to the processor. */
  fun <T> connect(processor: (HttpRequests.Request) -> T): T {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 10_000
    connection.readTimeout = 60_000
    contentType?.let { connection.setRequestProperty("Content-Type", it) }
    tuners.forEach { it(connection) }
    try {
      return processor(HttpRequests.Request(connection))
    }
    finally {
      connection.disconnect()
    }
  }

  /**
   * The indicator is ignored here, so nothing reports progress or can cancel the read; the
   * platform's request reports progress to the indicator it is given and checks it for
   * cancellation.
   */
  fun readBytes(@Suppress("UNUSED_PARAMETER") indicator: Any?): ByteArray = connect { request ->
    val connection = request.connection as HttpURLConnection
    val code = connection.responseCode
    if (code !in 200..299) throw HttpRequests.HttpStatusException("Request to $url failed with status $code", code)
    connection.inputStream.use { it.readBytes() }
  }

  /**
   * This always decodes the body as UTF-8, whatever charset the response's Content-Type names; the
   * platform's request takes the charset from that header and falls back to UTF-8.
   */
  fun readString(): String = readBytes(null).toString(Charsets.UTF_8)
}
