package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification

/**
 * Sends a user notification by email to the recipient's address.
 */
class EmailNotificationJob(notification: XdUserNotification, data: NotificationData) : UserNotificationJob(notification, data) {

    override val channelId: String
        get() = EMAIL_SUFFIX

    override fun sendNotification(): Boolean {
        val recipient = notification.recipient
        val email = recipient.email?.takeIf { it.isNotBlank() } ?: run {
            logWarning("no email address")
            return false
        }
        // Subjects are one line, whatever the template's line breaks.
        val subject = (data[subjectNotificationProperty] ?: render(NotificationComponentType.EMAIL_SUBJECT))
            .trim().replace(WHITESPACE, " ")
        val htmlBody = data[htmlBodyNotificationProperty] ?: render(NotificationComponentType.EMAIL_BODY)

        val listener = mailSendListenerFactory.createContainerAwareListener({ recipients, _ ->
            logSuccess()
            statisticsService.incForInstance(StatisticsFeatureDescription("notification", "email"), recipients.size)
        }, { e ->
            logFailure(e)
        })

        MailMessageBuilder(listener).apply {
            service = mailingService
            addTo(email, recipient.visibleName)
            setSubject(subject)
            setText(plainTextUtil.toPlainText(htmlBody), htmlBody)
            addCustomHeaders(notification.decompressedHeaders ?: emptyMap())
            send()
        }
        return true
    }

    companion object {
        private const val EMAIL_SUFFIX = "EM"
        private val WHITESPACE = Regex("\\s+")
    }
}
