/*
 * Sets the cluster-root property of notification data to an adapter over the notification's
 * cluster issue.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import org.springframework.stereotype.Component

@Component
class NotificationClusterDeserializer : NotificationPropertyDeserializer {
    override fun deserializeAndSet(data: NotificationData, notification: XdUserNotification) {
        // With no cluster, the data is left unchanged and the property stays unset.
        notification.cluster?.let {
            data[clusterRootNotificationProperty] = IssueEntityAdapter(it)
        }
    }
}
