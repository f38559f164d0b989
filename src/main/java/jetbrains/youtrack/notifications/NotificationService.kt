package jetbrains.youtrack.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * Notifications the host asks for directly, outside the analysis of issue changes. They are stored
 * at once and sent later by the sending durability.
 */
interface NotificationService {

    /**
     * Stores a ready email (subject and HTML body) for the recipient.
     */
    fun notifyInstantEmail(recipient: XdUser, sender: XdUser?, project: XdProject?, subject: String, email: String)

    /**
     * Stores a ready jabber message for the recipient.
     */
    fun notifyInstantJabber(recipient: XdUser, message: String)

    /**
     * Creates empty notification data of the kind the case renders from, bound to the issue if any.
     */
    fun createData(nc: NotificationCase?, ctxIssue: XdIssue?): NotificationData
}

/**
 * The bean is looked up by name on every access.
 */
val notificationService: NotificationService
    get() = ServiceLocator.getBean("notificationService") as NotificationService
