// Stand-in for the host application's REST entity over the store (jetbrains.youtrack.gaprest.db): a REST entity bound to one store entity.
package jetbrains.youtrack.gaprest.db

import kotlinx.dnq.XdEntity

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    // Set by XodusDatabase.wrap; null on an entity made by the client (its fields stay on the instance).
    var entity: jetbrains.exodus.entitystore.Entity? = null

    abstract val xdEntity: XdEntity

    override val storeEntity: jetbrains.exodus.entitystore.Entity? get() = entity

    override val detached: Boolean get() = entity == null
}
