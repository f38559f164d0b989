package jetbrains.youtrack.notifications.model

import kotlinx.dnq.XdEntity

/**
 * Makes the template-side view of entities of one type.
 */
interface XdEntityNotificationAdapterFactory {
    val entityType: String

    fun createAdapter(value: XdEntity): Any
}
