/*
 * Registers the mapper for the issue-visibility event category. It never builds an adapter for an
 * event, yet it still reports the issue-update rule mask as its positive mask.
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
class IssueVisibilityEventNotificationMapper: EventNotificationMapper {

    @Autowired
    @Qualifier("issueVisibilityCategory")
    override lateinit var category: EventCategory

    /**
     * Returns null for every event, so this category has no adapter whatever the event holds.
     */
    override fun createAdapter(event: Event): EventNotificationAdapter? = null

    override fun getPositiveMask(event: Event) = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask

}
