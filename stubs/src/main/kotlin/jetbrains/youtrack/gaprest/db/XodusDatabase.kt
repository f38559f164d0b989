// Stand-in for the host application's REST entity factory (jetbrains.youtrack.gaprest.db): wraps a store entity into a REST entity class.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity

object XodusDatabase {
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T =
        type.getDeclaredConstructor().newInstance().also { it.entity = entity }
}
