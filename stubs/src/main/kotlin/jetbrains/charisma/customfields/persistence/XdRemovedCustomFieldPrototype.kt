// Stand-in for the host application's removed custom field prototype entity (jetbrains.charisma.customfields.persistence): a field that past events still name.
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdRemovedCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdRemovedCustomFieldPrototype>("RemovedCustomFieldPrototype", LegacyStoreContainer)
}
