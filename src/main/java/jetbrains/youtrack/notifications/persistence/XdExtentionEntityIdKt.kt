/*
 * Builds string ids of the form type id, dash, local id for entity types, and finds the local id
 * of the last entity of a type.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.youtrack.core.persistent.persistentEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.lastOrNull

internal const val NO_ENTITIES_ID = -1L

/**
 * For example, type id 5 with id 12 gives "5-12", while NO_ENTITIES_ID gives "5-X".
 */
internal fun <T : XdEntity> XdEntityType<out T>.toXdId(id: Long) =
  if (id == NO_ENTITIES_ID) "${persistentEntityStore.getEntityTypeId(entityType)}-X"
  else "${persistentEntityStore.getEntityTypeId(entityType)}-$id"


internal val <T : XdEntity> XdEntityType<out T>.lastOrNull get() = all().lastOrNull()

/**
 * Falls back to NO_ENTITIES_ID when the type has no entities.
 */
internal val <T : XdEntity> XdEntityType<out T>.lastId get() = lastOrNull?.entityId?.localId ?: NO_ENTITIES_ID
