package jetbrains.youtrack.notifications.data

/**
 * What templates read as a field's prototype: only its shown name.
 */
class CustomFieldPrototypeAdapter(val name: String)
