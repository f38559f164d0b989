/*
 * Checks what the notification plugin's start has left behind in the shared test host: which
 * projects got a notification configuration, the configuration flags after the refactorings,
 * queued work on both durability job processors, the exported JMX beans and one scheduled task.
 * The test triggers nothing itself. It reads state through TestHost's context and beans, and each
 * assertion depends on the start having completed before the test runs.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.controller.NotificationConfigurationProvider
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import java.lang.management.ManagementFactory
import javax.management.ObjectName

class StartTest {
    @Test
    fun `the start registers projects, applies refactorings, queues durability, exports JMX and schedules cleanup`() {
        val context = TestHost.context
        // Both project ids are looked up by short name in one transaction; first throws
        // NoSuchElementException if the host did not create either project.
        val (open, archived) = transactional {
            XdProject.all().asSequence().first { it.shortName == TestHost.START_PROJECT }.entityId to
                    XdProject.all().asSequence().first { it.shortName == TestHost.ARCHIVED_PROJECT }.entityId
        }
        // projectConfigurations is private, so it is read by reflection; the cast is unchecked,
        // and only the keys, entity ids, are used.
        @Suppress("UNCHECKED_CAST")
        val registered = NotificationConfigurationProvider::class.java.getDeclaredField("projectConfigurations")
            .apply { isAccessible = true }.get(TestHost.bean("notificationConfigurationProvider")) as Map<EntityId, Any>
        assertTrue(open in registered.keys)
        // The test expects archived projects to be left out of the registration.
        assertFalse(archived in registered.keys)

        transactional { XdNotificationManagement.get() }
        assertTrue(xdNotificationsConfig.enablePersistentNotifications)
        assertTrue(xdNotificationsConfig.enableRestNotifications)

        for (name in listOf("issueAnalysisDurabilityJobProcessor", "sendingDurabilityJobProcessor")) {
            val processor = TestHost.bean<DurabilityJobProcessor>(name)
            // A processor passes if it holds timed or plain jobs or is running one right now, so
            // the check holds whether or not its job has already started; the bean name is the
            // failure message.
            assertTrue(processor.pendingTimedJobs() + processor.pendingJobs() > 0 || processor.currentJob != null, name)
        }
        assertEquals(10000L, TestHost.bean<DurabilityJobProcessor>("issueAnalysisDurabilityJobProcessor").startDelay)

        val jmx = ManagementFactory.getPlatformMBeanServer().queryNames(ObjectName("jetbrains.youtrack.notifications.jmx:*"), null)
        // The query covers every MBean in the domain, so an extra bean there fails the equality
        // just as a missing one does.
        assertEquals(setOf("BlockedEmailsAudit", "NotificationAnalysisDurabilityAudit"), jmx.map { it.getKeyProperty("type") }.toSet())

        val scheduler = context.getBean(ThreadPoolTaskScheduler::class.java)
        // Counts every task queued on the scheduler bean's executor, so any other task scheduled
        // through it changes the expected 1.
        assertEquals(1, scheduler.scheduledThreadPoolExecutor.queue.size)
    }
}
