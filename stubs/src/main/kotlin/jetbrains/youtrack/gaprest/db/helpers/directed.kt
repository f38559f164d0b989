// Stand-in for the host application's REST link field (jetbrains.youtrack.gaprest.db.helpers): the entity linked under the field's name, wrapped as the given REST class.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass

fun <T : DatabaseEntity> directed(type: KClass<T>): ReadOnlyProperty<DatabaseEntity, T?> =
    ReadOnlyProperty { thisRef, property ->
        thisRef.entity?.getLink(property.name)?.let { XodusDatabase.wrap(type.java, it) }
    }
