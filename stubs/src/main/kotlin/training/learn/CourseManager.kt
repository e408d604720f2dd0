// Stand-in for the IDE platform's features-trainer courses; not the real implementation.
package training.learn

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import training.lang.LangManager
import training.statistic.LessonStartingWay

class Lesson(val id: String, val name: String)

/** Lessons per language, registered by the host; the current language's modules stay until [clearModules]. */
class CourseManager {
  private val lessons = HashMap<String, List<Lesson>>()
  private var modules: List<Lesson>? = null
  var openedLesson: Lesson? = null
    private set
  var startingWay: LessonStartingWay? = null
    private set

  fun registerLessons(languageId: String, vararg added: Lesson) { lessons[languageId] = lessons[languageId].orEmpty() + added }

  fun clearModules() { modules = null }

  fun findLessonById(id: String): Lesson? =
    (modules ?: lessons[LangManager.getInstance().languageId].orEmpty().also { modules = it }).firstOrNull { it.id == id }

  @Suppress("UNUSED_PARAMETER")
  fun openLesson(project: Project, lesson: Lesson, way: LessonStartingWay, forceStartLesson: Boolean) {
    openedLesson = lesson
    startingWay = way
  }

  companion object {
    @JvmStatic fun getInstance(): CourseManager = service()
  }
}
