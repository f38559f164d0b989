/*
 * Mapper for the issue-deleted category that never gives an adapter, so the dispatcher's
 * hasAdapter is false for these events, while it still provides a positive mask for matching.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
public class IssueDeletedEventNotificationMapper() : EventNotificationMapper {
    @Autowired
    @Qualifier("issueDeletedCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        return null
    }

    override fun getPositiveMask(event: Event): Int? {
        // Sharing the update mask lets subscribers who follow issue updates also match deletions.
        return RuleType.NOTIFY_ON_ISSUE_UPDATE.mask // same mask as update
    }
}
