/*
 * Rebuilds the issue as it stood around the notification's events and stores a snapshot adapter
 * under the issue property, which later deserializers read.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.rollback.revertToStateAfter
import jetbrains.youtrack.event.rollback.revertToStateBefore
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.persistence.issueNotificationExtension
import org.springframework.stereotype.Component

@Component
class NotificationIssueDeserializer : NotificationPropertyDeserializer {
    override fun deserializeAndSet(data: NotificationData, notification: XdUserNotification) {
        val extension = issueNotificationExtension
        // Notifications without an issue container are skipped, and the property stays unset.
        val issue = extension.readContainer(notification) as XdIssue? ?: return
        val events = extension.getXdEvents(notification)
        if (events.isEmpty()) throw IllegalArgumentException("Notification $notification does not contain events")

        val issueSnapshot = try {
            val recipientLostAccess = data[lastNotificationNotificationProperty] ?: false
            // If the recipient lost access, the snapshot is taken from before the first event;
            // otherwise it is taken from after the last event.
            if (recipientLostAccess)
                issue.revertToStateBefore(events.first().entity)!!
            else
                issue.revertToStateAfter(events.last().entity)
        } finally {
            // Calling revert in finally makes it run whether or not building the snapshot throws.
            revert()
        }

        data[issueNotificationProperty] = IssueEntitySnapshotAdapter(issueSnapshot)
    }
}
