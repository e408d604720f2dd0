// Stand-in for the Go language layer's SDK versions; not the real implementation.
package com.selradex.sdk

/** A Go language version (major.minor); [UNKNOWN] and [GO_DEVEL] stand for an unreadable and a development version. */
class GoSdkVersion private constructor(val major: Int, val minor: Int, private val text: String) : Comparable<GoSdkVersion> {
  override fun compareTo(other: GoSdkVersion): Int = compareValuesBy(this, other, { it.major }, { it.minor })
  override fun equals(other: Any?) = other is GoSdkVersion && other.major == major && other.minor == minor
  override fun hashCode() = major * 1000 + minor
  override fun toString() = text

  companion object {
    @JvmField val UNKNOWN = GoSdkVersion(-1, 0, "unknown")
    @JvmField val GO_DEVEL = GoSdkVersion(Int.MAX_VALUE, 0, "devel")
    @JvmField val GO_1_25 = of(1, 25)
    @JvmField val GO_1_26 = of(1, 26)

    fun of(major: Int, minor: Int) = GoSdkVersion(major, minor, "$major.$minor")

    private val VERSION = Regex("""^(?:go)?(\d+)\.(\d+).*""")

    /** The language version of a release name such as `go1.26.1` or `go1.27rc1`; `devel...` is [GO_DEVEL]. */
    @JvmStatic
    fun fromText(text: String): GoSdkVersion {
      if (text.startsWith("devel") || text.startsWith("godevel")) return GO_DEVEL
      val match = VERSION.matchEntire(text.trim()) ?: return UNKNOWN
      return of(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }
  }
}
