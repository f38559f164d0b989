package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.string_required

/**
 * A template sent for a preview: the FreeMarker id of the template it stands for and the content to
 * render instead of that template's own.
 */
open class NotificationTemplate : Entity() {
    open var fileName: String by string_required()
    open var content: String by string_required()
}
