package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdUserNotification

/**
 * Stores a notification for one user: first its metadata (what it is about), then its content
 * (the text shown in lists).
 */
abstract class UserNotificationPersistJob(
        protected val recipient: XdUser,
        protected val sender: XdUser?
) : AbstractNotificationPersistJob() {

    protected abstract fun persistMetadata(notification: XdUserNotification)

    protected abstract fun persistContent(notification: XdUserNotification)
}
