// Stand-in for the host application's script-side entity wrapper (jetbrains.youtrack.api.workflow.wrappers): reads an entity's public properties by name, then its stored properties, blobs and links.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

class EntityWrapper(val entity: Entity) {
    operator fun get(key: String): Any? {
        val xd = entity.toXd<XdEntity>()
        val property = xd::class.memberProperties.firstOrNull { it.name == key && it.visibility == KVisibility.PUBLIC }
        if (property != null) {
            return wrapValue(property.getter.call(xd))
        }
        entity.getProperty(key)?.let { return it }
        entity.getBlobString(key)?.let { return it }
        val links = entity.getLinks(key).toList()
        return if (links.isEmpty()) null else WorkflowSequence(links.map { EntityWrapper(it) })
    }

    override fun equals(other: Any?) = other is EntityWrapper && other.entity == entity

    override fun hashCode() = entity.hashCode()

    override fun toString() = entity.toString()
}

internal fun wrapValue(value: Any?): Any? = when (value) {
    is XdEntity -> EntityWrapper(value.entity)
    is Entity -> EntityWrapper(value)
    is XdQuery<*> -> WorkflowSequence(value.asSequence().map { EntityWrapper(it.entity) }.toList())
    else -> value
}
