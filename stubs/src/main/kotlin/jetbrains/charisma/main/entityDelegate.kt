// Stand-in for the host application's REST field delegates (jetbrains.charisma.main): the bound store entity and its stored properties.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

fun <T : XdEntity> entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> =
    ReadOnlyProperty { thisRef, property -> (thisRef.entity ?: error("${property.name} of an unbound ${thisRef.javaClass.simpleName}")).toXd() }

fun long_nullable(): ReadOnlyProperty<DatabaseEntity, Long?> =
    ReadOnlyProperty { thisRef, property -> thisRef.entity?.getProperty(property.name) as Long? }
