package jetbrains.youtrack.notifications.gaprest

import jetbrains.youtrack.gaprest.util.SingletonEntity

/**
 * What the notification settings page works with besides the stored settings: the template
 * preview, as a sub-resource.
 */
open class NotificationSupplement : SingletonEntity() {
    open val preview: NotificationPreview = NotificationPreview()
}
