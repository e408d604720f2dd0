// Stand-in for the IDE platform's usage statistics; not the real implementation.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String) = EventId(this, eventId)
  fun <T> registerEvent(eventId: String, field1: EventField<T>) = EventId1(this, eventId, field1)
  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>) = EventId2(this, eventId, field1, field2)
  fun <T1, T2, T3> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>) =
    EventId3(this, eventId, field1, field2, field3)
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(this, eventId, fields.toList())
}

/** One logged event: its group, its id, the project it was logged for and its field values in order. */
data class LoggedEvent(val groupId: String, val eventId: String, val project: Project?, val data: Map<String, Any?>) {
  override fun toString() = "$groupId/$eventId" + if (data.isEmpty()) "" else " $data"
}

/** The events logged in this run, in order (the stand-in sends nothing anywhere). */
object FeatureUsageLog {
  val events: MutableList<LoggedEvent> = CopyOnWriteArrayList()

  internal fun record(group: EventLogGroup, eventId: String, project: Project?, data: Map<String, Any?>) {
    events += LoggedEvent(group.id, eventId, project, data)
  }
}
