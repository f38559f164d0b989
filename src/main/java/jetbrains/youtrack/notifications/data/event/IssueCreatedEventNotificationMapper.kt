/*
 * Spring mapper for the category injected under the qualifier issueCreatedCategory. Every event
 * gets an IssueCreatedEventAdapter, a positive mask of NOTIFY_ON_NEW_ISSUE and a negative mask of
 * NOTIFY_ON_ISSUE_UPDATE.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.analyzer.withUserMention
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
public class IssueCreatedEventNotificationMapper() : EventNotificationMapper {
    @Autowired
    @Qualifier("issueCreatedCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        return IssueCreatedEventAdapter(event)
    }

    override fun getPositiveMask(event: Event): Int? {
        return RuleType.NOTIFY_ON_NEW_ISSUE.mask
    }

    override fun getNegativeMask(event: Event): Int? {
        return RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
    }

    override fun match(event: Event, reason: NotificationReason, eventMask: Int, searchMask: Int, totalMask: Int): Boolean {
        // Matches when RuleType.is finds the event mask within the subscriber's total mask. It
        // also matches when the reason holds a mention of the user in this event, even if the
        // masks fail.
        return RuleType.`is`(totalMask, eventMask) ||
                reason.withUserMention(event)
    }
}
