/*
 * Tests the scheduled cleanup of persisted notifications. Each test stores user and open
 * notifications at chosen timestamps, runs the task as the scheduler would, waits on the cleanup
 * processor, then reads in a transaction which entities were removed. The cases cover the
 * persistent-notifications switch, the age limit and the exact cutoff.
 */
package jetbrains.youtrack.notifications

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CleanupPersistedNotificationsSchedulingTest {
    private val task get() = TestHost.context.getBean(CleanupPersistedNotificationsScheduling::class.java)

    /** Runs the task as the start's scheduler does and waits for its job on the cleanup processor. */
    private fun runAsScheduled() {
        if (task.shouldExecute()) task.execute()
        val done = CountDownLatch(1)
        // The marker job is queued after whatever the task queued, and the latch opens when it
        // runs. The 30-second bound fails the test instead of letting it hang.
        TestHost.bean<JobProcessor>("cleanupJobProcessor").queue(object : Job() {
            override fun execute() = done.countDown()
        })
        assertTrue(done.await(30, TimeUnit.SECONDS))
    }

    private fun notifications(vararg stamps: Long): List<XdNotification> {
        // Reading context starts the host before any entity is made.
        TestHost.context
        val recipient = Fixtures.user()
        return transactional {
            // Each stamp yields a user notification followed by an open notification, so removed()
            // returns one pair per stamp in that order.
            stamps.flatMap { stamp ->
                listOf(
                    XdUserNotification.new { this.recipient = recipient; timestamp = stamp },
                    XdOpenNotification.new { fromEmail = "from@localhost"; toEmails = "to@localhost"; timestamp = stamp }
                )
            }
        }
    }

    private fun List<XdNotification>.removed() = transactional { map { it.entity.isRemoved } }

    @Test
    fun `the scheduled cleanup deletes notifications older than two weeks, only when persistent notifications are on`() {
        val now = System.currentTimeMillis()
        val old = notifications(DateTime(now).minusWeeks(3).millis)
        val recent = notifications(now)
        // With the switch off, the old pair must survive. The finally block turns it back on for
        // the second run and for other tests.
        xdNotificationsConfig.enablePersistentNotifications = false
        try {
            runAsScheduled()
            assertEquals(listOf(false, false), old.removed())
        } finally {
            xdNotificationsConfig.enablePersistentNotifications = true
        }
        runAsScheduled()
        assertEquals(listOf(true, true), old.removed())
        assertEquals(listOf(false, false), recent.removed())
    }

    @Test
    fun `the cleanup keeps a notification stamped exactly at the cutoff`() {
        val now = System.currentTimeMillis()
        // The clock is fixed at now, so the task computes this same cutoff. A stamp one
        // millisecond older is removed, and a stamp equal to the cutoff is kept.
        val cutoff = DateTime(now).minusWeeks(2).millis
        val before = notifications(cutoff - 1)
        val at = notifications(cutoff)
        DateTimeUtils.setCurrentMillisFixed(now)
        try {
            runAsScheduled()
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
        }
        assertEquals(listOf(true, true), before.removed())
        assertEquals(listOf(false, false), at.removed())
    }
}
