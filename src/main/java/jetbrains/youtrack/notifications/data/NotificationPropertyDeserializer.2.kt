package jetbrains.youtrack.notifications.data

import jetbrains.springframework.configuration.runtime.ServiceLocator

public fun getDependentDeserializers(): List<NotificationPropertyDeserializer> {
    val dependentDeserializerPool = ServiceLocator.getBean("dependentDeserializerPool") as DependentDeserializerPool
    // Returned in the pool's topological order, so callers apply deserializers in that sequence.
    return dependentDeserializerPool.getTopoSortedDeserializers();
}
