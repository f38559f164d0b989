/*
 * Presents a notification addressed to one user: the stored recipient, sender, content, metadata
 * and read flag, plus activity items rebuilt from its stored events. getActivities reads the
 * container, the reason and the events through the extension found for the entity. It keeps only
 * the events that match the reason and are accessible in the container, then wraps them. Through
 * Secured, reading is limited by canAccess and changes to the recipient, and updateFrom copies
 * only the read flag.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.gaprest.ActivityItem
import jetbrains.youtrack.event.gaprest.impl.ActivityWrappable
import jetbrains.youtrack.event.source.filterAccessible
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.notifications.analyzer.filterBy
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.persistence.findUserNotificationExtension
import jetbrains.youtrack.notifications.persistence.XdUserNotification

open class UserNotification : Notification(), ActivityWrappable, Secured {
    override val xdEntity: XdUserNotification by entityDelegate()

    open val recipient: User? by directed(User::class)
    open val sender: User? by directed(User::class)
    open val content: String? by text()
    open val metadata: String? by text()
    var read: Boolean by boolean()

    override fun getActivities(): List<ActivityItem> {
        val extension = findUserNotificationExtension(xdEntity)
        // A missing container or reason yields an empty list before any events are read.
        val container = extension.readContainer(xdEntity) ?: return emptyList()
        val reason = notificationsDataMapper.readReason(xdEntity) ?: return emptyList()
        // The order matters: events are narrowed by reason, converted to activity events, checked
        // against the container's access rules and only then wrapped.
        return extension.readEvents(xdEntity).filterBy(reason)
                .map { toActivityEvent(it) }
                .filterAccessible(container)
                .map(this::wrapEvent)
                .toList()
    }

    override fun updateFrom(that: Entity) {
        // A cast to UserNotification, which throws if another Entity type is passed in; only read
        // is taken from it, so marking a notification read leaves its content and recipient as
        // stored.
        that as UserNotification
        apply(that) {
            propICanUpdate { UserNotification::read }
        }
    }

    /**
     * The recipient and those who may export all notifications may read, only the recipient may
     * update, and deletion is never allowed.
     */
    override fun canAccess(): Boolean = xdLoggedInUser == xdEntity.recipient ||
            loggedInUser.hasPermission(Permission.ADMIN_READ_APP) && loggedInUser.hasPermission(Permission.READ_HIDDEN_STUFF)

    /**
     * An admin who passes canAccess may still view the notification but cannot change its read
     * flag unless they are the recipient.
     */
    override fun canUpdate(): Boolean = xdLoggedInUser == xdEntity.recipient

    override fun canDelete(): Boolean = false
}
