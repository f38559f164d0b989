/*
 * Turns a notification change into a plain snapshot for the stored JSON. The snapshot holds the
 * change id, the author's login and id, the timestamps and one EventJSON per event. Each event
 * keeps its category, name, flags, presentation, and its removed and added values converted
 * through the caller's entityJson.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.change.NotificationChangeAdapter
import kotlinx.dnq.toXd

/**
 * Everything is read from the change when this is built. A value presenting an entity goes through
 * entityJson (the named value, its text, the entity); any other value is kept as its text.
 */
class ChangeJSON(change: NotificationChangeAdapter,
                 entityJson: (NamedValue<*>, String?, Entity) -> Any) {

    val id: String = change.id
    /**
     * The author entity is read as an XdUser to get its login, and the id is the entity's id
     * string.
     */
    val author: EntityValueJSON = change.author.let { EntityValueJSON(it.toXd<XdUser>().login, it.toIdString()) }
    val startTimestamp: Long = change.startTimestamp
    val endTimestamp: Long = change.endTimestamp
    val events: List<EventJSON> = change.events.map { EventJSON(it, entityJson) }

    class EventJSON(adapter: EventNotificationAdapter, entityJson: (NamedValue<*>, String?, Entity) -> Any) {
        val category: String = adapter.adaptedEventCategory.name
        val name: String = adapter.getName()
        val multiValue: Boolean = adapter.isMultiValue()
        val presentation: String = adapter.getPresentation()
        val removed: List<Any?> = adapter.getRemovedPresentation().map { it.toJson(entityJson) }
        val added: List<Any?> = adapter.getAddedPresentation().map { it.toJson(entityJson) }

        /**
         * For example, a removed value 5 whose target is not an entity becomes "5", and a null
         * value with such a target becomes null.
         */
        private fun NamedValue<*>.toJson(entityJson: (NamedValue<*>, String?, Entity) -> Any): Any? =
                when (val target = target) {
                    is Entity -> entityJson(this, value?.toString(), target)
                    else -> value?.toString()
                }
    }
}
