/*
 * Common base for notification JSON; Jackson chooses the subtype by the "type" property and falls
 * back to NotificationJSON when it is missing.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = NotificationJSON::class
)
abstract class RootNotification {
    abstract val header: String?
}
