// Stand-in for the host application's lookup by id (jetbrains.youtrack.persistent): the entity of the given type with the "typeId-localId" id, or null when there is none.
package jetbrains.youtrack.persistent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

fun <T : XdEntity> tryFindById(entityType: XdEntityType<T>, id: String): T? =
    entityType.all().asSequence().firstOrNull { it.xdId == id }
