/*
 * Persists a user-written notification template that applies to one project, on top of the
 * FreeMarker id and content its base class keeps; deleting the project also deletes it.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

/**
 * A user-defined template that applies to one project only.
 */
class XdProjectNotificationTemplate(entity: Entity) : XdNotificationTemplate(entity) {

    /**
     * Deleting the project deletes its templates.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdProjectNotificationTemplate>("ProjectNotificationTemplate", LegacyStoreContainer) {
        // Sets the project link and both required fields inside one creation block, so the entity
        // is never stored without them.
        fun new(project: XdProject, freeMarkerId: String, content: String): XdProjectNotificationTemplate =
            new {
                this.project = project
                this.freemarkerId = freeMarkerId
                this.content = content
            }
    }
}
