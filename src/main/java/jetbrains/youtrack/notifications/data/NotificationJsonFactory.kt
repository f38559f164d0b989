package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.persistence.XdNotification

/**
 * Builds the metadata JSON stored with a notification. The type name is registered as the Jackson
 * subtype name of the JSON class, so the stored "type" property picks the class back on read.
 */
interface NotificationJsonFactory {
    val metadataJsonClass: Class<out RootNotification>

    val metadataJsonType: String

    fun createMetadataJson(data: NotificationData): RootNotification

    fun isApplicable(notification: XdNotification): Boolean
}
