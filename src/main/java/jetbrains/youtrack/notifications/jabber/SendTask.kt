package jetbrains.youtrack.notifications.jabber

import jetbrains.youtrack.api.notifications.MessageSendListener
import mu.KLogging
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.roster.Roster
import org.jxmpp.jid.impl.JidCreate
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Sends one jabber message on an executor thread, with the bean container of the thread that
 * asked for it. A recipient who has not accepted the service's account as a contact is asked again
 * (at most once a minute); the message is sent anyway. The outcome reaches the listener only.
 */
internal class SendTask(
    private val service: YoutrackJabberServiceImpl,
    private val beanContainer: BeanContainer?,
    private val userId: String,
    private val message: String,
    private val listener: MessageSendListener
) : Runnable {

    override fun run() {
        WebLocalScope.withContainer(beanContainer) {
            try {
                val connection = service.getConnection() ?: throw IllegalStateException("Jabber connection is not configured")
                val jid = JidCreate.entityBareFrom(userId)
                if (!service.isSendersAccount(userId)) {
                    val roster = Roster.getInstanceFor(connection)
                    if (!roster.isLoaded) {
                        roster.reloadAndWait()
                    }
                    val entry = roster.getEntry(jid)
                    if (entry == null || !entry.canSeeHisPresence()) {
                        service.reRequestAuth(userId)
                    }
                }
                val stanza = Message(jid, Message.Type.chat)
                stanza.setBody(message)
                connection.sendStanza(stanza)
                listener.ok(arrayOf(userId), stanza.stanzaId)
            } catch (e: Exception) {
                logger.debug(e) { "Jabber message to $userId failed" }
                listener.error(e)
            }
        }
    }

    companion object : KLogging()
}
