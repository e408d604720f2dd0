// Stand-in for the IDE platform's usage statistics; not the real implementation.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.openapi.project.Project

open class EventField<T>(val name: String) {
  fun with(value: T): EventPair<T> = EventPair(this, value)
}

class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  @JvmStatic fun Boolean(name: String) = EventField<Boolean>(name)
  @JvmStatic fun Int(name: String) = EventField<Int>(name)
  @JvmStatic fun Long(name: String) = EventField<Long>(name)
  /**
   * allowedValues is ignored here and in StringList, so any value is recorded as given; the
   * platform validates logged values against such lists.
   */
  @JvmStatic fun String(name: String, allowedValues: List<String>) = EventField<String?>(name)
  @JvmStatic fun StringList(name: String, allowedValues: List<String>) = EventField<List<String>>(name)
  @JvmStatic fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>) = EventField<T>(name)
  inline fun <reified T : Enum<*>> Enum(name: String) = Enum(name, T::class.java)
  @JvmField val DurationMs = EventField<Long>("duration_ms")
}

open class EventId(private val group: EventLogGroup, val eventId: String) {
  fun log(project: Project?) = record(project, emptyMap())

  protected fun record(project: Project?, data: Map<String, Any?>) = FeatureUsageLog.record(group, eventId, project, data)
}

class EventId1<T>(group: EventLogGroup, eventId: String, private val field: EventField<T>) : EventId(group, eventId) {
  fun log(project: Project?, value: T) = record(project, mapOf(field.name to value))
}

class EventId2<T1, T2>(group: EventLogGroup, eventId: String, private val f1: EventField<T1>, private val f2: EventField<T2>) : EventId(group, eventId) {
  fun log(project: Project?, v1: T1, v2: T2) = record(project, mapOf(f1.name to v1, f2.name to v2))
}

class EventId3<T1, T2, T3>(
  group: EventLogGroup, eventId: String, private val f1: EventField<T1>, private val f2: EventField<T2>, private val f3: EventField<T3>,
) : EventId(group, eventId) {
  fun log(project: Project?, v1: T1, v2: T2, v3: T3) = record(project, mapOf(f1.name to v1, f2.name to v2, f3.name to v3))
}

class VarargEventId(group: EventLogGroup, eventId: String, private val fields: List<EventField<*>>) : EventId(group, eventId) {
  fun log(project: Project?, vararg pairs: EventPair<*>) {
    require(pairs.all { it.field in fields }) { "$eventId was not registered with these fields" }
    record(project, pairs.associate { it.field.name to it.data })
  }
}
