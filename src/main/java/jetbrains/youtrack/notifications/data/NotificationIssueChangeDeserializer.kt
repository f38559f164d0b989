/*
 * Derives the issue change for a user notification and stores it in the notification data. It
 * needs the issue and reason already present in the data, which is why it names the issue
 * deserializer in launchAfter. Stored events are merged and turned into a change adapter for the
 * recipient. If no adapter results, it throws with each event's debug info listed.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.data.change.IssueChangeAdapterFactory
import jetbrains.youtrack.notifications.main.changeNotificationProperty
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.persistence.issueNotificationExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class NotificationIssueChangeDeserializer : NotificationPropertyDeserializer {

    @Autowired
    private lateinit var notificationIssueDeserializer: NotificationIssueDeserializer

    override val launchAfter: NotificationPropertyDeserializer get() = notificationIssueDeserializer

    override fun deserializeAndSet(data: NotificationData, notification: XdUserNotification) {
        val extension = issueNotificationExtension
        // Notifications the issue extension does not accept are skipped silently, and the change
        // property stays unset.
        if (!extension.isApplicable(notification)) return

        val issue = data[issueNotificationProperty] ?: throw IllegalArgumentException("[${notification.xdId}] does not contain issue property")
        val reason = data[reasonNotificationProperty] ?: throw IllegalArgumentException("[${notification.xdId}] does not contain reason")

        // A missing last-notification flag is read as the recipient still having access.
        val recipientLostAccess = data[lastNotificationNotificationProperty] ?: false

        val events = extension.readEvents(notification).toList()

        val mergeAccumulator = EventMergeAccumulator(EventMergeImpl(events))
        // A null adapter means none of the merged events is notifiable for this recipient and
        // reason. This is raised as an error rather than stored as an empty change.
        val change = IssueChangeAdapterFactory(issue).createChangeAdapter(mergeAccumulator, notification.recipient, reason, recipientLostAccess) ?: throw IllegalArgumentException("[${notification.xdId}] has no notifiable events:\n" +
                buildString {
                    events.forEach { event ->
                        append("\t").append(event.getDebugInfo()).append("\n")
                    }
                }
        )

        data[changeNotificationProperty] = change
    }
}
