/*
 * Stores a case notification for one recipient. It writes the original NotificationData as
 * metadata, the merged events through the container type's user-notification extension, and the
 * rendered JABBER_BODY template as the content. CaseNotificationPersistJob.doPersist calls
 * persistMetadata and then persistContent inside XdUserNotification.new, so both write into the
 * entity being created.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.persistence.findUserNotificationExtension
import kotlinx.dnq.XdEntity

class CaseDataNotificationPersistJob(
        recipient: XdUser,
        sender: XdUser?,
        nc: NotificationCase,
        data: NotificationData,
        container: XdEntity?,
        merge: EventMerge?,
        emailHeaders: Map<String, String>?
) : CaseNotificationPersistJob(recipient, sender, nc, data, container, merge, emailHeaders) {
    override fun persistMetadata(notification: XdUserNotification) {
        notificationsDataMapper.write(notification, data)
        persistEvents(notification)
    }

    override fun persistContent(notification: XdUserNotification) {
        val text = render(NotificationComponentType.JABBER_BODY)
        notificationsDataMapper.writeRaw(notification, XdNotification::content, text)
    }

    /**
     * When merge or its events are null, the elvis return leaves the method before writeEvents, so
     * no events are written.
     */
    private fun persistEvents(entity: XdUserNotification) {
        // A null container gives a null type, which goes to findUserNotificationExtension
        // unchanged, the same way doPersist does it.
        val containerType = container?.entity?.type
        // the extension is looked up even when there are no events to write
        findUserNotificationExtension(containerType).writeEvents(entity,
                (merge?.events ?: return).asSequence())
    }
}
