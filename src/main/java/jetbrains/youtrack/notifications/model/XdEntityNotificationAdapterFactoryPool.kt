/*
 * Spring service that indexes every injected XdEntityNotificationAdapterFactory by its entityType
 * and looks one up by entity or type name.
 */
package jetbrains.youtrack.notifications.model

import kotlinx.dnq.XdEntity
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class XdEntityNotificationAdapterFactoryPool {

    @Autowired
    private lateinit var adapterFactories: List<XdEntityNotificationAdapterFactory>

    /**
     * Built on the first lookup, after injection has filled the list. If two factories share a
     * type, associateBy keeps the last one.
     */
    private val factoriesByType by lazy {
        adapterFactories.associateBy { it.entityType }
    }

    fun findFactory(xdEntity: XdEntity): XdEntityNotificationAdapterFactory? = findFactory(xdEntity.entity.type)

    /**
     * Returns null when no factory is registered for the type.
     */
    fun findFactory(entityType: String): XdEntityNotificationAdapterFactory? = factoriesByType[entityType]
}
