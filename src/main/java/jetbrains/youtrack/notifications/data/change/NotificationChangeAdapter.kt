package jetbrains.youtrack.notifications.data.change

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.EventNotificationAdapter

/**
 * One change as a recipient is told about it: who made it, when, and the events the recipient may
 * see.
 */
interface NotificationChangeAdapter {
    val id: String
    val author: Entity
    val startTimestamp: Long
    val endTimestamp: Long
    val events: Iterable<EventNotificationAdapter>

    /**
     * The time of the change as shown to the reader.
     */
    fun getWhen(): String

    fun hasEvent(categoryName: String): Boolean
}
