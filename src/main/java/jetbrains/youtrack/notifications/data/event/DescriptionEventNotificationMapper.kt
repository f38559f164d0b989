/*
 * Spring component that wraps each description event in a plain PropertyEventAdapter, titled by
 * the injected description field's presentation and always given the issue-update mask.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.analyzer.withUserMention
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class DescriptionEventNotificationMapper : EventNotificationMapper {
    @Autowired
    @Qualifier("descriptionCategory")
    override lateinit var category: EventCategory

    @Autowired
    @Qualifier("predefinedFieldDescription")
    private lateinit var field: IField

    override fun createAdapter(event: Event) = PropertyEventAdapter(event, field.presentation)

    override fun getPositiveMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask

    /**
     * A recipient matches when RuleType.is accepts the total and event masks, or when the reason
     * is tied to a user mention in the event, so a mention can match even when the masks do not.
     */
    override fun match(
        event: Event,
        reason: NotificationReason,
        eventMask: Int,
        searchMask: Int,
        totalMask: Int
    ) = RuleType.`is`(totalMask, eventMask) || reason.withUserMention(event)
}
