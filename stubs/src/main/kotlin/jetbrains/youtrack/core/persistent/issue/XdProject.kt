// Stand-in for the host application's project entity (jetbrains.youtrack.core.persistent.issue): name, short name (the prefix of issue ids) and the archived flag.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    var shortName by xdStringProp()
    var archived by xdBooleanProp()

    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)
}
