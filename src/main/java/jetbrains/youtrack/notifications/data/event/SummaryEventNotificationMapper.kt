/*
 * Maps summary changes to a PropertyEventAdapter named by the summary field's presentation instead
 * of the event's member name, with the issue-update rule mask as the positive mask.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.watchFolder.RuleType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class SummaryEventNotificationMapper: EventNotificationMapper {

    @Autowired
    @Qualifier("summaryCategory")
    override lateinit var category: EventCategory

    /**
     * Injected through the predefinedFieldSummary qualifier. createAdapter reads its presentation
     * on every call, so it must be wired before any event arrives.
     */
    @Autowired
    @Qualifier("predefinedFieldSummary")
    private lateinit var field: IField

    override fun createAdapter(event: Event) = PropertyEventAdapter(event, field.presentation)

    override fun getPositiveMask(event: Event) = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask

}
