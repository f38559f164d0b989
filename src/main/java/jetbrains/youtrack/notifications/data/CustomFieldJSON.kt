package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NamedValue

/**
 * A value of a custom field that is kept as a property (its named value carries the field
 * prototype): the field's name, the prototype's entity id and the value as shown.
 */
class CustomFieldJSON(namedValue: NamedValue<*>, prototype: Entity) {
    val field: String? = prototype.getProperty("name") as String?
    val entityId: String = prototype.toIdString()
    val value: String? = namedValue.value?.toString()
}
