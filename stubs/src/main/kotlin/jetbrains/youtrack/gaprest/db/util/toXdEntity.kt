// Stand-in for the host application's REST value conversion (jetbrains.youtrack.gaprest.db.util): REST and store entities become their typed store wrappers; other values stay as they are.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

fun toXdEntity(value: Any): Any = when (value) {
    is DatabaseEntity -> value.entity?.toXd<XdEntity>() ?: value
    is Entity -> value.toXd<XdEntity>()
    else -> value
}
