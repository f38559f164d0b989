/*
 * Tests YoutrackJabberServiceImpl against the local XMPP server, with Watcher as the receiving
 * account. The first test sends through a listener and waits for both the delivery report and the
 * arrival. The second checks when getConnection reuses or replaces the connection, and that a
 * failing login throws. The third checks the per-contact throttle kept in
 * rosterEntryRegistrationTime.
 */
package jetbrains.youtrack.notifications.jabber

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JabberServiceTest {
    /**
     * A getter, so the bean is fetched from TestHost on every use.
     */
    private val service get() = TestHost.bean<YoutrackJabberServiceImpl>("jabberService")

    @Test
    fun `a message arrives at the watcher's account from the notifier's`() {
        // Watcher logs in before the send so that its listener is already collecting messages.
        Watcher.login()
        val text = Fixtures.unique("Jabber service ")
        val sent = CompletableFuture<List<String>>()
        // The listener completes the future with the recipients or fails it with the error. get
        // waits up to 20 seconds.
        service.send(Watcher.JID, text, object : MessageSendListener {
            override fun ok(recipients: Array<String>, messageId: String?) { sent.complete(recipients.toList()) }
            override fun error(e: Exception) { sent.completeExceptionally(e) }
        })

        assertEquals(listOf(Watcher.JID), sent.get(20, TimeUnit.SECONDS))
        assertEquals("notifier@localhost", Watcher.await(text).from.asBareJid().toString())
    }

    @Test
    fun `the connection is reused until a setting changes, a login that fails every attempt throws`() {
        service.connect()
        val first = service.getConnection()!!
        assertSame(first, service.getConnection())
        // Setting the host to the value it already has, taken from the same system property, keeps
        // the existing connection.
        service.setHost(System.getProperty("jetbrains.youtrack.jabber.host"))
        assertSame(first, service.getConnection())

        val resource = service.resourceName
        try {
            // A new resource name disconnects the old connection, and the next getConnection
            // builds a new, authenticated one. The finally block restores the name.
            service.resourceName = Fixtures.unique("resource")
            assertFalse(first.isConnected)
            val second = service.getConnection()!!
            assertNotSame(first, second)
            assertTrue(second.isAuthenticated)
        } finally {
            service.resourceName = resource
        }

        // No service, so the host is tried as the service too; the user name has no domain for a third attempt.
        val (name, password) = service.service to service.password
        try {
            service.service = ""
            service.password = "wrong"
            // After the failed attempts, connect throws a RuntimeException. Both settings are
            // restored in finally.
            assertThrows<RuntimeException> { service.connect() }
        } finally {
            service.service = name
            service.password = password
        }
    }

    @Test
    fun `a contact is asked for authorization at most once a minute`() {
        val id = Fixtures.unique("Contact") + "@localhost"
        // Entries are keyed by the lower-cased id, so the upper-cased call below hits the same key
        // and, within a minute, leaves its time unchanged.
        val key = id.lowercase()
        val times = service.rosterEntryRegistrationTime
        service.reRequestAuth(id)
        val first = times.getValue(key)
        Thread.sleep(5)
        service.reRequestAuth(id.uppercase())
        assertEquals(first, times[key])

        // Backdating the entry by 61 seconds, more than a minute, lets the next call register
        // again, so the stored time is at least the first one.
        times[key] = first - 61_000
        service.reRequestAuth(id)
        assertTrue(times.getValue(key) >= first)
    }
}
