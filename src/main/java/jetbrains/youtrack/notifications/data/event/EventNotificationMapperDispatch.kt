/*
 * Sends each event to the EventNotificationMapper whose category matches it, and serves as the
 * Spring bean named eventNotificationMapper. setup runs after injection and indexes the injected
 * mappers by category. Every other method reads that index, so none of them may run before setup.
 * A category with no mapper yields null or false instead of an error.
 */
package jetbrains.youtrack.notifications.data.event

import javax.annotation.PostConstruct
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.notifications.NotificationReason
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventNotificationMapper")
class EventNotificationMapperDispatch {
    @Autowired private var mappers: List<EventNotificationMapper> = emptyList()
    private lateinit var cache: Map<EventCategory, EventNotificationMapper>

    @PostConstruct fun setup() {
        val res = LinkedHashMap<EventCategory, EventNotificationMapper>()
        for (mapper in mappers) {
            // If two mappers report the same category, the one later in the injected list replaces
            // the earlier one.
            res.put(mapper.category, mapper)
        }
        cache = res;
    }

    fun createAdapter(event: Event): EventNotificationAdapter? {
        val mapper = cache.get(event.category)
        return mapper?.createAdapter(event)
    }

    fun getPositiveMask(event: Event): Int? {
        val mapper = cache.get(event.category)
        return mapper?.getPositiveMask(event)
    }

    fun getNegativeMask(event: Event): Int? {
        val mapper = cache.get(event.category)
        return mapper?.getNegativeMask(event)
    }


    fun hasAdapter(event: Event): Boolean {
        // Builds a whole adapter only to test for it, so a mapper that returns null from
        // createAdapter counts as having no adapter.
        return createAdapter(event) != null
    }

    fun match(event: Event, reason: NotificationReason, searchMask: Int, totalMask: Int): Boolean {
        val mapper = cache.get(event.category)
        if (mapper == null) return false

        // An event whose mapper gives no positive mask is rejected before the mapper's own match
        // rule is asked.
        val eventMask = mapper.getPositiveMask(event)
        if (eventMask == null) return false

        return mapper.match(event, reason, eventMask, searchMask, totalMask)
    }
}
