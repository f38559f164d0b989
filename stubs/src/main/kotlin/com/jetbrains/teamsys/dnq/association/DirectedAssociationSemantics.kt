// Stand-in for the maker's link helpers (com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics).
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object DirectedAssociationSemantics {
    @JvmStatic fun clearToMany(entity: Entity, linkName: String) = entity.deleteLinks(linkName)
}
