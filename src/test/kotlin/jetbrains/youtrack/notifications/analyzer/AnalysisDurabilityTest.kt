/*
 * Tests the durability bookkeeping of notification analysis. It checks that one analyzer job
 * merges runs of one author's events on an issue, that a failing job still releases its events,
 * and that the epochal event id advances only over a gap-free run of processed events.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.issue.summaryCategory
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.notifications.Fixtures
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.durability.getAnalyzedIssueEventsCache
import jetbrains.youtrack.notifications.persist.NotificationPersistJob
import jetbrains.youtrack.notifications.persistence.XdEventMergeDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnalysisDurabilityTest {
    /**
     * Starts the host before any test touches the store.
     */
    init { TestHost.context }

    private fun summaryChange(): EventMerge {
        val author = Fixtures.user()
        val issue = Fixtures.issue(Fixtures.project(), author)
        return transactional { EventMergeImpl(listOf(SingleEvent(Changes.record(issue, author, summaryCategory, "summary", old = "a", new = "b")))) }
    }

    /**
     * The local id of the merge's only event; single() throws if the merge holds more than one
     * event.
     */
    private val EventMerge.eventId get() = events.single().entity!!.id.localId

    @Test
    fun `a job makes one merge of each run of one author's events on an issue`() {
        val (a, b, watcher) = List(3) { Fixtures.user() }
        val issue = Fixtures.issue(Fixtures.project(), a)
        Changes.watchedTag(watcher, RuleType.NOTIFY_ON_COMMENT_POST.mask, issue)
        // Comments by a, a, b, a form three runs, so three notifications are expected, with
        // senders a, b, a in creation order.
        listOf(a, a, b, a).forEach { Changes.comment(issue, it, "by ${it.login}") }
        Changes.analyze()

        assertEquals(listOf(a, b, a), transactional { Changes.notifications(issue).sortedBy { it.entityId.localId }.map { it.sender } })
    }

    @Test
    fun `a failing analyzer job is released with its events`() {
        val merge = summaryChange()
        transactional { XdNotificationDurability.get().startMerge(merge) }
        // This job throws from analyze. Afterwards its event must count as processed, either at or
        // below the epochal id or in processedEvents, and must be gone from the analyzed-events
        // cache.
        Changes.processor.analyzerJobProcessor.queue(object : AbstractAnalyzerJob(merge) {
            override val mergeDurability: XdEventMergeDurability get() = XdNotificationDurability.get()
            override val logInfo = "[failing]"
            override fun analyze(): List<NotificationPersistJob> = throw IllegalStateException("analysis failed")
        })
        Changes.awaitAnalysis()

        transactional {
            val durability = XdNotificationDurability.get()
            assertTrue(durability.epochalEventId >= merge.eventId || merge.events.single().entity in durability.processedEvents)
        }
        assertFalse(getAnalyzedIssueEventsCache().read { merge.eventId in it })
    }

    @Test
    fun `the epochal id moves only over processed events without a gap`() {
        // Running the pending analysis first leaves the analyzed-events cache empty, which the
        // block below checks.
        Changes.analyze()
        val merges = List(3) { summaryChange() }
        transactional {
            val durability = XdNotificationDurability.get()
            assertTrue(getAnalyzedIssueEventsCache().read { it.isEmpty() })
            val before = durability.epochalEventId
            merges.forEach { durability.startMerge(it) }
            fun release(merge: EventMerge) = durability.run { releaseMerge(merge); releaseAnalyzedEvents(merge) }

            // Releasing the middle merge first leaves a gap at merges[0]. The epochal id stays
            // below merges[0]'s id, and merges[1]'s event waits in processedEvents. Releasing
            // merges[0] closes the gap, so the id moves to merges[1]'s and that event leaves the
            // set.
            release(merges[1])
            assertTrue(durability.epochalEventId in before until merges[0].eventId)
            assertTrue(merges[1].events.single().entity in durability.processedEvents)
            release(merges[0])
            assertEquals(merges[1].eventId, durability.epochalEventId)
            assertFalse(merges[1].events.single().entity in durability.processedEvents)
            release(merges[2])
            assertEquals(merges[2].eventId, durability.epochalEventId)
        }
    }
}
