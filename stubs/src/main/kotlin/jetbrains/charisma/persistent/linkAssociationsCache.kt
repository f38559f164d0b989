// Stand-in for the host application's link association cache (jetbrains.charisma.persistent): the directed links of all link types, read from the store on each call.
package jetbrains.charisma.persistent

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.Link_Direction
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

class LinkAssociationsCache {
    val allDirectedLinks: List<Link_Direction>
        get() = XdIssueLinkPrototype.all().asSequence().flatMap { it.directedLinks }.toList()

    /**
     * Directed links of the given direction (all for BOTH) by the name of the issue link that holds them.
     */
    fun getAssociations(direction: LinkDirection): Map<String, Link_Direction> = allDirectedLinks
        .filter { direction == LinkDirection.BOTH || it.outward() == (direction == LinkDirection.OUTWARD) }
        .associateBy { it.linkName }
}

val linkAssociationsCache = LinkAssociationsCache()
