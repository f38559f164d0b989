/*
 * Tests the NotificationAnalysisDurabilityAudit MBean. The first test creates two summary events,
 * compares the queue attributes with XdNotificationDurability, marks the first event as in
 * analysis to check the listings, and then resets. The second keeps one merge started but not
 * analysed while other comments are analysed. It checks that the locked events show up, that
 * releasing them does not produce duplicate notifications, and that finishing the held merge does
 * not move LastAnalyzedEvent.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.issue.summaryCategory
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.analyzer.Changes
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import jetbrains.youtrack.notifications.durability.IssueAnalysisDurabilityJob
import jetbrains.youtrack.notifications.durability.getAnalyzedIssueEventsCache
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.management.ManagementFactory
import javax.management.ObjectName

class NotificationAnalysisDurabilityAuditTest {
    private val server = ManagementFactory.getPlatformMBeanServer()
    /**
     * The MBean name is resolved once per test instance, after the host context has been read.
     */
    private val name = TestHost.context.let {
        server.queryNames(ObjectName("jetbrains.youtrack.notifications.jmx:type=NotificationAnalysisDurabilityAudit,*"), null).single()
    }

    private fun attribute(attribute: String) = server.getAttribute(name, attribute)

    @Test
    fun `the analysis durability is read and reset through JMX`() {
        val author = Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), author)
        val cache = TestHost.bean<AnalyzedEventsCache>("analyzedIssueEventsCache")
        fun audit() {
            // The two events get the values "Old 0"/"New 0" and "Old 1"/"New 1" and are unpacked
            // as first and last.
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
            // The queue size is the last created id minus the epoch; for example, last 120 and
            // epoch 100 give 20. The last analysed event equals the epoch here.
            assertEquals(last.entityId.localId - epoch, attribute("EventsQueueSize"))
            assertEquals(epoch, attribute("LastAnalyzedEvent"))

            // Putting the first id into the cache makes it appear in EventsInAnalysis. The finally
            // block takes it out again, so the cache ends empty.
            cache.add(listOf(first.entityId.localId))
            try {
                assertTrue((attribute("EventsInAnalysis") as List<*>).single().toString()
                    .endsWith("AnalyzedEventsCache: ${first.entityId.localId}"))
                // The listing must contain the first event's id and its summary change, but not
                // the last event.
                val shown = server.invoke(name, "showLockedEvents", arrayOf(true), arrayOf("boolean")) as String
                assertTrue("${first.entityId}" in shown && "summary: Old 0 -> New 0" in shown, shown)
                assertTrue("${last.entityId}" !in shown, shown)
            } finally {
                cache.remove(listOf(first.entityId.localId))
            }

            // The reset moves LastAnalyzedEvent to the last created event, brings the queue size
            // to 0, and clears the started merge added here.
            durability.startedMergeBegins.add(first)
            server.invoke(name, "reset", null, null)
            assertEquals(last.entityId.localId, attribute("LastAnalyzedEvent"))
            assertEquals(0L, attribute("EventsQueueSize"))
            assertTrue(durability.startedMergeBegins.toList().isEmpty())
        }
        // Audited under the store lock once no other merge is in analysis, so the durability processors wait.
        while (!transactional { cache.read { it.isEmpty() }.also { if (it) audit() } }) Thread.sleep(100)
    }

    @Test
    fun `released locked events are not handed out again while a merge is in analysis`() {
        val (alice, bob, watcher) = List(3) { Fixtures.user() }
        val (watched, slow) = Fixtures.project().let { Fixtures.issue(it, alice) to Fixtures.issue(it, alice) }
        // The watcher follows only the watched issue, with the comment rule. The analysis
        // afterwards clears events left by earlier steps.
        Changes.watchedTag(watcher, RuleType.NOTIFY_ON_COMMENT_POST.mask, watched)
        Changes.analyze()
        // The slow issue's merge is handed out as the durability job hands it out, and its analysis has not run yet.
        val slowMerge = transactional {
            // startMerge records the slow merge as started, while no analysis is queued for it.
            EventMergeImpl(listOf(SingleEvent(Changes.comment(slow, alice, "slow")))).also { XdNotificationDurability.get().startMerge(it) }
        }
        val analyzer = Changes.processor.analyzerJobProcessor
        // Runs the durability job once and then polls every 50 ms until the analyzer has no
        // pending or current job.
        fun analyzeOthers() {
            IssueAnalysisDurabilityJob(Changes.processor).execute()
            while (analyzer.pendingJobs() > 0 || analyzer.currentJob != null) Thread.sleep(50)
        }
        try {
            val comments = listOf(alice, bob).map { Changes.comment(watched, it, "by ${it.login}") }
            analyzeOthers()
            // While the slow merge stays open, both comments are reported as locked, joined by ",
            // ".
            assertEquals(comments.joinToString { "${it.entityId}" }, attribute("EventsLocked"))

            // After the release, nothing is reported as locked and LastAnalyzedEvent reaches the
            // second comment.
            server.invoke(name, "releaseLockedEvents", null, null)
            assertEquals("", attribute("EventsLocked"))
            assertEquals(comments.last().entityId.localId, attribute("LastAnalyzedEvent"))
            analyzeOthers()
            // A second pass still leaves exactly one notification from each author, in the order
            // of their comments.
            assertEquals(listOf(alice, bob), transactional { Changes.notifications(watched).sortedBy { it.entityId.localId }.map { it.sender } })

            // The slow comment was created before the two comments, so finishing its analysis
            // leaves LastAnalyzedEvent on the later id.
            analyzer.queue(Changes.processor.findAnalyzerJobFactory(slowMerge.container.type)!!.createAnalyzerJob(slowMerge))
            Changes.awaitAnalysis()
            assertEquals(comments.last().entityId.localId, attribute("LastAnalyzedEvent"))
        } finally {
            // Removes the slow merge's event ids from the cache whether or not the assertions
            // passed.
            getAnalyzedIssueEventsCache().remove(slowMerge.events.map { it.entity!!.id.localId })
        }
    }
}
