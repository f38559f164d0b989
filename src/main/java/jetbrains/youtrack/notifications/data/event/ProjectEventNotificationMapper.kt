/*
 * Maps project events to notifications: every event gets a ProjectEventAdapter, and the positive
 * mask is the issue-update rule mask whatever the event.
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
class ProjectEventNotificationMapper: EventNotificationMapper {

    /**
     * Injected through the projectCategory qualifier, so Spring must hold a bean of that name when
     * this component is wired.
     */
    @Autowired
    @Qualifier("projectCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? = ProjectEventAdapter(event)

    override fun getPositiveMask(event: Event) = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
}
