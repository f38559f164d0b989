/*
 * Tests the BlockedEmailsAudit MBean through the platform MBean server. It finds the single
 * registered name, blocks a fixture user's address through invoke, checks the count, the sorted
 * list and the user's profile, and then unblocks the address. Counts are checked as differences
 * from the value read before the changes.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.persistent.profile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.management.ManagementFactory
import java.util.SortedSet
import javax.management.ObjectName

class BlockedEmailsAuditTest {
    private val server = ManagementFactory.getPlatformMBeanServer()

    @Test
    fun `blocked addresses are counted, listed, blocked and unblocked through JMX`() {
        TestHost.context
        // The trailing ",*" matches any extra key properties. single fails unless exactly one
        // MBean matches.
        val name = server.queryNames(ObjectName("jetbrains.youtrack.notifications.jmx:type=BlockedEmailsAudit,*"), null).single()
        val blocked = Fixtures.user()
        val other = Fixtures.user()
        val email = transactional { blocked.email!! }
        fun count() = server.getAttribute(name, "BlockedEmailsCount") as Int
        @Suppress("UNCHECKED_CAST")
        fun emails() = server.getAttribute(name, "BlockedEmails") as SortedSet<String>
        val before = count()

        // The signature array names String as the type of the single parameter.
        server.invoke(name, "blockEmail", arrayOf(email), arrayOf(String::class.java.name))
        assertEquals(before + 1, count())
        assertTrue(email in emails())
        // Blocking one address must not list the other user's address.
        assertFalse(transactional { other.email } in emails())
        transactional {
            assertTrue(blocked.profile.emailBlocked)
            // Blocking also sets emailBlocked on the profile and records a block reason.
            assertNotNull(blocked.profile.emailBlockReason)
        }

        server.invoke(name, "unblockEmail", arrayOf(email), arrayOf(String::class.java.name))
        // Unblocking brings the count back to its earlier value and removes the address from the
        // list.
        assertEquals(before, count())
        assertFalse(email in emails())
    }
}
