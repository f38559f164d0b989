/*
 * Provides the receiving XMPP account for the jabber tests. The connection is built lazily, and
 * only login touches it, so await sees nothing unless login has been called. The stanza listener
 * is registered before connect and login, and it appends every incoming message to received, which
 * await polls.
 */
package jetbrains.youtrack.notifications.jabber

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

/**
 * The XMPP account watcher@localhost on the test server, logged in once per test JVM, keeping the messages it gets.
 */
object Watcher {
    const val JID = "watcher@localhost"
    /**
     * A copy-on-write list, because the async listener adds messages on another thread while await
     * iterates.
     */
    private val received = CopyOnWriteArrayList<Message>()

    private val connection: XMPPTCPConnection by lazy {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("127.0.0.1"))
            .setPort(System.getProperty("jetbrains.youtrack.jabber.port")?.toInt() ?: 5222)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
            .setUsernameAndPassword("watcher", "watcher-secret")
            .build()
        XMPPTCPConnection(config).apply {
            // The MESSAGE filter makes the cast to Message hold for every stanza the listener
            // gets.
            addAsyncStanzaListener({ received.add(it as Message) }, StanzaTypeFilter.MESSAGE)
            connect()
            login()
        }
    }

    /**
     * Only the first call connects. If connecting throws, Kotlin's lazy leaves the value
     * uninitialised, and the next call tries again.
     */
    fun login() {
        connection
    }

    /** The first message whose body contains [text], waiting up to 20 s. */
    fun await(text: String): Message {
        // Polls every 100 ms for up to 20 seconds. Messages are never removed, so an earlier
        // message containing the same text also matches.
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            received.firstOrNull { it.body?.contains(text) == true }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("No jabber message with '$text' arrived at $JID")
    }
}
