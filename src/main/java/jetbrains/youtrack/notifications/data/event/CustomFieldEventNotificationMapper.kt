/*
 * Spring component that picks a notification adapter for a custom field event and chooses its
 * mask, using the field prototype found by the event's member name. Adapter choice and mask each
 * look up the prototype separately. If the prototype is not found, each logs a warning and returns
 * null. Property changes on the field that the issue's project tracks as spent time get the
 * time-tracking mask, and all other events get the issue-update mask.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.charisma.timetracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.rollback.getDebugInfo
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class CustomFieldEventNotificationMapper : EventNotificationMapper {
    companion object : KLogging();

    @Autowired
    @Qualifier("customFieldCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        val prototype = extractAnyPrototype(event)
        if (prototype == null) {
            logger.warn("Skip corrupted event ${event.getDebugInfo()}, event refers to the null prototype")
            return null
        }
        // Order matters here. A text field gets the text adapter even for a property change, and
        // the multi-value check is reached only for non-property changes. For example, a property
        // change on a multi-value field still gets SimpleCustomFieldEventAdapter.
        return if (prototype.type == textFieldType) {
            TextCustomFieldEventAdapter(event, prototype)
        } else if (event.isPropertyChange) {
            SimpleCustomFieldEventAdapter(event, prototype)
        } else if (prototype.type.isMultiValue) {
            MultiValueCustomFieldEventAdapter(event, prototype)
        } else {
            SingleValueCustomFieldEventAdapter(event, prototype)
        }
    }

    override fun getPositiveMask(event: Event): Int? {
        val prototype = extractAnyPrototype(event)
        if (prototype == null) {
            logger.warn("Skip corrupted event ${event.getDebugInfo()}, event refers to the null prototype")
            return null
        }
        return if (event.isPropertyChange) {
            getSimpleCustomFieldMask(event, prototype.entity)
        } else RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
    }

    /**
     * The event's container is read as the issue, and that issue's project decides whether this
     * prototype is the spent-time field.
     */
    private fun getSimpleCustomFieldMask(event: Event, prototype: Entity) = if (event.container.toXd<XdIssue>()
            .let { timeTrackingProvider.isTimeTrackingSpentTime(it.project.entity, prototype) })
        RuleType.NOTIFY_ON_TIME_TRACKING.mask
    else RuleType.NOTIFY_ON_ISSUE_UPDATE.mask

    private fun extractAnyPrototype(event: Event): XdAbstractCustomFieldPrototype? =
        XdAbstractCustomFieldPrototype.findPrototypeById(event.memberName)
}
