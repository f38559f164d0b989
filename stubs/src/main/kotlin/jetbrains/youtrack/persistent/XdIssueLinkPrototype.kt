// Stand-in for the host application's issue link type entity (jetbrains.youtrack.persistent): a name and the outward and inward roles; a directed type has both directions, an undirected one only the outward.
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.Link_Direction
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var sourceToTarget by xdRequiredStringProp()
    var targetToSource by xdRequiredStringProp()
    var directed by xdBooleanProp()

    fun getRoleName(outward: Boolean): String = if (outward || !directed) sourceToTarget else targetToSource

    fun getDirectedLink(direction: LinkDirection): Link_Direction = Link_Direction(entity, direction != LinkDirection.INWARD || !directed)

    val directedLinks: List<Link_Direction>
        get() = if (directed) listOf(Link_Direction(entity, true), Link_Direction(entity, false)) else listOf(Link_Direction(entity, true))

    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype", LegacyStoreContainer)
}
