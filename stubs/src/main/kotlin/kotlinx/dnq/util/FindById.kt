// Stand-in for the maker's entity lookup helpers (kotlinx.dnq.util).
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/** Finds the entity by its "typeId-localId" id. */
fun <T : XdEntity> XdEntityType<T>.findById(id: String): T {
    val (typeId, localId) = id.split('-').let { it[0].toInt() to it[1].toLong() }
    return storeContainer.store.getEntity(EntityId(typeId, localId)).toXd()
}
