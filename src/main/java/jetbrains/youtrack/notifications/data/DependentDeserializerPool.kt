package jetbrains.youtrack.notifications.data

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("dependentDeserializerPool")
class DependentDeserializerPool {

    @Autowired
    private var deserializers: List<NotificationPropertyDeserializer> = emptyList()

    /**
     * Every deserializer comes after the one it is launched after; otherwise the injection order is
     * kept. Built on first use, after Spring has injected the list.
     */
    private val sorted: List<NotificationPropertyDeserializer> by lazy {
        val result = LinkedHashSet<NotificationPropertyDeserializer>()
        val visiting = HashSet<NotificationPropertyDeserializer>()
        fun visit(d: NotificationPropertyDeserializer) {
            if (d in result) return
            if (!visiting.add(d)) throw IllegalStateException("Cyclic launch order at ${d.javaClass.name}")
            d.launchAfter?.let { visit(it) }
            visiting.remove(d)
            result.add(d)
        }
        deserializers.forEach { visit(it) }
        result.toList()
    }

    fun getTopoSortedDeserializers(): List<NotificationPropertyDeserializer> = sorted
}
