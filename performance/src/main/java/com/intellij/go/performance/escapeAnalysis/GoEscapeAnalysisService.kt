/*
 * Project-level service that turns escape-analysis runs into tool-window tabs and editor
 * annotations. A run handle's state flow is collected on the main dispatcher. Loading shows a
 * loading tab. Completed builds the result items off the UI thread, then swaps in a results tab.
 * Cancelled and Failed remove the loading tab. Each results tab keeps its own output lines,
 * package directory and category filter in tabDataMap. Selecting a tab copies that data into
 * activeAnalysis, which getAllocationsForFile reads when refreshAllEditors stores per-file state
 * and reapplies highlights. The tab listener and the settings and file-open subscriptions are
 * registered once per content manager, before any tab is added.
 */
package com.intellij.go.performance.escapeAnalysis

import com.selradex.psi.GoFile
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandParams
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandRunner
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisRunHandle
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisRunState
import com.intellij.go.performance.escapeAnalysis.editor.highlighting.GoEscapeAnalysisHighlighter
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType
import com.intellij.go.performance.escapeAnalysis.statistics.GoEscapeAnalysisUsageCollector
import com.intellij.go.performance.escapeAnalysis.toolwindow.GoEscapeAnalysisLoadingPanel
import com.intellij.go.performance.escapeAnalysis.toolwindow.GoEscapeAnalysisResultsPanel
import com.intellij.go.performance.escapeAnalysis.toolwindow.TREE_KEY
import com.intellij.go.performance.escapeAnalysis.toolwindow.escapeAnalysisTabName
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisResultsBuilder
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisTreeBuilder
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotifications
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.text.DateFormatUtil
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key

/**
 * One instance per project. The volatile fields are read from coroutines and listeners as well as
 * UI code, so each reader copies the value it needs into a local before using it.
 */
@Service(Service.Level.PROJECT)
class GoEscapeAnalysisService(private val project: Project, private val scope: CoroutineScope) {
  /**
   * Data behind the current editor annotations. It is replaced as a whole by updateActiveAnalysis
   * and never mutated, so a caller that reads it once gets lines, package directory and path index
   * that belong together.
   */
  @Volatile
  internal var activeAnalysis: ActiveAnalysisData = ActiveAnalysisData.EMPTY
    private set
  /**
   * Filter used when no results tab is selected or the tab has no data. It also seeds a new
   * results tab unless a re-run filter is pending.
   */
  @Volatile
  private var defaultCategories: Set<String> = DEFAULT_ENABLED_CATEGORIES
  /**
   * One builder shared by every results panel this service creates.
   */
  private val treeBuilder = GoEscapeAnalysisTreeBuilder()
  /**
   * Per-tab output and filter. An entry is removed when its tab is closed or replaced, and the
   * whole map is cleared when a different content manager gets registered.
   */
  private val tabDataMap = ConcurrentHashMap<Content, TabData>()
  /**
   * Results tab whose data is currently in activeAnalysis; null after clearOutput or when that tab
   * is replaced.
   */
  @Volatile
  private var selectedTab: Content? = null
  /**
   * Content manager the listeners are attached to; comparing against it keeps registration to once
   * per manager.
   */
  private var registeredContentManager: ContentManager? = null
  /**
   * Loading tab of the newest run, or null once it has been replaced or removed.
   */
  private var loadingContent: Content? = null
  // Tab to replace once results arrive; null means the results tab is added as a new tab
  private var pendingReplace: Content? = null
  // Filter to carry over to the next tab created after a re-run
  private var pendingRerunFilter: Set<String>? = null

  /**
   * Handle of the newest run. Starting a run with a different id cancels this one.
   */
  @Volatile
  private var currentRun: GoEscapeAnalysisRunHandle? = null

  /**
   * Coroutine collecting the newest run's states; it is cancelled before a new one is launched, so
   * only one run drives the UI.
   */
  @Volatile
  private var currentObserver: Job? = null

  /**
   * Read through the activeAnalysis snapshot, so it follows whichever results tab was selected
   * last.
   */
  val analyzedFilePaths: Set<Path>
    get() = activeAnalysis.analyzedFilePaths

  fun getCategories(): List<String> = KNOWN_CATEGORIES

  /**
   * Uses the selected tab's filter when it has one, otherwise the default filter.
   */
  fun getEnabledCategories(): Set<String> =
    selectedTab?.let { tabDataMap[it]?.enabledCategories } ?: defaultCategories

  fun getEnabledCategories(content: Content): Set<String> =
    tabDataMap[content]?.enabledCategories ?: defaultCategories

  /**
   * Reads only the default filter, not the selected tab's, unlike getEnabledCategories.
   */
  fun getEnabledCategoryTypes(): List<GoEscapeAnalysisEventType> =
    GoEscapeAnalysisEventType.entries.filter { it.categoryName in defaultCategories }

  /**
   * False after clearOutput, because the output lines are then empty.
   */
  fun hasOutput(): Boolean = activeAnalysis.outputLines.isNotEmpty()

  /**
   * Builds the path index once here, so lookups in getAllocationsForFile need no further
   * resolution.
   */
  internal fun updateActiveAnalysis(outputLines: List<OutputLine>, packageDir: String) {
    activeAnalysis = ActiveAnalysisData.of(outputLines, packageDir)
  }

  /**
   * Changes the selected tab's filter if there is one, otherwise the default filter, and then
   * signals the settings service.
   */
  fun toggleCategory(category: String, enabled: Boolean) {
    val tab = selectedTab?.let { tabDataMap[it] }
    if (tab != null) {
      tab.enabledCategories = withCategory(tab.enabledCategories, category, enabled)
    }
    else {
      defaultCategories = withCategory(defaultCategories, category, enabled)
    }
    project.service<GoEscapeAnalysisSettings>().notifyChanged()
  }

  /**
   * An unknown tab is ignored, and no change is signalled.
   */
  fun toggleCategory(content: Content, category: String, enabled: Boolean) {
    val tab = tabDataMap[content] ?: return
    tab.enabledCategories = withCategory(tab.enabledCategories, category, enabled)
    project.service<GoEscapeAnalysisSettings>().notifyChanged()
  }

  /**
   * Returns a new immutable set rather than editing one, so earlier readers keep the set they saw;
   * adding a present category or removing an absent one leaves the contents unchanged.
   */
  private fun withCategory(categories: Set<String>, category: String, enabled: Boolean): Set<String> =
    if (enabled) categories + category else categories - category

  /**
   * Groups the file's events by line, then by column; events at the same position keep their
   * output order. For example, events at 12:5, 12:5 and 12:9 become {12: {5: [a, b], 9: [c]}}.
   * Only categories enabled in getEnabledCategories are kept.
   */
  fun getAllocationsForFile(absoluteFilePath: String): Map<Int, Map<Int, List<GoEscapeAnalysisState.Allocation>>> {
    val current = activeAnalysis
    // Made absolute and normalized so that, for example, /w/pkg/../pkg/a.go and /w/pkg/a.go look
    // up the same entry.
    val absolutePath = Path.of(absoluteFilePath).toAbsolutePath().normalize()
    val lines = current.outputLinesByPath[absolutePath] ?: return emptyMap()
    val packageDirNormalized = Path.of(current.packageDir).normalize()
    val enabledCategories = getEnabledCategories()

    val byLine = HashMap<Int, HashMap<Int, MutableList<GoEscapeAnalysisState.Allocation>>>()
    for (line in lines) {
      // An event without both a line and a column cannot be placed in the editor.
      val lineNumber = line.line ?: continue
      val columnNumber = line.column ?: continue
      // Skip unclassified events that carry no code.
      if (line.eventType == GoEscapeAnalysisEventType.Other && line.code == null) continue

      val category = line.eventType.categoryName
      // An event whose category is filtered out is skipped before any allocation is built.
      if (category !in enabledCategories) continue

      // Flow steps reported relative to the package are resolved here so navigation gets a usable
      // path.
      val resolvedFlowChain = line.flowChain.map { step -> step.withResolvedPath(packageDirNormalized) }

      val allocation = GoEscapeAnalysisState.Allocation(lineNumber, columnNumber, category, line.text, line.endLine, line.endColumn, resolvedFlowChain, line.code)
      val columnMap = byLine.getOrPut(lineNumber) { HashMap() }
      columnMap.getOrPut(columnNumber) { mutableListOf() }.add(allocation)
    }
    return byLine
  }

  // Resolves the step's file path against the package directory; an unresolvable path is dropped.
  private fun GoEscapeAnalysisState.FlowStep.withResolvedPath(packageDirPath: Path): GoEscapeAnalysisState.FlowStep {
    // A step without a path is returned unchanged.
    val path = filePath ?: return this
    val resolved = resolvePath(path, isAbsolutePath, packageDirPath) ?: return copy(filePath = null)
    return copy(filePath = resolved.toString())
  }

  /**
   * Returns the new loading tab, or null when the project is disposed or the tool window is
   * missing. It also records the tab as both loadingContent and pendingReplace.
   */
  fun showLoadingTab(packageDirName: String, packageDirPath: String, isRerun: Boolean = false, onCancelBuild: () -> Unit = {}): Content? {
    if (project.isDisposed) return null
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Go Optimization") ?: return null
    val contentManager = toolWindow.contentManager

    ensureListenerRegistered(contentManager)

    // The panel's close action removes the tab only if it is still the current loading tab and
    // still present, and it clears pendingReplace so the results get a tab of their own.
    val loadingPanel = GoEscapeAnalysisLoadingPanel(packageDirPath) {
      val current = loadingContent
      if (current != null && contentManager.getIndexOfContent(current) >= 0) {
        loadingContent = null
        pendingReplace = null
        contentManager.removeContent(current, true)
      }
    }
    val content = ContentFactory.getInstance().createContent(
      loadingPanel,
      escapeAnalysisTabName(packageDirName), false
    )
    content.isCloseable = true
    // The marker keeps the tab listener from clearing annotations when this tab, which has no tab
    // data, is selected.
    content.putUserData(LOADING_TAB, true)
    // Disposing the tab runs onCancelBuild; observeRun passes a callback that cancels the run.
    content.setDisposer { onCancelBuild() }

    // Replace the previous escape-analysis result tab for re-runs
    val toReplace = if (isRerun) (loadingContent ?: selectedTab) else loadingContent

    // Save the current filter so the new result tab initialises with the same one
    pendingRerunFilter = if (isRerun) selectedTab?.let { tabDataMap[it]?.enabledCategories } ?: pendingRerunFilter else null

    // On a re-run, the selected results tab is replaced at its index. Otherwise only a leftover
    // loading tab is replaced, and a fresh run adds a new tab.
    replaceOrAddContent(contentManager, toReplace, content)
    contentManager.setSelectedContent(content)
    toolWindow.show()
    toolWindow.activate(null)

    // Both fields point at the new tab, so displayLines swaps its results into the same tab
    // position.
    loadingContent = content
    pendingReplace = content
    return content
  }

  /**
   * Passing the run's own tab lets a stale run leave a newer run's loading tab alone.
   */
  internal fun analysisCancelled(runTab: Content?) {
    if (project.isDisposed) return
    removeLoadingTab(runTab)
  }

  /**
   * Removes the loading tab and reports the failure to the user via a notification.
   */
  internal fun analysisFailed(detail: String, runTab: Content?) {
    // The notification group lookup and notify are null-safe, so a missing group only skips the
    // message.
    if (project.isDisposed) return
    removeLoadingTab(runTab)
    NotificationGroupManager.getInstance().getNotificationGroup("Go Optimization")?.createNotification(
      GoPerformanceBundle.message("go.escape.analysis.error.failed", detail),
      NotificationType.ERROR
    )?.notify(project)
  }

  /**
   * When runTab is given and is no longer the current loading tab, a newer run owns the UI and
   * nothing is changed. A null runTab removes whatever loading tab is current.
   */
  private fun removeLoadingTab(runTab: Content?) {
    val current = loadingContent
    if (runTab != null && current != runTab) return
    loadingContent = null
    pendingReplace = null
    val contentManager = registeredContentManager
    // The tab may already have been closed by the user, so removal is guarded by an index check.
    if (current != null && contentManager != null && contentManager.getIndexOfContent(current) >= 0) {
      contentManager.removeContent(current, true)
    }
  }

  /**
   * activeAnalysis is updated at once. The result items are built in the service scope, and the
   * tab is created on the UI thread.
   */
  internal fun displayLines(packageDirName: String, parsedLines: List<OutputLine>, pkgDir: String, runTab: Content?) {
    updateActiveAnalysis(parsedLines, pkgDir)

    scope.launch {
      val allItems = try {
        if (project.isDisposed) return@launch
        project.service<GoEscapeAnalysisResultsBuilder>().build(parsedLines, pkgDir)
      }
      catch (e: Exception) {
        // Cancellation and other control-flow exceptions propagate. Any other failure is logged
        // and reported through analysisFailed, which removes this run's loading tab.
        rethrowControlFlowException(e)
        LOG.warn("Failed to build escape analysis results for " + pkgDir, e)
        withContext(Dispatchers.EDT) { analysisFailed(e.message ?: e.javaClass.simpleName, runTab) }
        return@launch
      }

      withContext(Dispatchers.EDT) {
        if (project.isDisposed) return@withContext
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Go Optimization") ?: return@withContext
        val contentManager = toolWindow.contentManager

        ensureListenerRegistered(contentManager)

        val timestamp = DateFormatUtil.formatDateTime(System.currentTimeMillis())
        val tabName = GoPerformanceBundle.message("go.escape.analysis.results.tab.name", packageDirName, timestamp)
        val content = ContentFactory.getInstance().createContent(null, tabName, false)
        content.isCloseable = true

        // A saved re-run filter is used once and then cleared, so later fresh runs start from the
        // default filter.
        val initialEnabledCategories = pendingRerunFilter ?: defaultCategories
        pendingRerunFilter = null
        // Tab data and selectedTab are set before addContent, so the listener's selection event
        // finds selectedTab already equal and returns; the explicit refresh below then does the
        // work once.
        tabDataMap[content] = TabData(parsedLines, pkgDir, initialEnabledCategories)
        selectedTab = content

        // The panel receives the tab itself, which lets it reach this tab's data and filter.
        val panel = GoEscapeAnalysisResultsPanel(project, treeBuilder).createPanel(allItems, parsedLines, pkgDir, content)
        content.component = panel
        (panel.getClientProperty(TREE_KEY) as? Tree)?.let { content.setPreferredFocusableComponent(it) }

        // Whatever tab is pending is replaced in place; if it was closed meanwhile,
        // replaceOrAddContent appends instead.
        val toReplace = pendingReplace
        pendingReplace = null
        replaceOrAddContent(contentManager, toReplace, content)
        contentManager.setSelectedContent(content)
        toolWindow.show()
        GoEscapeAnalysisUsageCollector.triggerResultsTabShown(project)
        // Refreshes editors even when the tab was added rather than replaced, because
        // activeAnalysis already holds the new lines.
        refreshAllEditors()
      }
    }
  }

  /**
   * Deferred to the UI thread. It selects the current results tab and, once the tool window is
   * active, selects the tree node whose original text equals detail.
   */
  fun navigateToLine(detail: String) {
    ApplicationManager.getApplication().invokeLater {
      if (project.isDisposed) return@invokeLater
      val content = selectedTab ?: return@invokeLater
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Go Optimization") ?: return@invokeLater
      toolWindow.contentManager.setSelectedContent(content)
      toolWindow.activate { selectInContent(content, detail) }
    }
  }

  /**
   * The marker makes contentRemoved skip the tool-window close usage event for this removal; the
   * selected-tab clearing still runs.
   */
  fun closeSelectedTab() {
    val content = selectedTab ?: return
    val contentManager = registeredContentManager ?: return
    content.putUserData(CLOSED_FROM_NOTIFICATION, true)
    contentManager.removeContent(content, true)
  }

  /**
   * Afterwards hasOutput is false, and getEnabledCategories falls back to the default filter
   * because no tab is selected.
   */
  fun clearOutput() {
    updateActiveAnalysis(emptyList(), "")
    selectedTab = null
    refreshAllEditors()
  }

  /**
   * Works in two phases: one read action snapshots every open Go editor, then each editor's state
   * and highlights are applied. The settings and file-open listeners pass false so notification
   * bars are left as they are.
   */
  internal fun refreshAllEditors(rebuildNotificationBars: Boolean = true) {
    if (project.isDisposed) return

    // Collect a snapshot of every open Go editor under a read action.
    val snapshots = runReadActionBlocking {
      if (project.isDisposed) return@runReadActionBlocking emptyList()
      FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().mapNotNull { snapshotEditor(it) }
    }
    // Checked again because the project may have been disposed while the read action ran.
    if (project.isDisposed) return

    val highlighter = project.service<GoEscapeAnalysisHighlighter>()
    // Editors left without allocations get their reserved gutter width reset after the loop.
    val editorsNeedingGutterCollapse = mutableListOf<Editor>()

    for (snap in snapshots) {
      if (snap.allocations.isNotEmpty()) {
        // The document fingerprint is stored with the allocations, so readers of this state can
        // compare it against the document they see.
        snap.psiFile.putUserData(GoEscapeAnalysisStateKey.KEY,
                                 GoEscapeAnalysisState(
                                   snap.allocations,
                                   snap.docModStamp,
                                   snap.docContentLength,
                                   snap.docContentHash,
                                   false))
      }
      else {
        // Removing the state stops stale annotations from being read for a file that no longer has
        // results.
        snap.psiFile.putUserData(GoEscapeAnalysisStateKey.KEY, null)
        editorsNeedingGutterCollapse.add(snap.editor.editor) // keep gutter column at zero width for this editor
      }
      // Highlights are always cleared before reapplying, while gutter icons are cleared only when
      // the file has no allocations left.
      highlighter.clearHighlightsFromFile(snap.editor.editor)
      if (snap.allocations.isEmpty()) highlighter.clearGutterIconsFromFile(snap.editor.editor)

      // Apply highlights and restart the daemon in a short read action per file.
      runReadActionBlocking {
        // Highlighting and the daemon restart run in a short read action per file rather than one
        // long read action.
        highlighter.applyHighlightsToFile(snap.psiFile, snap.editor.editor)
        DaemonCodeAnalyzer.getInstance(project).restart(snap.psiFile, "Escape analysis results updated")
      }
      // Ensure layout is recomputed so the gutter column (re)appears at the
      // right width for editors that gained annotations.
      (snap.editor.editor.gutter as? EditorGutterComponentEx)?.revalidateMarkup()
    }

    // Reset the reserved right-side gutter painter width to zero for editors
    // that no longer have annotations.
    for (editor in editorsNeedingGutterCollapse) {
      (editor.gutter as? EditorGutterComponentEx)?.let { gutter ->
        val disposable = Disposer.newDisposable("escape-analysis-gutter-reset")
        // The width is reserved against a temporary disposable that is disposed right away.
        gutter.reserveRightFreePaintersAreaWidth(disposable, 0)
        Disposer.dispose(disposable)
      }
    }

    // Rebuild the editor notification bars of all open files.
    if (rebuildNotificationBars && !project.isDisposed) {
      // Every open file is visited, not just Go files, so their notification bars reflect the new
      // output state.
      for (fileEditor in FileEditorManager.getInstance(project).allEditors) {
        fileEditor.file?.let { EditorNotifications.getInstance(project).updateNotifications(it) }
      }
    }
  }

  // Captures one open Go editor's allocations and document fingerprint.
  // Highlighting and daemon restarts happen later in refreshAllEditors.
  private fun snapshotEditor(textEditor: TextEditor): EditorSnapshot? {
    // An editor without a file, or one whose file is not a Go file, produces no snapshot.
    val virtualFile = textEditor.file ?: return null
    val psiFile = PsiManager.getInstance(project).findFile(virtualFile) as? GoFile ?: return null
    val absolutePath = virtualFile.path
    val allocations = getAllocationsForFile(absolutePath)
    val doc = PsiDocumentManager.getInstance(project).getDocument(psiFile)
    // When the document is missing, every fingerprint value falls back to zero.
    return EditorSnapshot(
      editor = textEditor,
      psiFile = psiFile,
      allocations = allocations,
      docModStamp = doc?.modificationStamp ?: 0L,
      docContentLength = doc?.textLength ?: 0,
      docContentHash = doc?.text?.hashCode() ?: 0
    )
  }

  // The last three fields fingerprint the document the allocations were computed for.
  private data class EditorSnapshot(
    val editor: TextEditor,
    val psiFile: GoFile,
    val allocations: Map<Int, Map<Int, List<GoEscapeAnalysisState.Allocation>>>,
    val docModStamp: Long,
    val docContentLength: Int,
    val docContentHash: Int
  )

  /**
   * Only starting the command runs here; the states of the returned handle are handled by
   * observeRun.
   */
  internal fun startAnalysis(commandRunner: GoEscapeAnalysisCommandRunner, params: GoEscapeAnalysisCommandParams) {
    scope.launch {
      observeRun(commandRunner.run(params))
    }
  }

  /**
   * Synchronized so that two runs starting together cannot interleave the swap of currentRun and
   * currentObserver. A handle with the same id as the current one is not cancelled, but its
   * observer is always replaced.
   */
  @Synchronized
  private fun observeRun(handle: GoEscapeAnalysisRunHandle) {
    val previous = currentRun
    if (previous != null && previous.id != handle.id) {
      previous.cancel()
    }
    currentObserver?.cancel()
    currentRun = handle

    // Collected on the main dispatcher because every branch touches tool-window content. runTab
    // stores this run's loading tab so later states only affect that tab.
    currentObserver = scope.launch(Dispatchers.Main) {
      var runTab: Content? = null
      handle.state.collect { state ->
        if (handle.isCancelled) return@collect
        when (state) {
          is GoEscapeAnalysisRunState.Loading -> {
            // Closing or disposing the loading tab cancels this run through its handle.
            runTab = showLoadingTab(state.packageDirName, state.packageDirPath, state.isRerun) {
              handle.cancel()
            }
          }
          is GoEscapeAnalysisRunState.Completed -> displayLines(state.packageDirName, state.lines, state.pkgDir, runTab)
          is GoEscapeAnalysisRunState.Cancelled -> analysisCancelled(runTab)
          is GoEscapeAnalysisRunState.Failed -> analysisFailed(state.message, runTab)
        }
      }
    }
  }

  // --- Private helpers ---

  private fun ensureListenerRegistered(contentManager: ContentManager) {
    // Registration happens once per content manager; switching to another manager drops the old
    // tab data and selection.
    if (registeredContentManager == contentManager) return
    tabDataMap.clear()
    selectedTab = null
    contentManager.addContentManagerListener(EscapeAnalysisTabListener(project))
    // Both connections use the content manager as parent disposable, so they disconnect together
    // with it.
    project.messageBus.connect(contentManager).subscribe(SETTINGS_CHANGED_TOPIC,
                                                         GoEscapeAnalysisSettingsChangeListener { refreshAllEditors(rebuildNotificationBars = false) })
    // A Go editor opened later, by hand or by navigation, gets the shown results too.
    project.messageBus.connect(contentManager).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      // A newly opened editor only triggers the refresh; notification bars are not rebuilt on this
      // path.
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) = refreshAllEditors(rebuildNotificationBars = false)
    })
    registeredContentManager = contentManager
  }

  /**
   * Keeps selectedTab and activeAnalysis in step with the tab the user picks or closes.
   */
  private class EscapeAnalysisTabListener(private val project: Project) : ContentManagerListener {
    override fun selectionChanged(event: ContentManagerEvent) {
      // Only newly selected tabs are handled; deselection events are ignored.
      if (event.operation != ContentManagerEvent.ContentOperation.add) return
      val content = event.content
      val service = project.service<GoEscapeAnalysisService>()
      val data = service.tabDataMap[content]

      // A tab without tab data may be the loading tab, which is marked so it keeps existing
      // annotations.
      if (data == null) {
        // Not a results tab: clear annotations unless it is the loading tab.
        if (content.getUserData(LOADING_TAB) != true && service.hasOutput()) {
          service.clearOutput()
        }
        return
      }

      // Selecting the tab that is already current triggers no second refresh.
      if (service.selectedTab == content) return

      service.selectedTab = content
      service.updateActiveAnalysis(data.outputLines, data.packageDir)
      service.refreshAllEditors()
    }

    /**
     * Only results tabs are handled, since their data entry is removed here. Tabs removed by
     * replaceOrAddContent have already lost their entry, so no close is counted and output is not
     * cleared.
     */
    override fun contentRemoved(event: ContentManagerEvent) {
      val content = event.content
      val service = project.service<GoEscapeAnalysisService>()
      if (service.tabDataMap.remove(content) == null) return

      if (content.getUserData(CLOSED_FROM_NOTIFICATION) != true) {
        GoEscapeAnalysisUsageCollector.triggerClose(project, GoEscapeAnalysisUsageCollector.Place.TOOL_WINDOW_TAB)
      }

      // Closing a background results tab keeps the current annotations.
      if (service.selectedTab == content) service.clearOutput()
    }
  }

  /**
   * The new tab takes the old tab's index, so replacing B in [A, B, C] gives [A, new, C]. The
   * bookkeeping for the old tab is cleared before removal so the listener does not treat it as a
   * user close.
   */
  private fun replaceOrAddContent(contentManager: ContentManager, toReplace: Content?, newContent: Content) {
    if (toReplace != null && contentManager.getIndexOfContent(toReplace) >= 0) {
      val idx = contentManager.getIndexOfContent(toReplace)
      tabDataMap.remove(toReplace)
      if (toReplace == selectedTab) selectedTab = null
      if (toReplace == loadingContent) loadingContent = null
      contentManager.removeContent(toReplace, true)
      contentManager.addContent(newContent, idx)
    }
    else {
      contentManager.addContent(newContent)
    }
  }

  /**
   * Does nothing if the tab has no panel or the panel stores no tree under TREE_KEY.
   */
  private fun selectInContent(content: Content, detail: String) {
    val panel = content.component as? JPanel ?: return
    val tree = panel.getClientProperty(TREE_KEY) as? Tree ?: return
    selectDetailInTree(tree, detail)
  }

  private fun selectDetailInTree(tree: Tree, detail: String) {
    val root = tree.model.root as? DefaultMutableTreeNode ?: return
    // The enumeration visits children before parents, and the first node whose original text
    // matches wins.
    for (rawNode in root.depthFirstEnumeration()) {
      val node = rawNode as? DefaultMutableTreeNode ?: continue
      val nodeData = node.userObject as? DetailNodeData ?: continue
      if (nodeData.originalText == detail) {
        val path = TreePath(node.path)
        tree.selectionPath = path
        tree.scrollPathToVisible(path)
        tree.requestFocusInWindow()
        return
      }
    }
  }
}

/**
 * Shared by the service for warnings about failed result builds.
 */
private val LOG = Logger.getInstance(GoEscapeAnalysisService::class.java)

/**
 * Marks a tab closed through closeSelectedTab, so its close is not counted as a tool-window close.
 */
private val CLOSED_FROM_NOTIFICATION = Key.create<Boolean>("go.escape.analysis.closed.from.notification")
/**
 * Marks a loading tab so selecting it does not clear the shown annotations.
 */
private val LOADING_TAB = Key.create<Boolean>("go.escape.analysis.loading.tab")

/**
 * Groups output lines by resolved file path, keeping their output order within each file. Empty
 * output or an empty package directory returns an empty map. Lines without a path, or whose path
 * cannot be resolved against the package, are dropped.
 */
internal fun indexOutputLinesByPath(outputLines: List<OutputLine>, packageDir: String): Map<Path, List<OutputLine>> {
  if (outputLines.isEmpty() || packageDir.isEmpty()) {
    return emptyMap()
  }
  val packagePath = Path.of(packageDir).normalize()
  val result = HashMap<Path, MutableList<OutputLine>>()
  for (outputLine in outputLines) {
    val rawPath = outputLine.filePath ?: continue
    val resolved = resolvePath(rawPath, outputLine.isAbsolutePath, packagePath) ?: continue
    result.getOrPut(resolved) { mutableListOf() }.add(outputLine)
  }
  return result
}
