package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * A notification template written by a user; it shadows the default template of the same
 * FreeMarker id.
 */
abstract class XdNotificationTemplate(entity: Entity) : XdEntity(entity) {

    var freemarkerId by xdRequiredStringProp()

    var content by xdBlobStringProp()

    companion object : XdNaturalEntityType<XdNotificationTemplate>("NotificationTemplate", LegacyStoreContainer)
}
