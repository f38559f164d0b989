// Stand-in for the host application's recorded events (jetbrains.youtrack.event.persistent): one store entity per change of an issue, created by the host (tests, the start) with XdRealEvent.new { ... }.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.event.category.findEventCategory
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

abstract class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    /** The user who made the change; null once deleted from the store. */
    var author: Entity?
        get() = entity.getLink("author")
        set(value) { entity.setLink("author", value) }

    /** The issue the change belongs to; null once it is deleted from the store. */
    var container: Entity?
        get() = entity.getLink("container")
        set(value) { entity.setLink("container", value) }

    /** The changed entity: the issue itself, or its comment or attachment; null once it is deleted from the store. */
    var target: Entity?
        get() = entity.getLink("target")
        set(value) { entity.setLink("target", value) }

    var categoryName by xdStringProp()

    var category: EventCategory
        get() = findEventCategory(categoryName!!)
        set(value) { categoryName = value.name }

    /** The changed property or link (for ADD/REMOVE of a child: the container's link holding it). */
    var memberName by xdStringProp()

    var typeName by xdStringProp()

    var type: XdEventType
        get() = typeName?.let { XdEventType.valueOf(it) } ?: XdEventType.CHANGE
        set(value) { typeName = value.name }

    var oldValue: Any?
        get() = entity.getProperty("oldValue")
        set(value) { setValue("oldValue", value) }

    var newValue: Any?
        get() = entity.getProperty("newValue")
        set(value) { setValue("newValue", value) }

    var addedLinks: List<Entity>
        get() = entity.getLinks("addedLinks").toList()
        set(value) { setLinks("addedLinks", value) }

    var removedLinks: List<Entity>
        get() = entity.getLinks("removedLinks").toList()
        set(value) { setLinks("removedLinks", value) }

    var timestamp by xdLongProp()

    /** Whether author, issue and changed entity are all still in the store. */
    val isComplete: Boolean get() = author != null && container != null && target != null

    /** The apply marker id of a silent or system change, null for a plain one. */
    var marker by xdStringProp()

    private fun setValue(name: String, value: Any?) {
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value as Comparable<*>)
    }

    private fun setLinks(name: String, value: List<Entity>) {
        entity.getLinks(name).toList().forEach { entity.deleteLink(name, it) }
        value.forEach { entity.addLink(name, it) }
    }
}

class XdRealEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdRealEvent>("Event", LegacyStoreContainer)
}
