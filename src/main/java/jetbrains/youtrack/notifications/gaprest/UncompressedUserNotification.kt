package jetbrains.youtrack.notifications.gaprest

import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.persistence.XdNotification

/**
 * A user notification whose content and metadata are given as plain text instead of the stored
 * compressed form.
 */
open class UncompressedUserNotification : UserNotification() {
    override val content: String?
        get() = notificationsDataMapper.readRaw(xdEntity, XdNotification::content)

    override val metadata: String?
        get() = notificationsDataMapper.readRaw(xdEntity, XdNotification::metadata)
}
