/*
 * Maps star events to notifications using a StarEventAdapter, with a positive mask that combines
 * the tag and untag rule masks.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.analyzer.hasTaggedReason
import jetbrains.youtrack.notifications.analyzer.hasUntaggedReason
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class StarEventNotificationMapper: EventNotificationMapper {

    @Autowired
    @Qualifier("starCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? = StarEventAdapter(event)

    override fun getPositiveMask(event: Event) = ByteUtil.or(RuleType.NOTIFY_ON_TAG.mask, RuleType.NOTIFY_ON_UNTAG.mask)

    /**
     * Ignores all three masks. The event matches only when the reason carries a tagged or untagged
     * reason for this event, so the event, search and total masks play no part in the decision.
     */
    override fun match(event: Event, reason: NotificationReason, eventMask: Int, searchMask: Int, totalMask: Int): Boolean {
        return reason.hasTaggedReason(event) || reason.hasUntaggedReason(event)
    }
}
