package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * An email to plain addresses rather than to users, e.g. a reply to someone who wrote to the
 * tracker by mail.
 */
class XdOpenNotification(entity: Entity) : XdNotification(entity) {

    var fromEmail by xdRequiredStringProp()

    var fromPersonal by xdStringProp()

    /**
     * Comma-separated recipient addresses.
     */
    var toEmails by xdRequiredStringProp()

    /**
     * Comma-separated copy addresses (if any).
     */
    var ccEmails by xdStringProp()

    /**
     * For example [5-12:1690000000000:PRJ-1:from@host#to@host].
     */
    override val debugInfo: String
        get() = buildString {
            append("[")
            append(xdId).append(":")
            append(timestamp).append(":")
            append(issue?.idReadable ?: "?-?").append(":")
            append(fromEmail).append("#").append(toEmails)
            append("]")
        }

    companion object : XdNaturalEntityType<XdOpenNotification>("OpenNotification", LegacyStoreContainer)
}
