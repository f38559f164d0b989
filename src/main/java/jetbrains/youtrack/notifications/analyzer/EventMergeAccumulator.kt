/*
 * Derives, from one EventMerge, what notification analysis needs: its cumulative events minus
 * those marked silent or system, notification adapters for them, one combined mask, and a
 * first-event lookup by category. The three lazy properties are computed on first read and reused
 * after that. The category lookup fills a mutable map as it is queried.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper

class EventMergeAccumulator(val merge: EventMerge) {
    /**
     * caching cumulative events that are neither silent nor system
     */
    private val nonSilentEvents: List<Event> by lazy {
        // Marker ids are read once here, not once per event in the filter.
        val silentMarker = silentApplyEventMarker.id
        val systemMarker = systemApplyEventMarker.id
        merge.cumulativeEvents.filter {
            val marker = it.marker
            marker != silentMarker && marker != systemMarker
        }
    }

    /**
     * caching adapters for proxies of non-silent events
     */
    val nonSilentAdapters: List<EventNotificationAdapter> by lazy {
        val mapper = eventNotificationMapper
        // Events the mapper returns no adapter for are dropped, so this list can be shorter than
        // the filtered event list.
        nonSilentEvents.mapNotNull {
            mapper.createAdapter(it.category.createProxyEvent(it))
        }
    }

    /**
     * caching mask for non-silent events
     */
    val mask: Int by lazy {
        val mapper = eventNotificationMapper
        // Null masks count as 0; positive and negative masks are each ORed over all events, then
        // XORed, so a bit set on both sides clears: positive 0b0110 and negative 0b0011 give
        // 0b0101.
        val positive = nonSilentEvents.fold(0) { sum, event ->
            ByteUtil.or(sum, mapper.getPositiveMask(event) ?: 0)
        }
        val negative = nonSilentEvents.fold(0) { sum, event ->
            ByteUtil.or(sum, mapper.getNegativeMask(event) ?: 0)
        }
        ByteUtil.xor(positive, negative)
    }

    /**
     * A category with no event stores null, which getOrPut treats as absent, so that search runs
     * again on each call.
     */
    private val cumulativeEventCache = mutableMapOf<EventCategory, Event?>()
    private fun firstEvent(category: EventCategory) =
        cumulativeEventCache.getOrPut(category) { merge.cumulativeEvents.firstOrNull { it.category == category } }

    /**
     * Only the first event of the category, silent or not, is checked; if it is silent or system
     * the result is null even when a later event of that category is not.
     */
    fun findNonSilentEvent(category: EventCategory): Event? {
        return firstEvent(category)?.takeIf {
            val marker = it.marker
            marker != silentApplyEventMarker.id && marker != systemApplyEventMarker.id
        }
    }

    /**
     * Unlike findNonSilentEvent, this also counts silent and system events.
     */
    fun hasEvent(category: EventCategory) = firstEvent(category) != null
}
