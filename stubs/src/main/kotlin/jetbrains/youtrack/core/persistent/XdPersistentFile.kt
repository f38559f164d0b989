// Stand-in for the host application's stored file (jetbrains.youtrack.core.persistent): a named file with visibility.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

abstract class XdPersistentFile(entity: Entity) : XdVisibilityEntity(entity) {
    var name by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdPersistentFile>("PersistentFile", LegacyStoreContainer)
}
