/*
 * Serializable view of issue notification data. Each getter reads the data on access, wraps the
 * reason and issue in their JSON views when present, and passes the change to
 * IssueChangeDataSerializer.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.notifications.main.initNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

class NotificationJSON(private val data: NotificationData) : RootNotification() {

    override val header: String? get() = data[headerNotificationProperty]

    /**
     * Fixed value, the same "issue" string that IssueNotificationJsonFactory reports as its
     * metadata type.
     */
    val type: String = "issue"

    val reason: NotificationReasonJSON?
        get() {
            val reason = data[reasonNotificationProperty]
            return reason?.let { NotificationReasonJSON(it) }
        }

    val issue: IssueJSON?
        get() {
            val issue = data[issueNotificationProperty]
            return issue?.let { IssueJSON(it) }
        }

    val change: ChangeJSON?
        get() = IssueChangeDataSerializer.createChangeJson(data)

    /**
     * Declared nullable but never null: a missing flag gives false, as the == true check does for
     * the other flags below.
     */
    val onlyViaDuplicate: Boolean?
        get() = data[onlyViaDuplicateNotificationProperty] == true

    val initialNotification: Boolean
        get() = data[initNotificationNotificationProperty] == true

    val lastNotification: Boolean
        get() = data[lastNotificationNotificationProperty] == true
}
