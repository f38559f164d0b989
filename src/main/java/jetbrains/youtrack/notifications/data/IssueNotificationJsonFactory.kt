/*
 * Builds issue-type metadata JSON, a NotificationJSON tagged "issue", from notification data, and
 * decides which stored notifications this factory handles.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.persistence.UserNotificationExtension
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class IssueNotificationJsonFactory : NotificationJsonFactory {

    override val metadataJsonClass get() = NotificationJSON::class.java

    override val metadataJsonType get() = "issue"

    @Autowired
    private lateinit var issueNotificationExtension: UserNotificationExtension

    override fun createMetadataJson(data: NotificationData) = NotificationJSON(data)

    /**
     * Applies only to user notifications that the injected extension accepts and whose case is
     * marked data-persistable. A null case fails the == true check, so it counts as not
     * applicable.
     */
    override fun isApplicable(notification: XdNotification): Boolean {
        return notification is XdUserNotification
                && issueNotificationExtension.isApplicable(notification)
                && notification.case?.isDataPersistable == true
    }
}
