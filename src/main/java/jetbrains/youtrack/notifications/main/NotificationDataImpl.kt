/*
 * Keeps notification data in an insertion-ordered map keyed by property name and hands templates a
 * copy as the root map.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty

/**
 * Notification data kept by property name; a null value removes the property.
 */
open class NotificationDataImpl : NotificationData {
    private val values = LinkedHashMap<String, Any?>()

    /**
     * The cast is unchecked; a value stored under the same name with another type fails where it
     * is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(property: NotificationDataProperty<T>): T? = values[property.name] as T?

    override fun <T> set(property: NotificationDataProperty<T>, value: T?) {
        if (value == null) values.remove(property.name) else values[property.name] = value
    }

    /**
     * A copy, so adding entries to it leaves the stored values as they are.
     */
    override val rootMap: Map<String, Any?>
        get() = LinkedHashMap(values)

    override fun toString() = values.keys.joinToString(prefix = "[", postfix = "]")
}
