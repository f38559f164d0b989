// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications): the named data a notification case renders, its properties and the serializable ones.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.util.findById

interface NotificationData {
    operator fun <T> get(property: NotificationDataProperty<T>): T?
    operator fun <T> set(property: NotificationDataProperty<T>, value: T?)

    /**
     * The template root: property name to value.
     */
    val rootMap: Map<String, Any?>
}

open class NotificationDataProperty<T>(val name: String) {
    override fun toString() = name
}

/**
 * A property whose value is stored with the notification: [serialize] gives a plain JSON value, [deserialize] reads it back.
 */
open class SerializableNotificationDataProperty<T, S>(
        name: String,
        private val serialize: (T) -> S?,
        private val deserialize: (S) -> T?
) : NotificationDataProperty<T>(name) {
    init {
        registry.add(this)
    }

    fun getAndSerialize(data: NotificationData): S? = data[this]?.let(serialize)

    @Suppress("UNCHECKED_CAST")
    fun deserializeAndSet(data: NotificationData, value: Any) {
        data[this] = deserialize(value as S)
    }

    internal companion object {
        val registry: MutableList<SerializableNotificationDataProperty<*, *>> = java.util.concurrent.CopyOnWriteArrayList()
    }
}

/**
 * Every serializable property created so far, the host's and the module's.
 */
val serializableNotificationProperties: List<SerializableNotificationDataProperty<*, *>>
    get() = SerializableNotificationDataProperty.registry

val headerNotificationProperty = SerializableNotificationDataProperty<String, String>("header", { it }, { it })

val issueNotificationProperty = NotificationDataProperty<NotificationIssueAdapter>("issue")

val projectNotificationProperty = SerializableNotificationDataProperty<Entity, String>("project",
        { it.toIdString() }, { XdProject.findById(it).entity })

val senderNotificationProperty = SerializableNotificationDataProperty<Entity, String>("sender",
        { it.toIdString() }, { XdUser.findById(it).entity })

val recipientNotificationProperty = SerializableNotificationDataProperty<Entity, String>("recipient",
        { it.toIdString() }, { XdUser.findById(it).entity })
