/*
 * Checks how the host's user merge handlers move user notifications when one user is merged into
 * another or deleted. Each test makes three users and a pair of notifications sent and received by
 * one of them. It runs every handler through host, then reads the sender and recipient links back
 * in a new transaction.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UserNotificationsMergeHandlerTest {
    /** The host calls every merge handler, by priority, in a transaction. */
    private fun host(call: UserMergeHandler.() -> Unit) =
        TestHost.context.getBeansOfType(UserMergeHandler::class.java).values.sortedBy { it.priority }
            .forEach { transactional { it.call() } }

    /** A notification sent by [gone] to [other], and one sent by [other] to [gone]. */
    private fun notifications(gone: XdUser, other: XdUser) = transactional {
        val now = System.currentTimeMillis()
        // Both notifications get the same timestamp; the pair comes out of the transaction as
        // (sent by gone, received by gone).
        XdUserNotification.new { sender = gone; recipient = other; timestamp = now } to
                XdUserNotification.new { sender = other; recipient = gone; timestamp = now }
    }

    @Test
    fun `a merge moves sent and received notifications to the surviving user`() {
        val (from, into, other) = List(3) { Fixtures.user() }
        val (sent, received) = notifications(from, other)
        // On a merge, every link to from, as sender or recipient, must point to into, while other
        // stays the sender of the received one.
        host { userMerged(from, into) }
        transactional {
            assertEquals(into, sent.sender)
            assertEquals(into, received.recipient)
            assertEquals(other, received.sender)
        }
    }

    @Test
    fun `a delete moves only the sender`() {
        val (deleted, successor, other) = List(3) { Fixtures.user() }
        val (sent, received) = notifications(deleted, other)
        // On a delete only the sent notification moves to successor; the received one keeps the
        // deleted user as recipient, and other stays recipient of the sent one.
        host { userDeleted(deleted, successor) }
        transactional {
            assertEquals(successor, sent.sender)
            assertEquals(deleted, received.recipient)
            assertEquals(other, sent.recipient)
        }
    }
}
