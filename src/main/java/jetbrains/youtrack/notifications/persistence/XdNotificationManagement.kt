package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1

/**
 * Application-wide notification settings, one entity per database.
 */
class XdNotificationManagement(entity: Entity) : XdEntity(entity) {

    /**
     * Whether the deprecated notification scheme is still used.
     */
    var useDeprecatedNotificationScheme by xdBooleanProp()

    /**
     * The issue template previews are rendered for; cleared when the issue is deleted.
     */
    var templateIssue by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

    companion object : XdSingletonEntityType<XdNotificationManagement>("NotificationManagement", LegacyStoreContainer) {
        override fun XdNotificationManagement.initSingleton() {
            useDeprecatedNotificationScheme = false
        }
    }
}
