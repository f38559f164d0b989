// Stand-in for the host application's event API (jetbrains.youtrack.api.events): the in-memory view of a recorded change, its category and the merge of one author's consecutive changes.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

enum class XdEventType { ADD, REMOVE, CHANGE }

/**
 * One change: [target] (the issue or a comment/attachment of it) inside [container] (the issue); [memberName] is the
 * property or link changed (for ADD/REMOVE of a child: the container's link holding it).
 */
interface Event {
    val entity: Entity?
    val container: Entity
    val target: Entity
    val category: EventCategory
    val memberName: String
    val type: XdEventType
    val oldPropertyValue: Any?
    val newPropertyValue: Any?
    val addedLinks: List<Entity>
    val removedLinks: List<Entity>
    val author: Entity
    val timestamp: Long
    val marker: String?

    val isPropertyChange: Boolean
        get() = type == XdEventType.CHANGE && addedLinks.isEmpty() && removedLinks.isEmpty()

    /**
     * False once the changed entity is gone from the store.
     */
    fun isVisible(): Boolean = !target.isRemoved
}

open class EventCategory(val name: String) {
    /**
     * The category's view of one event; plain categories show the event as it is.
     */
    open fun createProxyEvent(event: Event): Event = event

    override fun toString() = name
}

interface EventMerge {
    val id: String
    val container: Entity
    val author: Entity
    val events: List<Event>
    val firstTimestamp: Long
    val lastTimestamp: Long
    /**
     * The events folded per target, member and category: the first old value with the last new value, links added and
     * removed in the merge cancelled against each other.
     */
    val cumulativeEvents: List<Event>
    val cumulativeProxyEvents: List<Event>
}
