package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.persistence.XdUserNotification

interface NotificationPropertyDeserializer {
    /**
     * The deserializer whose output this one needs; null means no ordering constraint.
     */
    val launchAfter: NotificationPropertyDeserializer? get() = null

    fun deserializeAndSet(data: NotificationData, notification: XdUserNotification)
}
