// Stand-in for the host application's project document (jetbrains.youtrack.core.persistent): an entity of a project with a readable id.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType

abstract class XdProjectDocument(entity: Entity) : XdVisibilityEntity(entity) {
    abstract val project: XdProject
    abstract val idReadable: String

    companion object : XdNaturalEntityType<XdProjectDocument>("ProjectDocument", LegacyStoreContainer)
}
