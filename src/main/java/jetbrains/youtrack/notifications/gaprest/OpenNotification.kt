/*
 * Extends the notification REST entity with sender and recipient address fields backed by an
 * XdOpenNotification.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.notifications.persistence.XdOpenNotification

open class OpenNotification : Notification() {
    override val xdEntity: XdOpenNotification by entityDelegate()

    open val fromEmail: String? by string()
    open val fromPersonal: String? by string()
    /**
     * toEmails is the only required address field; sender and cc fields may be null.
     */
    open val toEmails: String by string_required()
    open val ccEmails: String? by string()
}
