package jetbrains.youtrack.notifications.jabber

import jetbrains.youtrack.api.notifications.MessageSendListener
import mu.KLogging

/**
 * A listener for jabber sends that only logs failures; override what you need.
 */
open class JabberSendListenerAdapter : MessageSendListener {
    override fun ok(recipients: Array<String>, messageId: String?) {}

    override fun error(e: Exception) {
        logger.warn(e) { "Jabber message was not sent" }
    }

    companion object : KLogging()
}
