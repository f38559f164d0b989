// Stand-in for the maker's query helpers (jetbrains.teamsys.dnq.runtime.queries.QueryOperations).
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity

object QueryOperations {
    @JvmStatic fun getFirst(entities: Iterable<Entity>?): Entity? = entities?.firstOrNull()
}
