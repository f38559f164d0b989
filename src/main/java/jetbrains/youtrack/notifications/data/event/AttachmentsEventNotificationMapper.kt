/*
 * Spring component that turns each event of the attachments category into an
 * AttachmentsEventAdapter and gives it the issue-update notification mask.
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
class AttachmentsEventNotificationMapper : EventNotificationMapper {

    @Autowired
    @Qualifier("attachmentsCategory")
    override lateinit var category: EventCategory

    /**
     * Despite the nullable return type, this never returns null, so no attachment event is
     * filtered out here.
     */
    override fun createAdapter(event: Event): EventNotificationAdapter? = AttachmentsEventAdapter(event)

    override fun getPositiveMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
}
