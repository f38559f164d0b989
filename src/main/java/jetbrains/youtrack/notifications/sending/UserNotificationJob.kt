package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.persistence.XdUserNotification

/**
 * Sends one stored user notification through one channel. Parts the notification does not hold
 * ready are rendered from its case's templates, as the recipient.
 */
abstract class UserNotificationJob(
    protected val notification: XdUserNotification,
    protected val data: NotificationData
) : NotificationJob(notification.entity) {

    // Read while the job is made, inside the sending transaction.
    override val contentInfo: String = notification.debugInfo
    override val recipientInfo: String = notification.recipient.login

    protected fun render(type: NotificationComponentType): String {
        val case = notification.case
            ?: throw IllegalArgumentException("${notification.xdId} has neither rendered text nor a known case (${notification.caseName})")
        val pm = principalManager
        return try {
            pm.setTemporaryServerPrincipal(notification.recipient.entity)
            templateRenderer.render(data.rootMap, case.getTemplateId(type), notification.issue?.project)
        } finally {
            pm.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * The recipient now knows the issue, so later notifications about it are not the first one.
     */
    override fun handleNotificationSent() {
        notification.issue?.notifiedUsers?.add(notification.recipient)
    }
}
