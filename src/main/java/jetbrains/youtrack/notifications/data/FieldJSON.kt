package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationFieldAdapter

/**
 * Values are read from the adapter when the JSON is written, so the value is rendered then.
 */
class FieldJSON(private val adapter: NotificationFieldAdapter) {
    val name: String get() = adapter.name
    val value: String? get() = adapter.value?.toString()
    val type: String get() = adapter.type
    val isMultiValue: Boolean get() = adapter.isMultiValue
    val backgroundColor: String? get() = adapter.backgroundColor
    val foregroundColor: String? get() = adapter.foregroundColor
}
