/*
 * Turns voter events into notifications: Spring injects the category bean qualified as
 * votersCategory, each event is wrapped in a VotersEventAdapter, and the NOTIFY_ON_VOTE rule mask
 * serves as the positive mask.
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
class VotersEventNotificationMapper : EventNotificationMapper {
    @Autowired
    @Qualifier("votersCategory")
    override lateinit var category : EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter = VotersEventAdapter(event)

    /**
     * The same mask is returned for every event, since the event argument is never read.
     */
    override fun getPositiveMask(event: Event): Int? =
            RuleType.NOTIFY_ON_VOTE.mask
}
