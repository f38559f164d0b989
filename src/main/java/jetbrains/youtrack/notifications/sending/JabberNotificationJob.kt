/*
 * Delivers a user notification over jabber. sendNotification reads the recipient's jabber account,
 * takes the ready text body or else renders the jabber template, and hands the trimmed account and
 * message to the jabber service. The service's listener logs the outcome and adds the recipient
 * count to the statistics.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.jabber.YoutrackJabberService
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.jabber.JabberSendListenerAdapter
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification

/**
 * Sends a user notification by jabber to the recipient's jabber account.
 */
class JabberNotificationJob(notification: XdUserNotification, data: NotificationData) : UserNotificationJob(notification, data) {

    override val channelId: String
        get() = JABBER_SUFFIX

    override fun sendNotification(): Boolean {
        // A null or blank account logs a warning and ends the job with false.
        val account = notification.recipient.jabber?.takeIf { it.isNotBlank() } ?: run {
            logWarning("no jabber account")
            return false
        }
        val message = data[textBodyNotificationProperty] ?: render(NotificationComponentType.JABBER_BODY)

        // The job returns true once the message is handed to the service; success or failure is
        // reported only through this listener.
        jabberService.send(account.trim(), message.trim(), object : JabberSendListenerAdapter() {
            override fun ok(recipients: Array<String>, messageId: String?) {
                logSuccess()
                // Adds one per recipient the service reports, under the jabber notification
                // feature.
                statisticsService.incForInstance(StatisticsFeatureDescription("notification", "jabber"), recipients.size)
            }

            override fun error(e: Exception) {
                logFailure(e)
            }
        })
        return true
    }

    companion object {
        private const val JABBER_SUFFIX = "JB"

        /**
         * Looked up by name on every access.
         */
        private val jabberService: YoutrackJabberService
            get() = ServiceLocator.getBean("jabberService") as YoutrackJabberService
    }
}
