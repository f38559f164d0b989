package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity

/**
 * A sprint value of a change, matched by type name only.
 */
class SprintJSON(val name: String?, sprint: Entity) {
    val entityId: String = sprint.toIdString()
}
