// Stand-in for the host application's time tracking settings (jetbrains.charisma.timetracking): the spent time field of each project, set by the host.
package jetbrains.charisma.timetracking

import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.ConcurrentHashMap

class TimeTrackingProvider {
    val spentTimeFields: MutableMap<Entity, Entity> = ConcurrentHashMap()

    fun isTimeTrackingSpentTime(project: Entity, prototype: Entity): Boolean = spentTimeFields[project] == prototype
}

val timeTrackingProvider = TimeTrackingProvider()
