// Stand-in for the host application's custom field types (jetbrains.charisma.customfields.persistence): a type name and whether a field holds many values; "user" fields hold users, the others a stored value.
package jetbrains.charisma.customfields.persistence

data class CustomFieldType(val typeName: String, val isMultiValue: Boolean = false) {
    val holdsUsers: Boolean get() = typeName == "user"
}
