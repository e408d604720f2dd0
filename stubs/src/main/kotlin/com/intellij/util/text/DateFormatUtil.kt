// Stand-in for the IDE platform's date formatting; not the real implementation.
package com.intellij.util.text

import java.text.DateFormat
import java.util.Date

object DateFormatUtil {
  @JvmStatic
  fun formatDateTime(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(time))
}
