package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.event.category.issue.summaryCategory
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.management.ManagementFactory
import javax.management.ObjectName

class NotificationAnalysisDurabilityAuditTest {
    private val server = ManagementFactory.getPlatformMBeanServer()

    @Test
    fun `the analysis durability is read, released and reset through JMX`() {
        TestHost.context
        val name = server.queryNames(ObjectName("jetbrains.youtrack.notifications.jmx:type=NotificationAnalysisDurabilityAudit,*"), null).single()
        fun attribute(attribute: String) = server.getAttribute(name, attribute)
        val author = Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), author)
        val cache = TestHost.bean<AnalyzedEventsCache>("analyzedIssueEventsCache")
        fun audit() {
            val (first, last) = List(2) {
                XdRealEvent.new {
                    this.author = author.entity; container = issue.entity; target = issue.entity
                    category = summaryCategory; memberName = "summary"; oldValue = "Old $it"; newValue = "New $it"
                    timestamp = System.currentTimeMillis()
                }
            }
            val durability = XdNotificationDurability.get()
            val epoch = durability.epochalEventId
            assertEquals(last.entityId.localId, attribute("LastCreatedEvent"))
            assertEquals(last.entityId.localId - epoch, attribute("EventsQueueSize"))
            assertEquals(epoch, attribute("LastAnalyzedEvent"))

            cache.add(listOf(first.entityId.localId))
            try {
                assertTrue((attribute("EventsInAnalysis") as List<*>).single().toString()
                    .endsWith("AnalyzedEventsCache: ${first.entityId.localId}"))
                val shown = server.invoke(name, "showLockedEvents", arrayOf(true), arrayOf("boolean")) as String
                assertTrue("${first.entityId}" in shown && "summary: Old 0 -> New 0" in shown, shown)
                assertTrue("${last.entityId}" !in shown, shown)

                durability.releasedMergeEnds.add(last)
                assertEquals("${last.entityId}", attribute("EventsLocked"))
                server.invoke(name, "releaseLockedEvents", null, null)
                assertEquals("", attribute("EventsLocked"))
                assertEquals(first.entityId.localId - 1, attribute("LastAnalyzedEvent"))
            } finally {
                cache.remove(listOf(first.entityId.localId))
            }

            durability.startedMergeBegins.add(first)
            server.invoke(name, "reset", null, null)
            assertEquals(last.entityId.localId, attribute("LastAnalyzedEvent"))
            assertEquals(0L, attribute("EventsQueueSize"))
            assertTrue(durability.startedMergeBegins.toList().isEmpty())
        }
        // Audited under the store lock once no other merge is in analysis, so the durability processors wait.
        while (!transactional { cache.read { it.isEmpty() }.also { if (it) audit() } }) Thread.sleep(100)
    }
}
