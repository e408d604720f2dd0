// Stand-in for the Go language layer's SDK download list; not the real implementation.
package com.selradex.sdk.download

import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.selradex.sdk.GoSdkVersion
import java.net.URL

/** Names the released-versions list (the Go download-list JSON); runs and tests point it at a local file. */
const val GO_VERSIONS_URL_PROPERTY = "go.sdk.versions.url"

private val LOG = Logger.getInstance("#com.selradex.sdk.download")

/**
 * The newest language version in the released-versions list, skipping unstable releases unless [includeRC];
 * null when the list cannot be read or names nothing usable.
 */
fun getLatestGoSdkVersion(project: Project?, includeRC: Boolean): GoSdkVersion? {
  val url = System.getProperty(GO_VERSIONS_URL_PROPERTY) ?: return null
  return try {
    JsonParser.parseString(URL(url).readText()).asJsonArray
      .map { it.asJsonObject }
      .filter { includeRC || it.get("stable")?.asBoolean == true }
      .map { GoSdkVersion.fromText(it.get("version").asString) }
      .maxOrNull()
  }
  catch (e: Exception) {
    LOG.warn("Cannot read the Go versions list from $url", e)
    null
  }
}
