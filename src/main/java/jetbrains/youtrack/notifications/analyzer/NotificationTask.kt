package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * One user to notify, with all the reasons found for that user.
 */
interface NotificationTask {
    val user: XdUser
    val reason: CompositeReason

    val recipient: XdUser get() = user
}
