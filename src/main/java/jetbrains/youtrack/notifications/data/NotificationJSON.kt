package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.getHeaderNotificationProperty
import jetbrains.youtrack.api.notifications.getIssueNotificationProperty
import jetbrains.youtrack.notifications.main.getInitNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.getLastNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.getOnlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.getReasonNotificationProperty

/**
 * Each getter reads data on access, so the JSON reflects data at serialization time.
 */
class NotificationJSON(private val data: NotificationData) : RootNotification() {

    override val header: String? get() = data[getHeaderNotificationProperty()] as String?

    val type: String = "issue"

    val reason: NotificationReasonJSON?
        get() {
            // Null when data holds no reason; issue below behaves the same way.
            val reason = data[getReasonNotificationProperty()] as NotificationReason?
            return reason?.let { NotificationReasonJSON(it) }
        }

    val issue: IssueJSON?
        get() {
            val issue = data[getIssueNotificationProperty()] as NotificationIssueAdapter?
            return issue?.let { IssueJSON(it) }
        }

    val change: ChangeJSON?
        get() = IssueChangeDataSerializer.createChangeJson(data)

    /**
     * Declared nullable but never null: an absent flag gives false.
     */
    val onlyViaDuplicate: Boolean?
        get() = data[getOnlyViaDuplicateNotificationProperty()] as Boolean? == true

    /**
     * An absent flag reads as false, as does lastNotification.
     */
    val initialNotification: Boolean
        get() = data[getInitNotificationNotificationProperty()] as Boolean? == true

    val lastNotification: Boolean
        get() = data[getLastNotificationNotificationProperty()] as Boolean? == true
}
