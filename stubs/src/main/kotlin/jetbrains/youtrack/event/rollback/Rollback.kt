// Stand-in for the host application's event rollback (jetbrains.youtrack.event.rollback): event views of recorded events, and setting an issue back to its state before or after recorded events (old property values restored, added and removed links swapped), undone by revert().
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.legacy.logUndo
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdRealEvent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/**
 * The view of one recorded event, its values read when the view is made.
 */
class SingleEvent(xdEvent: XdAbstractEvent) : Event {
    override val entity: Entity = xdEvent.entity
    override val container: Entity = xdEvent.container ?: throw IllegalStateException("Event ${xdEvent.xdId} lost its container")
    override val target: Entity = xdEvent.target ?: throw IllegalStateException("Event ${xdEvent.xdId} lost its target")
    override val category: EventCategory = xdEvent.category
    override val memberName: String = xdEvent.memberName ?: ""
    override val type: XdEventType = xdEvent.type
    override val oldPropertyValue: Any? = xdEvent.oldValue
    override val newPropertyValue: Any? = xdEvent.newValue
    override val addedLinks: List<Entity> = xdEvent.addedLinks
    override val removedLinks: List<Entity> = xdEvent.removedLinks
    override val author: Entity = xdEvent.author ?: throw IllegalStateException("Event ${xdEvent.xdId} lost its author")
    override val timestamp: Long = xdEvent.timestamp
    override val marker: String? = xdEvent.marker
}

/**
 * Gives the events one recorded event stands for, or null when the event is not of the multiplier's kind.
 */
interface EventMultiplier {
    fun multiply(event: Event): List<Event>?
}

class EventRollbackService {
    /**
     * Views of the recorded events of [container] in recording order, each replaced by what the first applicable
     * multiplier makes of it.
     */
    fun createEvents(
        container: XdEntity,
        events: XdQuery<XdAbstractEvent>,
        multipliers: List<EventMultiplier>
    ): Sequence<Event> =
        events.asSequence()
            .filter { !it.isRemoved && it.isComplete && it.container == container.entity }
            .sortedBy { it.entity.id.localId }
            .toList()
            .flatMap { xdEvent ->
                val event = SingleEvent(xdEvent)
                multipliers.firstNotNullOfOrNull { it.multiply(event) } ?: listOf(event)
            }
            .asSequence()
}

val eventRollbackService = EventRollbackService()

fun Event.getDebugInfo(): String =
    "[${entity?.id ?: "?"} ${category.name} $type ${container.id}/${target.id}.$memberName by ${author.id} at $timestamp${marker?.let { " ($it)" } ?: ""}]"

fun Event.getDeltaDescriptions(): List<String> = when {
    type == XdEventType.ADD -> listOf("added ${target.id} to $memberName")
    type == XdEventType.REMOVE -> listOf("removed ${target.id} from $memberName")
    isPropertyChange -> listOf("$memberName: $oldPropertyValue -> $newPropertyValue")
    else -> removedLinks.map { "$memberName: -${it.id}" } + addedLinks.map { "$memberName: +${it.id}" }
}

/**
 * The issue as it was right after the recorded [event]: every later event of the issue undone.
 */
fun XdIssue.revertToStateAfter(event: Entity): XdIssue {
    val id = event.id.localId
    rollBack(this) { it.entity.id.localId > id }
    return this
}

/**
 * The issue as it was right before the recorded [event]; null when the event created it.
 */
fun XdIssue.revertToStateBefore(event: Entity): XdIssue? {
    val id = event.id.localId
    return rollBack(this) { it.entity.id.localId >= id }
}

/**
 * The issue as it was at [time] (events of that moment applied); null when it did not exist yet.
 */
fun XdIssue.revertToStateAfterTime(time: Long): XdIssue? =
    if (created > time) null else rollBack(this) { it.timestamp > time }

/**
 * The issue as it was just before [time]; null when it did not exist yet.
 */
fun XdIssue.revertToStateBeforeTime(time: Long): XdIssue? =
    if (created >= time) null else rollBack(this) { it.timestamp >= time }

internal fun recordedEvents(issue: XdIssue): List<XdRealEvent> =
    XdRealEvent.all().asSequence()
        .filter { it.target != null && it.container == issue.entity }
        .sortedBy { it.entity.id.localId }
        .toList()

private fun XdAbstractEvent.isCreationOf(issue: XdIssue) = type == XdEventType.ADD && target == issue.entity

/**
 * Undoes the issue's events that [undone] selects, newest first, each step logged for revert(); the issue's update
 * time becomes that of its last event left. Null, with nothing undone, when the issue's creation is among them.
 */
private fun rollBack(issue: XdIssue, undone: (XdRealEvent) -> Boolean): XdIssue? {
    val events = recordedEvents(issue)
    val toUndo = events.filter(undone)
    if (toUndo.any { it.isCreationOf(issue) }) return null
    if (toUndo.isEmpty()) return issue
    toUndo.asReversed().forEach { undo(it) }
    val left = events.filterNot(undone).lastOrNull()
    if (left != null) setProperty(issue.entity, "updated", left.timestamp)
    return issue
}

private fun undo(event: XdRealEvent) {
    val target = event.target ?: return
    val container = event.container ?: return
    val member = event.memberName ?: return
    when {
        target == container && event.type != XdEventType.CHANGE -> Unit
        event.type == XdEventType.ADD -> removeLink(container, member, target)
        event.type == XdEventType.REMOVE -> addLink(container, member, target)
        else -> {
            val added = event.addedLinks
            val removed = event.removedLinks
            if (added.isEmpty() && removed.isEmpty()) {
                setProperty(target, member, event.oldValue)
            } else {
                added.forEach { removeLink(target, member, it) }
                removed.forEach { addLink(target, member, it) }
            }
        }
    }
}

private fun addLink(entity: Entity, name: String, target: Entity) {
    if (entity.isRemoved || target.isRemoved) return
    if (entity.getLinks(name).contains(target)) return
    entity.addLink(name, target)
    logUndo { entity.deleteLink(name, target) }
}

private fun removeLink(entity: Entity, name: String, target: Entity) {
    if (entity.isRemoved || !entity.getLinks(name).contains(target)) return
    entity.deleteLink(name, target)
    logUndo { if (!target.isRemoved) entity.addLink(name, target) }
}

private fun setProperty(entity: Entity, name: String, value: Any?) {
    if (entity.isRemoved) return
    val blob = entity.getBlobString(name)
    if (blob != null || (value is String && entity.getProperty(name) == null && isBlob(entity, name))) {
        writeBlob(entity, name, value as String?)
        logUndo { writeBlob(entity, name, blob) }
    } else {
        val current = entity.getProperty(name)
        writeProperty(entity, name, value)
        logUndo { writeProperty(entity, name, current) }
    }
}

/**
 * Whether the entity's class keeps [name] as a blob string (its delegate is the blob one).
 */
private fun isBlob(entity: Entity, name: String): Boolean {
    val wrapper = entity.toXd<XdEntity>()
    val field = generateSequence<Class<*>>(wrapper.javaClass) { it.superclass }
        .mapNotNull { type -> type.declaredFields.firstOrNull { it.name == "$name\$delegate" } }
        .firstOrNull() ?: return false
    field.isAccessible = true
    return field.get(wrapper)?.javaClass?.simpleName == "XdBlobStringProp"
}

private fun writeBlob(entity: Entity, name: String, value: String?) {
    if (value == null) entity.deleteBlob(name) else entity.setBlobString(name, value)
}

private fun writeProperty(entity: Entity, name: String, value: Any?) {
    if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value as Comparable<*>)
}
