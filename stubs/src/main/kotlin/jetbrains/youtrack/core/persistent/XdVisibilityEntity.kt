// Stand-in for the host application's visibility-restricted entity (jetbrains.youtrack.core.persistent): the permitted users and groups; both empty means no restriction.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N

abstract class XdVisibilityEntity(entity: Entity) : XdEntity(entity) {
    val permittedUser by xdLink0_N(XdUser)
    val permittedGroup by xdLink0_N(XdUserGroup)

    companion object : XdNaturalEntityType<XdVisibilityEntity>("VisibilityEntity", LegacyStoreContainer)
}
