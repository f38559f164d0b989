// Stand-in for the host application's event merges (jetbrains.youtrack.event.merge): one author's consecutive events on an issue taken as one change, and the folding of those events into cumulative ones.
package jetbrains.youtrack.event.merge

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.event.rollback.recordedEvents

/**
 * Events of one author closer than this to the previous one belong to the same merge.
 */
private const val MERGE_WINDOW_MILLIS = 60_000L

class EventMergeImpl(override val events: List<Event>) : EventMerge {
    init {
        require(events.isNotEmpty()) { "A merge needs at least one event" }
    }

    override val id: String
        get() = "${events.first().entity?.id?.localId}-${events.last().entity?.id?.localId}"
    override val container: Entity get() = events.first().container
    override val author: Entity get() = events.first().author
    override val firstTimestamp: Long get() = events.first().timestamp
    override val lastTimestamp: Long get() = events.last().timestamp

    override val cumulativeEvents: List<Event> by lazy {
        events.groupBy { Triple(it.target, it.memberName, it.category) }.values.mapNotNull { group ->
            if (group.size == 1) group.single() else CumulativeEvent(group).takeIf { it.hasChange }
        }
    }

    override val cumulativeProxyEvents: List<Event> by lazy {
        cumulativeEvents.map { it.category.createProxyEvent(it) }
    }

    override fun toString() = "merge $id"
}

/**
 * Several events on one member folded: the first old value and the last new value, links added and removed within
 * the group cancelled; silent only when all were.
 */
private class CumulativeEvent(group: List<Event>) : Event {
    private val last = group.last()
    override val entity: Entity? = last.entity
    override val container: Entity = last.container
    override val target: Entity = last.target
    override val category: EventCategory = last.category
    override val memberName: String = last.memberName
    override val type: XdEventType = when {
        group.any { it.type == XdEventType.ADD } -> XdEventType.ADD
        last.type == XdEventType.REMOVE -> XdEventType.REMOVE
        else -> XdEventType.CHANGE
    }
    override val oldPropertyValue: Any? = group.first().oldPropertyValue
    override val newPropertyValue: Any? = last.newPropertyValue
    override val addedLinks: List<Entity>
    override val removedLinks: List<Entity>
    override val author: Entity = last.author
    override val timestamp: Long = last.timestamp
    override val marker: String? = group.map { it.marker }.distinct().singleOrNull()
    private val hadLinks = group.any { it.addedLinks.isNotEmpty() || it.removedLinks.isNotEmpty() }

    init {
        val added = LinkedHashSet<Entity>()
        val removed = LinkedHashSet<Entity>()
        group.forEach { event ->
            event.addedLinks.forEach { if (!removed.remove(it)) added.add(it) }
            event.removedLinks.forEach { if (!added.remove(it)) removed.add(it) }
        }
        addedLinks = added.toList()
        removedLinks = removed.toList()
    }

    val hasChange: Boolean
        get() = type != XdEventType.CHANGE ||
            (if (hadLinks) addedLinks.isNotEmpty() || removedLinks.isNotEmpty() else oldPropertyValue != newPropertyValue)
}

/**
 * The issue's recorded events grouped into merges, newest merge first.
 */
fun XdIssue.getReverseEventMerges(): Sequence<EventMerge> {
    val merges = ArrayList<MutableList<Event>>()
    recordedEvents(this).filter { it.author != null }.map { SingleEvent(it) }.forEach { event ->
        val current = merges.lastOrNull()
        val previous = current?.last()
        if (previous != null && previous.author == event.author && event.timestamp - previous.timestamp <= MERGE_WINDOW_MILLIS) {
            current.add(event)
        } else {
            merges.add(mutableListOf(event))
        }
    }
    return merges.asReversed().asSequence().map { EventMergeImpl(it) }
}
