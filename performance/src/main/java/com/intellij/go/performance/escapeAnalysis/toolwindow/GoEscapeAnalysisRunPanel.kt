/*
 * Builds a form with a package directory field, an environment field and a Run button. Run turns
 * the fields into GoEscapeAnalysisCommandParams and starts an analysis with the categories that
 * GoEscapeAnalysisService currently has enabled.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow

import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandParams
import com.intellij.go.performance.escapeAnalysis.toolwindow.settings.runEscapeAnalysis
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.GridLayout
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

fun GoEscapeAnalysisRunPanel(project: Project): JComponent {
  // Starts with the project's base path, or empty when the project has none.
  val packageDir = JTextField(project.basePath.orEmpty(), 30)
  val environment = JTextField(30)
  val run = JButton(GoPerformanceBundle.message("go.escape.analysis.run")).apply {
    addActionListener {
      // The text is trimmed and resolved against the working directory; e.g. " ./src/../pkg "
      // becomes <working dir>/pkg, with the directory name "pkg".
      val dir = Path.of(packageDir.text.trim()).toAbsolutePath().normalize()
      // Entries are split on whitespace or semicolons and only those with '=' are kept, split at
      // the first '='; e.g. "A=1; B=x=y junk" gives A=1 and B=x=y, and a repeated name keeps its
      // last value.
      val envVars = environment.text.split(Regex("""[\s;]+""")).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
      val categories = project.service<GoEscapeAnalysisService>().getEnabledCategories()
      runEscapeAnalysis(GoEscapeAnalysisCommandParams(project, null, dir.fileName.toString(), dir.toString(), envVars = envVars, enabledCategories = categories))
    }
  }
  val form = JPanel(GridLayout(0, 1, 0, 4))
  // The label message keys are built from these suffixes, and each label is tied to its field.
  for ((key, field) in listOf("run.dir" to packageDir, "run.env" to environment)) {
    form.add(JLabel(GoPerformanceBundle.message("go.escape.analysis.$key")).apply { labelFor = field })
    form.add(field)
  }
  form.add(run)
  return JPanel(BorderLayout()).apply {
    border = JBUI.Borders.empty(8)
    add(form, BorderLayout.NORTH)
  }
}
