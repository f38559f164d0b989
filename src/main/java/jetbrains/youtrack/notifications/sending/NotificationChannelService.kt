package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.service.userProfileService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.profile
import org.springframework.stereotype.Service

/**
 * Decides through which channels a stored notification goes.
 */
interface NotificationChannelService {
    /**
     * One job per channel; empty when no channel suits the notification.
     */
    fun createNotificationJobs(notification: XdNotification): List<NotificationJob>
}

@Service("notificationChannelService")
class NotificationChannelServiceImpl : NotificationChannelService {

    override fun createNotificationJobs(notification: XdNotification): List<NotificationJob> = when (notification) {
        is XdOpenNotification -> listOf(OpenEmailNotificationJob(notification, notificationsDataMapper.read(notification)))
        is XdUserNotification -> createUserNotificationJobs(notification)
        else -> emptyList()
    }

    /**
     * A notification with a case goes by email and by jabber; a ready message only by the channels
     * it has text for (a subject and an HTML body for email, a text body for jabber). Each channel
     * also needs the recipient's address and consent; banned recipients get nothing.
     */
    private fun createUserNotificationJobs(notification: XdUserNotification): List<NotificationJob> {
        val recipient = notification.recipient
        if (recipient.banned) return emptyList()
        val data = notificationsDataMapper.read(notification)
        val hasCase = notification.case != null
        val profile = userProfileService.getNotificationsProfile(recipient)

        val byEmail = (hasCase || data.hasEmail()) &&
                profile.isEmailNotificationsEnabled &&
                !recipient.email.isNullOrBlank() &&
                !recipient.profile.emailBlocked
        val byJabber = (hasCase || data[textBodyNotificationProperty] != null) &&
                profile.isJabberNotificationsEnabled &&
                !recipient.jabber.isNullOrBlank()

        return listOfNotNull(
            if (byEmail) EmailNotificationJob(notification, data) else null,
            if (byJabber) JabberNotificationJob(notification, data) else null
        )
    }

    private fun NotificationData.hasEmail() =
        this[subjectNotificationProperty] != null && this[htmlBodyNotificationProperty] != null
}

/**
 * The bean is looked up by name on every access.
 */
val notificationChannelService: NotificationChannelService
    get() = ServiceLocator.getBean("notificationChannelService") as NotificationChannelService
