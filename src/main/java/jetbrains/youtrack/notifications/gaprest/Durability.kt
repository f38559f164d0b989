/*
 * Base REST view over a persisted durability record. The enabled and reset flags read and write
 * the matching XdDurability fields directly. An update copies only those two flags. Reading
 * requires admin read permission, and changing requires admin update permission. Subclasses supply
 * an emptiness check and the job processor.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.XdDurability

abstract class Durability : DatabaseEntity(), Secured {

    override val xdEntity: XdDurability by entityDelegate()

    protected abstract fun isEmpty() : Boolean
    protected abstract val durabilityProcessor : DurabilityJobProcessor

    var enabled: Boolean by delegate { xdEntity::enabled }

    var reset: Boolean  by delegate { xdEntity::reset }

    /**
     * Only enabled and reset are taken from the incoming entity, so other durability state cannot
     * be changed through this view.
     */
    override fun updateFrom(that: Entity) {
        apply(that, Durability::enabled)
        apply(that, Durability::reset)
    }

    /**
     * Evaluated against the current logged-in user on every call.
     */
    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
