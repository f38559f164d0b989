/*
 * Maps tag events to a TagsEventAdapter with the issue-update rule mask, and matches more widely
 * than the tag-only check used for stars.
 */
package jetbrains.youtrack.notifications.data.event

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
class TagsEventNotificationMapper: EventNotificationMapper {

    @Autowired
    @Qualifier("tagsCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? = TagsEventAdapter(event)

    override fun getPositiveMask(event: Event) = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask

    override fun match(event: Event, reason: NotificationReason, eventMask: Int, searchMask: Int, totalMask: Int): Boolean {
        // Matches when RuleType.is reports that the search mask holds the issue-update mask, or
        // when the reason has a tagged or untagged reason for the event. The event and total masks
        // are not consulted. The backticks are needed because is is a Kotlin keyword.
        return RuleType.`is`(searchMask, RuleType.NOTIFY_ON_ISSUE_UPDATE.mask) || reason.hasTaggedReason(event) || reason.hasUntaggedReason(event)
    }
}
