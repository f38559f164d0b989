/*
 * Produces pre-rendered "message" metadata JSON from notification data, and handles open
 * notifications only.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import org.springframework.stereotype.Component

@Component
class MessageNotificationJsonFactory : NotificationJsonFactory {

    override val metadataJsonClass get() = PreRenderedNotificationJSON::class.java

    override val metadataJsonType get() = "message"

    override fun createMetadataJson(data: NotificationData) = PreRenderedNotificationJSON(data)

    /**
     * The type check alone decides applicability, so every XdOpenNotification qualifies whatever
     * its content.
     */
    override fun isApplicable(notification: XdNotification): Boolean {
        return notification is XdOpenNotification
    }
}
