/*
 * Test helpers that make issue changes the way the host does and then drive notification analysis
 * to completion. Each change helper opens its own transaction, applies the change and records one
 * XdRealEvent for it through record. analyze then runs the analysis durability job synchronously
 * and polls until the analyzer has nothing left to do. Changes must be committed before analyze is
 * called, and notifications reads the results afterwards. The object holds no state; the processor
 * is looked up from the host on every access.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.tagsCategory
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.durability.IssueAnalysisDurabilityJob
import jetbrains.youtrack.notifications.durability.IssueAnalysisDurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.getAnalyzedIssueEventsCache
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.query.asSequence

/**
 * Changes made and recorded as the host records them (one XdRealEvent per change, in the change's transaction), and
 * the analysis run now through the analysis durability processor's own job.
 */
object Changes {
    /**
     * Creates the event entity, so it must run inside a transaction; tag and comment wrap it, and
     * tests that call it directly wrap it themselves. The container is always the issue, while
     * target defaults to the issue but can be another entity, such as a comment. old/new carry
     * scalar values and added/removed carry link changes.
     */
    fun record(issue: XdIssue, author: XdUser, category: EventCategory, member: String, type: XdEventType = XdEventType.CHANGE,
               target: Entity = issue.entity, old: Any? = null, new: Any? = null,
               added: List<Entity> = emptyList(), removed: List<Entity> = emptyList()): XdRealEvent =
        XdRealEvent.new {
            // Several assignments share a line with semicolons; `this.` is needed only where a
            // parameter has the same name as the event property.
            this.author = author.entity; container = issue.entity; this.target = target
            this.category = category; memberName = member; this.type = type
            oldValue = old; newValue = new; addedLinks = added; removedLinks = removed
            // The timestamp is wall-clock time at recording, so events recorded one after another
            // are ordered by their recording time.
            timestamp = System.currentTimeMillis()
        }

    /** A tag of [owner] with one watch rule of the [mask], put on the [issues] beforehand (no event). */
    fun watchedTag(owner: XdUser, mask: Int, vararg issues: XdIssue): XdIssueTag = transactional {
        // Every tag created here is named "tag"; tests tell tags apart by owner and watch-rule
        // mask. The tag is attached to the issues without an event, so analysis sees only the
        // changes recorded later.
        XdIssueTag.new { name = "tag"; this.owner = owner }.also { tag ->
            tag.watchRules.add(XdWatchRule.new { this.mask = mask; this.owner = owner })
            issues.forEach { it.tags.add(tag) }
        }
    }

    /**
     * Unlike watchedTag, this records a tags-category change with the tag as an added link, so the
     * tag's watchers can be notified about it.
     */
    fun tag(issue: XdIssue, author: XdUser, tag: XdIssueTag) = transactional {
        issue.tags.add(tag)
        record(issue, author, tagsCategory, "tags", added = listOf(tag.entity))
    }

    fun comment(issue: XdIssue, author: XdUser, text: String) = transactional {
        // The comment's author and creation time are set here, and the ADD event below targets the
        // comment entity with the text as its new value, which is where mention analysis can find
        // "@login".
        val comment = XdIssueComment.new { this.text = text; this.author = author; created = System.currentTimeMillis() }
        issue.comments.add(comment)
        record(issue, author, commentTextCategory, "comments", XdEventType.ADD, comment.entity, new = text)
    }

    /**
     * A getter rather than a stored value, so the bean is resolved from the running host each time
     * it is used.
     */
    val processor get() = TestHost.bean<IssueAnalysisDurabilityJobProcessor>("issueAnalysisDurabilityJobProcessor")

    /** Runs one analysis durability job now and waits until the analyzer jobs it queued are done. */
    fun analyze() {
        // Runs the job on the calling thread; the analyzer jobs it queues run elsewhere, hence the
        // wait that follows.
        IssueAnalysisDurabilityJob(processor).execute()
        awaitAnalysis()
    }

    fun awaitAnalysis() {
        // Gives up after 20 seconds without failing, so a stuck analyzer shows up as failed
        // assertions on missing notifications rather than a hang.
        val until = System.currentTimeMillis() + 20_000
        // Keeps waiting while any of three things holds: events are still in the analyzed-events
        // cache, analyzer jobs are queued, or one is running. It checks every 50 ms.
        while (System.currentTimeMillis() < until &&
            (getAnalyzedIssueEventsCache().read { it.isNotEmpty() } || processor.analyzerJobProcessor.pendingJobs() > 0 ||
                    processor.analyzerJobProcessor.currentJob != null)) {
            Thread.sleep(50)
        }
    }

    fun notifications(issue: XdIssue): List<XdUserNotification> = transactional {
        // Loads every user notification and filters by issue in memory; the result is all
        // notifications for that issue across recipients.
        XdUserNotification.all().asSequence().filter { it.issue == issue }.toList()
    }
}
