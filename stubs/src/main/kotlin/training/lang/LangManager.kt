// Stand-in for the IDE platform's features-trainer languages; not the real implementation.
package training.lang

import com.intellij.openapi.components.service

class LangManager {
  @Volatile
  var languageId: String? = null
    private set

  fun updateLangSupport(languageId: String) { this.languageId = languageId }

  companion object {
    @JvmStatic fun getInstance(): LangManager = service()
  }
}
