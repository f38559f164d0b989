// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): the template-side view of one event, and the mapper that makes it per event category.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.watchFolder.RuleType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * A value with what it came from: an event, or the entity the value presents.
 */
class NamedValue<T>(val target: Any?, val value: T?) {
    override fun toString() = value.toString()
}

interface EventNotificationAdapter {
    val event: Event
    val adaptedEventCategory: EventCategory
    fun getName(): String
    fun getPresentation(): String
    fun isMultiValue(): Boolean
    fun getOldValue(): Any?
    fun getNewValue(): Any?
    fun getRemovedValues(): Iterable<Any?>?
    fun getAddedValues(): Iterable<Any?>?
    fun getRemovedPresentation(): List<NamedValue<*>>
    fun getAddedPresentation(): List<NamedValue<*>>
}

abstract class AbstractEventNotificationAdapter<T>(override val event: Event) : EventNotificationAdapter {
    override val adaptedEventCategory: EventCategory get() = event.category
    abstract override fun getOldValue(): T?
    abstract override fun getNewValue(): T?
    abstract override fun getRemovedValues(): Iterable<T>?
    abstract override fun getAddedValues(): Iterable<T>?

    override fun toString() = getPresentation()
}

/**
 * Links added to or removed from the event's target, shown one entity at a time.
 */
abstract class EntityAssociationEventAdapter<T : XdEntity>(event: Event, private val entityType: XdEntityType<T>) :
        AbstractEventNotificationAdapter<T>(event) {

    abstract fun getEntityPresentation(entity: T): String

    override fun isMultiValue() = true

    override fun getOldValue(): T? = null

    override fun getNewValue(): T? = null

    override fun getRemovedValues(): Iterable<T>? = event.removedLinks.map { wrap(it) }

    override fun getAddedValues(): Iterable<T>? = event.addedLinks.map { wrap(it) }

    override fun getPresentation(): String {
        val removed = (getRemovedValues() ?: emptyList()).map { "-" + getEntityPresentation(it) }
        val added = (getAddedValues() ?: emptyList()).map { "+" + getEntityPresentation(it) }
        return getName() + ": " + (removed + added).joinToString(" ")
    }

    override fun getRemovedPresentation(): List<NamedValue<*>> =
            (getRemovedValues() ?: emptyList()).map { NamedValue(it.entity, getEntityPresentation(it)) }

    override fun getAddedPresentation(): List<NamedValue<*>> =
            (getAddedValues() ?: emptyList()).map { NamedValue(it.entity, getEntityPresentation(it)) }

    private fun wrap(entity: Entity): T = entityType.wrap(entity)
}

interface EventNotificationMapper {
    val category: EventCategory
    fun createAdapter(event: Event): EventNotificationAdapter?
    fun getPositiveMask(event: Event): Int?
    fun getNegativeMask(event: Event): Int? = null

    /**
     * By default the event counts when the recipient's rules cover its mask.
     */
    fun match(event: Event, reason: NotificationReason, eventMask: Int, searchMask: Int, totalMask: Int): Boolean =
            RuleType.`is`(totalMask, eventMask)
}
