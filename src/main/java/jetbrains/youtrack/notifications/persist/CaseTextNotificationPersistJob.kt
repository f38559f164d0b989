/*
 * Stores a case notification as text rendered in advance instead of the raw case data.
 * persistMetadata builds a fresh NotificationDataImpl holding the case header value, the rendered
 * email subject and HTML body, the JABBER_BODY text and the context project. It writes that in
 * place of the original NotificationData. persistContent stores the JABBER_BODY rendering again as
 * the notification content. Both hooks are called from CaseNotificationPersistJob.doPersist while
 * the new XdUserNotification is being built.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.XdEntity
import mu.KLogging

class CaseTextNotificationPersistJob(recipient: XdUser,
                                     sender: XdUser?,
                                     nc: NotificationCase,
                                     data: NotificationData,
                                     container: XdEntity?,
                                     merge: EventMerge?,
                                     emailHeaders: Map<String, String>?
) : CaseNotificationPersistJob(recipient, sender, nc, data, container, merge, emailHeaders) {
    override fun persistMetadata(notification: XdUserNotification) {
        // A new map is used, so only the five properties set below reach the stored metadata and
        // none of the original data is copied over.
        val newData = NotificationDataImpl()
        newData[headerNotificationProperty] = case.header.value
        newData[subjectNotificationProperty] = render(NotificationComponentType.EMAIL_SUBJECT)
        newData[htmlBodyNotificationProperty] = render(NotificationComponentType.EMAIL_BODY)
        // The same template is rendered again in persistContent, so it is rendered twice per
        // notification.
        newData[textBodyNotificationProperty] = render(NotificationComponentType.JABBER_BODY)
        // Null when the container is not a project document.
        newData[projectNotificationProperty] = ctxProject?.entity
        notificationsDataMapper.write(notification, newData)
    }

    override fun persistContent(notification: XdUserNotification) {
        val text = render(NotificationComponentType.JABBER_BODY)
        notificationsDataMapper.writeRaw(notification, XdNotification::content, text)
    }

    companion object : KLogging()
}
