// Stand-in for the host application's outbound connection rules (jetbrains.youtrack.service): a settable block list of hosts.
package jetbrains.youtrack.service

import java.util.concurrent.CopyOnWriteArraySet

open class OutboundConnectionManager {
    val blockedHosts: MutableSet<String> = CopyOnWriteArraySet()

    fun isConnectionAllowed(host: String): Boolean = blockedHosts.none { it.equals(host.trim(), ignoreCase = true) }
}

class ConnectionToRemoteHostNotAllowedException(message: String) : RuntimeException(message)
