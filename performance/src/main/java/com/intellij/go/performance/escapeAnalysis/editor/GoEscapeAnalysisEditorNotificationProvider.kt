/*
 * Shows a bar on Go files that the displayed analysis covers, and provides the regex that splits a
 * flow step into its location and message. collectNotificationData returns null for any other
 * file, so no panel is built for it. For a covered file it returns a factory that builds one panel
 * per editor. Clicking the panel's link first logs a close from the editor notification, then asks
 * GoEscapeAnalysisService to close the selected results tab.
 */
package com.intellij.go.performance.escapeAnalysis.editor

import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.statistics.GoEscapeAnalysisUsageCollector
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.selradex.GoFileType
import java.util.function.Function
import javax.swing.JComponent

/** Splits a flow step such as `main.go:9:9: from &p (address-of)` into its location and its message. */
internal val FILE_LOC_SPLIT = Regex("""(\S+:\d+:\d+):?\s*(.*)""")

/** On a Go file that the shown escape analysis covers: a bar saying so, whose link closes the results. */
class GoEscapeAnalysisEditorNotificationProvider : EditorNotificationProvider {
  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
    val service = project.service<GoEscapeAnalysisService>()
    // Both checks must pass: the file type must be the Go type and the file's NIO path must be
    // among the service's analyzed paths.
    if (file.fileType != GoFileType.INSTANCE || file.toNioPath() !in service.analyzedFilePaths) return null
    return Function {
      EditorNotificationPanel().apply {
        text = GoPerformanceBundle.message("go.escape.analysis.notification.text")
        createActionLabel(GoPerformanceBundle.message("go.escape.analysis.notification.close")) {
          // Logging comes before closing, so the event is recorded even though closing removes the
          // results that made the bar appear.
          GoEscapeAnalysisUsageCollector.triggerClose(project, GoEscapeAnalysisUsageCollector.Place.EDITOR_NOTIFICATION)
          service.closeSelectedTab()
        }
      }
    }
  }
}
