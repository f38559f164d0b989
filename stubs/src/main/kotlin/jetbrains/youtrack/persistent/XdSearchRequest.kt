// Stand-in for the host application's search request entity (jetbrains.youtrack.persistent): the owner's search context that saved queries belong to.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class XdSearchRequest(entity: Entity) : XdEntity(entity) {
    var owner by xdLink1(XdUser)

    companion object : XdNaturalEntityType<XdSearchRequest>("SearchRequest", LegacyStoreContainer)
}
