package jetbrains.youtrack.notifications.sending

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.MessageIdUtils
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
            addCustomHeaders(messageIdHeaders())
            addCustomHeaders(notification.decompressedHeaders ?: emptyMap())
            send()
        }
        return true
    }

    /**
     * A mail about an issue gets an issue id and refers to the issue's root id (made and kept on the
     * issue by the first mail about it), so mail clients thread them; any other mail gets a system id.
     */
    private fun messageIdHeaders(): Map<String, String> {
        val issue = notification.issue ?: return mapOf(MESSAGE_ID to messageIdUtils.generateSystemId())
        val rootId = issue.emailMessageId ?: messageIdUtils.generateRootId(issue).also { issue.emailMessageId = it }
        return mapOf(MESSAGE_ID to messageIdUtils.generateIssueId(), "In-Reply-To" to rootId, "References" to rootId)
    }

    companion object {
        private const val EMAIL_SUFFIX = "EM"
        private const val MESSAGE_ID = "Message-ID"
        private val WHITESPACE = Regex("\\s+")

        private val messageIdUtils: MessageIdUtils
            get() = ServiceLocator.getBean("messageIdUtils") as MessageIdUtils
    }
}
