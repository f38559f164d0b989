/*
 * Exposes a stored notification as a REST entity backed by an XdNotification, with a nullable
 * timestamp, an optional linked issue and debug text read straight from the stored entity.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.notifications.persistence.XdNotification

open class Notification : DatabaseEntity() {
    override val xdEntity: XdNotification by entityDelegate()

    open val timestamp: Long? by long_nullable()
    open val issue: Issue? by directed(Issue::class)

    open val debugInfo: String get() = xdEntity.debugInfo
}
