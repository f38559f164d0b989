package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity

/**
 * A work item value of a change, matched by type name only.
 */
class WorkItemJSON(val name: String?, workItem: Entity) {
    val entityId: String = workItem.toIdString()
}
