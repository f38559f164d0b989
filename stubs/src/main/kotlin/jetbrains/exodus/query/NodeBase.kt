// Stand-in for the maker's query tree (jetbrains.exodus.query): a node is a test on one entity, evaluated in memory.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

class LinkNotNull(private val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLink(name) != null
}
