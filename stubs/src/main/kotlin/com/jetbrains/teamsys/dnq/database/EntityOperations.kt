// Stand-in for the maker's entity helpers (com.jetbrains.teamsys.dnq.database.EntityOperations).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity

object EntityOperations {
    @JvmStatic fun equals(a: Any?, b: Any?): Boolean = a == b
    @JvmStatic fun isRemoved(entity: Entity?): Boolean = entity == null || entity.isRemoved
}
