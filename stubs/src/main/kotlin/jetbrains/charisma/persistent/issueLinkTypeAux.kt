// Stand-in for the host application's predefined link types (jetbrains.charisma.persistent): the duplicate link type, made on first use.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

class IssueLinkTypeAux {
    val duplicate: Entity
        get() = (XdIssueLinkPrototype.all().asSequence().firstOrNull { it.name == DUPLICATE }
            ?: XdIssueLinkPrototype.new {
                name = DUPLICATE
                sourceToTarget = "duplicates"
                targetToSource = "is duplicated by"
                directed = true
            }).entity

    private companion object {
        const val DUPLICATE = "Duplicate"
    }
}

val issueLinkTypeAux = IssueLinkTypeAux()
