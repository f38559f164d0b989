/*
 * Spring component that maps comment text events to CommentTextEventAdapter, but only while the
 * target comment is neither removed nor marked deleted. For any other comment, both the adapter
 * and the positive mask are null. A recipient matches when RuleType.is accepts the total and event
 * masks, or when reason.withUserMention reports a mention in the event.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.analyzer.withUserMention
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class CommentTextEventNotificationMapper : EventNotificationMapper {

    @Autowired
    @Qualifier("commentTextCategory")
    override lateinit var category: EventCategory

    /**
     * The adapter is built before the check and is dropped when the comment is skipped.
     */
    override fun createAdapter(event: Event): CommentTextEventAdapter? {
        val adapter = CommentTextEventAdapter(event)
        return if (take(event)) adapter else null
    }

    override fun getPositiveMask(event: Event) = if (take(event)) {
        RuleType.NOTIFY_ON_COMMENT_POST.mask
    } else {
        null
    }

    // Only comments that are still present and not marked deleted produce notifications
    private fun take(event: Event): Boolean =
        with(event.target.toXd<XdIssueComment>()) {
            !isRemoved && !deleted
        }

    override fun match(
        event: Event,
        reason: NotificationReason,
        eventMask: Int,
        searchMask: Int,
        totalMask: Int
    ): Boolean = RuleType.`is`(totalMask, eventMask) || reason.withUserMention(event)
}
