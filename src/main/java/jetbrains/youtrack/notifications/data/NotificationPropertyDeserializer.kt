/*
 * Contract for steps that read a stored user notification and set properties on its notification
 * data; launchAfter names a step that must run first.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.persistence.XdUserNotification

interface NotificationPropertyDeserializer {
    val launchAfter: NotificationPropertyDeserializer? get() = null

    fun deserializeAndSet(data: NotificationData, notification: XdUserNotification)
}

/**
 * Looks up the pool bean by name and returns its deserializers in the order its topological sort
 * gives.
 */
public fun getDependentDeserializers(): List<NotificationPropertyDeserializer> {
    val dependentDeserializerPool = ServiceLocator.getBean("dependentDeserializerPool") as DependentDeserializerPool
    return dependentDeserializerPool.getTopoSortedDeserializers();
}
