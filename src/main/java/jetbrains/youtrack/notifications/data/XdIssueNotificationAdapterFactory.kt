/*
 * Spring component that maps issue entities to IssueEntityAdapter for notifications; the cast
 * assumes every entity passed in is an XdIssue.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.model.XdEntityNotificationAdapterFactory
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
class XdIssueNotificationAdapterFactory : XdEntityNotificationAdapterFactory {
    override val entityType: String
        get() = XdIssue.entityType

    override fun createAdapter(value: XdEntity): Any {
        return IssueEntityAdapter(value as XdIssue)
    }
}
