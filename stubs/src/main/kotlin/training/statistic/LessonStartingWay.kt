// Stand-in for the IDE platform's features-trainer statistics; not the real implementation.
package training.statistic

enum class LessonStartingWay { WELCOME_SCREEN }
