/*
 * Mapper for the issue-resolved category that keeps only events whose old property value is null,
 * as tested by take.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
public class IssueResolvedEventNotificationMapper() : EventNotificationMapper {
    @Autowired
    @Qualifier("issueResolvedCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): IssueResolvedEventAdapter? {
        // The adapter is built first and thrown away when take fails. A rejected event therefore
        // gives null both here and from getPositiveMask, and the dispatcher's match then returns
        // false.
        val adapter = IssueResolvedEventAdapter(event)
        return if (take(event)) adapter else null
    }

    override fun getPositiveMask(event: Event): Int? {
        return if (take(event)) RuleType.NOTIFY_ON_ISSUE_RESOLVE.mask else null
    }

    /**
     * Both public methods use this one test, so the adapter and the mask are either both given or
     * both withheld.
     */
    private fun take(event: Event): Boolean {
        // No stateChange or Unresolved -> Resolved
        return event.oldPropertyValue == null
    }
}
