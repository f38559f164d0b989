// Stand-in for the maker's session helpers (jetbrains.teamsys.dnq.runtime.util.DnqUtils): the session reads the one in-memory store.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

class TransientStoreSession(private val store: PersistentEntityStore) {
    /** Entities of exactly this type with local ids from..to, sorted by id. */
    fun findIds(entityType: String, from: Long, to: Long) = EntityIterable { store.findIds(entityType, from, to) }
}

object DnqUtils {
    @JvmStatic fun getCurrentTransientSession() = TransientStoreSession(LegacyStoreContainer.store)
}
