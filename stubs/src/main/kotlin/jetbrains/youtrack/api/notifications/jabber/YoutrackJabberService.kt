// Stand-in for the host application's notification API (jetbrains.youtrack.api.notifications.jabber): the jabber sending contract.
package jetbrains.youtrack.api.notifications.jabber

import jetbrains.youtrack.api.notifications.MessageSendListener

interface YoutrackJabberService {
    fun send(userId: String, message: String, listener: MessageSendListener)
}
